/*
 * Runs as a background worker that exports a list of motion alarm images and videos to MP4 files
 * or image files, either saved to public storage or kept in the cache and returned by name for
 * sharing. A caller packs the list with encodeMediaData into an int array and passes it as input
 * data; doWork unpacks it with decodeMediaData. doWork then groups consecutive items into batches
 * and hands each batch to exportBatch, which picks the exporter for the media type and the image
 * mode. Results come back as counts (save) or file names (share), and the companion helpers turn
 * those names into content URIs. The isSaveTask flag and lastProgressTs are shared by every
 * exporter and must be set in doWork before any batch runs.
 */
package cz.renrotix.securitycamera.monitor

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import cz.renrotix.securitycamera.common.SCException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.text.ParseException
import java.util.Locale
import kotlin.math.max
import unnamed.CameraUtils
import unnamed.ErrorReporter
import unnamed.ImageVideoEncoder
import unnamed.Log2
import unnamed.TsStreamParser
import unnamed.TsStreamParser.TsPacket
import unnamed.TsStreamParser.TsStreamType

/**
 * Reads the export mode from its tags: "exportMediaSave" or "exportMediaShare". Any other tag set
 * makes the work fail before reading any input.
 */
class AlertsExportMedia(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {

    /**
     * One decoded export entry. ymd_ and hms are the text pieces rebuilt by decodeDate and
     * decodeTime, so their concatenation has the same form as the media id they came from.
     */
    data class AlarmMediaItem(
        val mediaType: MediaType,
        val ymd_: String,
        val hms: String,
        val resolutionX: Int,
        val resolutionY: Int
    ) {
        /**
         * For example, ymd_ "20240315_" and hms "123045" give "20240315_123045". That is the
         * 15-character form that encodeMediaData requires and the exporters pass to CameraUtils.
         */
        val id: String get() {return ymd_ + hms}
    }

    /**
     * HEADER is never produced from a MediaRecord. It comes out of decodeMediaType for the type
     * code 90012 or any other unrecognised code from 90012 to 99999. exportBatch exports nothing
     * for such a batch.
     */
    enum class MediaType {
        IMAGE,
        VIDEO,
        HEADER
    }

    /**
     * The codec ranges must not overlap: times are below 86400, ignored codes are 90000–90009,
     * type codes are 90010–99999, dates are 100000–299999, X resolutions are 300000–399999 and Y
     * resolutions are 400000–499999.
     */
    companion object {
        const val EXTRA_MEDIA_DATA = "mediaData"
        const val EXTRA_EXPORT_IMAGES_AS = "exportImagesAs"
        const val EXTRA_SHARE_IMAGE_NAMES = "shareImageNames"
        const val EXTRA_SHARE_VIDEO_NAMES = "shareVideoNames"
        const val EXTRA_SAVE_IMAGES_COUNT = "shareImagesCount"
        const val EXTRA_SAVE_VIDEOS_COUNT = "shareVideosCount"
        const val NOTIFICATION_PROGRESS_MAX = 100
        private const val MIME_TYPE_VIDEO = "video/avc" // H.264 Advanced Video Coding
        private const val MIME_TYPE_AUDIO = "audio/mp4a-latm" // AAC

        // Encodes the media list into ints: the first five values are type, resolution x, resolution y, date and time
        // of the first item; after that only changes of type (90010 and up), resolution (300000 and 400000 and up)
        // and date (100000 and up) are written, followed by the time of each item in seconds of the day.

        @JvmStatic
        @Throws(SCException::class)
        fun encodeMediaData(listWorkHelper: List<MediaRecord>): IntArray? {
            // An empty list encodes to an empty array. decodeMediaData needs at least five values,
            // so it turns an empty array back into an empty list.
            if (listWorkHelper.isEmpty()) return intArrayOf()
            // Any record that is not a MotionSnapshot counts as video here. getMediaResolutionX
            // then casts it to VideoMedia.
            var prevType = when(listWorkHelper[0]) {
                is MotionSnapshot -> MediaType.IMAGE
                else -> MediaType.VIDEO
            }
            var prevResolutionX = getMediaResolutionX(listWorkHelper[0])
            var prevResolutionY = getMediaResolutionY(listWorkHelper[0])
            // encodeDate and encodeTime read fixed character positions (0–7 for the date, 9–14 for
            // the time), so an id of another length is rejected with null instead of being parsed.
            if (listWorkHelper[0].id.length != 15) {
                ErrorReporter.report("Wrong id length")
                return null
            }
            // Holds the day part of the last written date, so a date value is only emitted when
            // the day changes between consecutive items.
            var prevListDate = CameraUtils.getTimeStampDayPart(listWorkHelper[0].id)
            // Each later item adds at most five values (type, X, Y, date, time). The array starts
            // with room for 120 or 1.2 per item, whichever is larger, and the check below keeps at
            // least ten free slots.
            var encoded = IntArray((max(listWorkHelper.size, 100) * 1.2).toInt())
            var pos = 0
            // The header always has five values in fixed order, and decodeMediaData reads them
            // positionally. For id "20240315_123045" the last two are 120164 and 45045.
            encoded[pos++] = encodeMediaType(prevType)

            encoded[pos++] = encodeResolutionX(prevResolutionX)
            encoded[pos++] = encodeResolutionY(prevResolutionY)
            encoded[pos++] = encodeDate(listWorkHelper[0].id)
            encoded[pos++] = encodeTime(listWorkHelper[0].id)

            // Only changes are written after the header. A run of same-type, same-resolution,
            // same-day items costs one int each.
            for (i in 1 until listWorkHelper.size) {
                val item = listWorkHelper[i]
                var newType = prevType
                // Only an IMAGE↔VIDEO switch emits a type code. prevType is updated at the end of
                // the iteration, so consecutive items of the same class emit nothing.
                if (prevType == MediaType.IMAGE && item is VideoMedia) {
                    newType = MediaType.VIDEO
                    encoded[pos++] = encodeMediaType(newType)
                } else if (prevType == MediaType.VIDEO && item is MotionSnapshot) {
                    newType = MediaType.IMAGE
                    encoded[pos++] = encodeMediaType(newType)
                }
                // X and Y are always written as a pair, even if only one changed. The decoder
                // applies each one independently, so this is harmless.
                if (getMediaResolutionX(item) != prevResolutionX || getMediaResolutionY(item) != prevResolutionY) {
                    prevResolutionX = getMediaResolutionX(item)
                    prevResolutionY = getMediaResolutionY(item)
                    encoded[pos++] = encodeResolutionX(prevResolutionX)
                    encoded[pos++] = encodeResolutionY(prevResolutionY)
                }
                // The date is compared by day part only. A time on a new day still relies on this
                // date marker appearing before it in the stream.
                if (prevListDate != CameraUtils.getTimeStampDayPart(item.id)) {
                    prevListDate = CameraUtils.getTimeStampDayPart(item.id)
                    encoded[pos++] = encodeDate(item.id)
                }
                // Every item ends with its time value, which is the only value below 90000. That
                // is how the decoder knows to emit one item per time value.
                encoded[pos++] = encodeTime(item.id)

                // resize buffer if needed
                if (pos + 10 > encoded.size) {
                    // The array grows by a fixed 100 slots. Since pos + 10 > size triggers the
                    // growth, at least ten slots are free before the next iteration writes up to
                    // five.
                    val newEncoded = IntArray(encoded.size + 100)
                    System.arraycopy(encoded, 0, newEncoded, 0, encoded.size)
                    encoded = newEncoded
                }
                // The type is updated last so that the checks above always compare against the
                // previous item's type.
                prevType = newType
            }

            // Trims the working buffer to exactly the written values.
            val result = IntArray(pos)
            System.arraycopy(encoded, 0, result, 0, pos)
            return result
        }

        private fun encodeMediaType(type: MediaType): Int {
            // Any type other than IMAGE or VIDEO, meaning HEADER, is written as 90012.
            return if (type == MediaType.IMAGE) 90010 else if (type == MediaType.VIDEO) 90011 else 90012
        }

        private fun encodeResolutionX(x: Int): Int {
            // The offset keeps X inside the 300000–399999 band only while x is below 100000. A
            // larger value would be decoded as a Y resolution.
            return 300000 + x
        }

        private fun encodeResolutionY(y: Int): Int {
            return 400000 + y
        }

        private fun encodeDate(mediaId: String): Int {
            val year = mediaId.substring(0, 4).toInt()
            val month = mediaId.substring(4, 6).toInt()
            val day = mediaId.substring(6, 8).toInt()
            // Uses a fixed 31-day month and a 372-day year instead of real calendar days, so it is
            // reversible by plain division. For 2024-03-15: 100000 + 54*372 + 2*31 + 14 = 120164.
            // The result stays below 300000 until the year 2507.
            return 100000 + (year - 1970) * 372 + (month - 1) * 31 + (day - 1)
        }

        private fun encodeTime(mediaId: String): Int {
            // Index 8 is skipped; positions 9–14 hold hhmmss. For example, 12:30:45 gives 43200 +
            // 1800 + 45 = 45045, which is always below 90000 for a valid time of day.
            val hour = mediaId.substring(9, 11).toInt()
            val min = mediaId.substring(11, 13).toInt()
            val sec = mediaId.substring(13).toInt()
            return hour * 3600 + min * 60 + sec
        }

        private fun getMediaResolutionX(media: MediaRecord): Int {
            // Snapshots report their small image size, and videos report their own resolution. Any
            // other record type fails the cast to VideoMedia.
            return if (media is MotionSnapshot) media.smallImageSizeX
            else (media as VideoMedia).resolutionX
        }

        private fun getMediaResolutionY(media: MediaRecord): Int {
            return if (media is MotionSnapshot) media.smallImageSizeY
            else (media as VideoMedia).resolutionY
        }

        private fun decodeMediaType(type: Int): MediaType {
            // Unknown codes fall back to HEADER instead of throwing.
            return if (type == 90010) MediaType.IMAGE else if (type == 90011) MediaType.VIDEO else MediaType.HEADER
        }

        private fun decodedResolutionX(x: Int): Int {
            return x - 300000
        }

        private fun decodedResolutionY(y: Int): Int {
            return y - 400000
        }

        private fun decodeDate(date: Int): String {
            val days = date - 100000

            // days / 12 / 31 is the same as days / 372. For 120164: days = 20164, the year is
            // 2024, the remainder is 76, giving month 76/31 + 1 = 3 and day 76%31 + 1 = 15.
            val year = days / 12 / 31 + 1970
            val month = (days % 372) / 31 + 1
            val day = (days % 372) % 31 + 1

            // The trailing underscore rebuilds the separator at index 8, so ymd_ + hms has the
            // same 15-character form as the encoded id. Locale.ROOT keeps the digits ASCII on any
            // device locale.
            return String.format(Locale.ROOT, "%1\$d%2\$02d%3\$02d_", year, month, day)
        }

        private fun decodeTime(time: Int): String {
            // day here is the remainder of seconds within the hour. For 45045: hour 12, remainder
            // 1845, giving min 30 and sec 45, formatted as "123045".
            val hour = time / 3600
            val day = time % 3600
            val min = day / 60
            val sec = day % 60

            return String.format(Locale.ROOT, "%1\$02d%2\$02d%3\$02d", hour, min, sec)
        }

        /**
         * Turns share-result image names into content URIs. Names containing "_l" are looked up as
         * public large images; all other names are resolved to the camera's private small-image
         * cache file through their timestamp.
         */
        @JvmStatic
        fun getUrisForResultImages(
            context: Context,
            cameraId: String,
            exportedPictures: Array<String?>?
        ): ArrayList<Uri> {
            // A null array gives an empty list, so callers never need a null check.
            if (exportedPictures == null) return ArrayList()

            val result = ArrayList<Uri>(exportedPictures.size)
            for (fileName in exportedPictures) {
                // Names from which CameraUtils cannot read a timestamp are skipped silently,
                // before the try block.
                val imgTimeStamp = CameraUtils.getTimeStampFromString(fileName) ?: continue
                try {
                    // A missing file throws SCException inside the try block, so it is only logged
                    // and the loop moves on. The result can therefore hold fewer URIs than there
                    // are names.
                    if (fileName!!.contains("_l")) { // get public file
                        val cacheFile = CameraUtils.findMonitorImagePublicFile(context, fileName)
                        if (cacheFile == null) {
                            throw SCException("Large image file to share not found: $fileName")
                        }
                        result.add(cacheFile.uri)
                    } else { // get private file
                        // The private cache file is located by camera and timestamp, not by the
                        // file name itself.
                        val cacheFile = CameraUtils.getMonAlarmImageSCacheFile(
                            context,
                            cameraId,
                            imgTimeStamp
                        )
                        if (!cacheFile.exists()) {
                            throw SCException("Small image file to share not found: $fileName")
                        }
                        result.add(CameraUtils.getContentUriForFile(context, cacheFile!!))
                    }
                } catch (e: Exception) {
                    Log2.rootTree
                        .e("Error when converting alarm file to uri: %s", e.message)
                }
            }

            return result
        }

        /**
         * Resolves share-result video names to content URIs for the temporary MP4 files that the
         * video exporters leave in place when not saving.
         */
        @JvmStatic
        fun getUrisForResultVideos(
            context: Context,
            exportedVideos: Array<String?>?
        ): ArrayList<Uri> {
            // A null array gives an empty list.
            if (exportedVideos == null) return ArrayList()

            val result = ArrayList<Uri>()
            for (fileName in exportedVideos) {
                // Only IOException is caught around the URI lookup. Any other exception from the
                // lookup or the !! assertion propagates to the caller.
                val cacheFile = CameraUtils.getMonitorTempAlarmFile(context, fileName)
                try {
                    result.add(CameraUtils.getContentUriForFile(context, cacheFile!!))
                } catch (e: IOException) {
                    Log2.rootTree
                        .e("Error when converting alarm file to uri: %s", e.message)
                }
            }
            return result
        }
    }

    /**
     * LOW_RES exports the small cached images. HIGH_RES prefers the public large image and falls
     * back to the small one. VIDEO joins images into an MP4 when a batch has at least four of
     * them.
     */
    enum class ImageExportMode {
        LOW_RES, VIDEO, HIGH_RES
    }
    /**
     * Set only at the start of doWork. Every exporter reads it to choose between copying to public
     * storage and leaving files for sharing.
     */
    private var isSaveTask = false /* true when EXTRA_SAVE_VIDEOS/IMAGES_COUNT are returned, false when EXTRA_SHARE_VIDEO/IMAGE_NAMES */

    /**
     * Reverses encodeMediaData. The first five values are read by position, and then each later
     * value is classified by its numeric range.
     */
    private fun decodeMediaData(mediaData: IntArray?): List<AlarmMediaItem> {
        val result: MutableList<AlarmMediaItem> = ArrayList()

        // Input that is null or shorter than the five header values produces an empty list. doWork
        // then fails with "Nothing to export".
        if (mediaData != null && mediaData.size >= 5) {
            var pos = 0
            var type = decodeMediaType(mediaData[pos++])
            var resolutionX = decodedResolutionX(mediaData[pos++])
            var resolutionY = decodedResolutionY(mediaData[pos++])
            var date = decodeDate(mediaData[pos++])
            var time = decodeTime(mediaData[pos++])

            // The header itself describes the first item, so one entry is added before the loop.
            result.add(AlarmMediaItem(type, date, time, resolutionX, resolutionY))
            while (pos < mediaData.size) {
                // Each time value emits an item that carries the type, date and resolution most
                // recently set by earlier codes.
                if (mediaData[pos] < 90000) {
                    time = decodeTime(mediaData[pos])
                    result.add(AlarmMediaItem(type, date, time, resolutionX, resolutionY))
                } else if (mediaData[pos] < 90002 || mediaData[pos] < 90010) {
                    // ignore
                } else if (mediaData[pos] < 100000) {
                    // This branch covers 90010–99999. decodeMediaType maps everything here other
                    // than 90010 and 90011 to HEADER.
                    type = decodeMediaType(mediaData[pos])
                } else if (mediaData[pos] < 300000) {
                    date = decodeDate(mediaData[pos])
                } else if (mediaData[pos] < 400000) {
                    resolutionX = decodedResolutionX(mediaData[pos])
                } else if (mediaData[pos] < 500000) {
                    resolutionY = decodedResolutionY(mediaData[pos])
                }
                pos++
            }
        }
        return result
    }

    // this is the work itself
    @SuppressLint("RestrictedApi")
    override fun doWork(): Result {
        // The tag decides the output shape. Save returns two counts; share returns two arrays of
        // file names.
        isSaveTask = if (tags.contains("exportMediaSave")) true
        else if (tags.contains("exportMediaShare")) false
        else return setFailureResult("Not valid share or save tag")

        val input = getInputData()
        val cameraId = input.getString("cz.renrotix.securitycamera.cameraId")
        if (cameraId == null) return setFailureResult("CameraId is null")

        // The map value is checked as an object array and unboxed element by element. Any other
        // stored form, or a missing key, leaves mediaData null, which ends in the "Nothing to
        // export" failure.
        val mediaListEncoded = input.getKeyValueMap().get(EXTRA_MEDIA_DATA)
        val mediaData: IntArray?
        if (mediaListEncoded is Array<*>) { // not possible to cast Integer[] to int[]
            // A null element in the array makes the !! below throw.
            val mediaListEncodedObj = mediaListEncoded as Array<Int?>
            mediaData = IntArray(mediaListEncodedObj.size)
            for (i in mediaListEncodedObj.indices) mediaData[i] = mediaListEncodedObj[i]!!
        } else mediaData = null
        val imagesAsStr = input.getString(EXTRA_EXPORT_IMAGES_AS)
        // A missing mode defaults to LOW_RES. An unknown mode string makes valueOf throw
        // IllegalArgumentException.
        val imagesMode =
            if (imagesAsStr != null) ImageExportMode.valueOf(imagesAsStr) else ImageExportMode.LOW_RES
        val listWorkHelper: List<AlarmMediaItem> = decodeMediaData(mediaData)
        if (listWorkHelper.isEmpty()) return setFailureResult("Nothing to export")
        val exportedImages = ArrayList<String>()
        val exportedVideos = ArrayList<String>()

        // Sets the throttle baseline, so updateProgress ignores calls during the first 300 ms.
        lastProgressTs = System.currentTimeMillis()
        setProgressAsync(Data.Builder().putFloat("exportProgress", 0.0f).build())

        // Holds the current batch. exportBatch clears it, so after each flush the list restarts
        // with the item that broke the batch.
        val exportList = ArrayList<AlarmMediaItem>() // list to export by one batch when batch condition is changed
        exportList.add(listWorkHelper[0])
        // prevItem only changes when a batch is flushed. Each item is therefore compared with the
        // first item of the current batch, not with its direct neighbour.
        var prevItem: AlarmMediaItem = listWorkHelper[0]
        var progress = 0.0f
        // The first item is already in exportList, so the loop starts at index 1. A stop request
        // is checked once per item.
        for (i in 1 until listWorkHelper.size) {
            if (isStopped()) return setFailureResult("Export was stopped")
            val item = listWorkHelper[i]
            val prevType = prevItem.mediaType

            // An item joins the batch only if it has the same type. Videos also need the same day
            // and resolution as the batch start. Images in VIDEO mode need the same day and
            // resolution. Images in LOW_RES or HIGH_RES mode need the same day. Because these
            // three modes are the only ones, every image batch is split at least by day.
            val addToBatch =
                item.mediaType == prevType &&  // batch containing the same media type
                        (prevType != MediaType.VIDEO || // when media is video then batch not covering change of date and resolution
                                !isDifferentDayOrResolution(item, prevItem)) &&
                        ( // for images being exported to video images can be from the same day and resolution only
                                prevType != MediaType.IMAGE || imagesMode != ImageExportMode.VIDEO || !isDifferentDayOrResolution(
                                    item,
                                    prevItem
                                )
                                        ) &&
                        ( // exported images in low or hi res modes will not be put to the same batch if they cover different day
                                prevType != MediaType.IMAGE || (imagesMode != ImageExportMode.LOW_RES && imagesMode != ImageExportMode.HIGH_RES) || !isDifferentDay(
                                    item,
                                    prevItem
                                )
                                        )

            if (addToBatch) {
                exportList.add(item)
            } else {
                // A batch's share of the progress bar is its fraction of all items. For example,
                // with 10 items, a first batch of 4 gets 0.4.
                val progressBatch = exportList.size.toFloat() / listWorkHelper.size
                exportBatch(
                    cameraId,
                    exportList,
                    imagesMode,
                    progress,
                    progressBatch,
                    exportedImages,
                    exportedVideos
                )
                // Progress accumulates the finished share. The final batch receives whatever
                // remains, so the shares add up to 1.
                progress += progressBatch
                // exportBatch has already cleared the list, so this item starts the next batch.
                exportList.add(item)
                prevItem = item
            }
        }

        // The loop only flushes when a batch breaks, so the last batch is always exported here,
        // even when the whole list was a single batch.
        exportBatch( // export the last remaining batch from exportList
            cameraId,
            exportList,
            imagesMode,
            progress,
            1.0f - progress,
            exportedImages,
            exportedVideos
        )
        // A stop during the last batch makes the exporters return null quietly, so a stop is
        // checked again here before reporting success.
        if (isStopped()) return setFailureResult("Export was stopped")
        if (exportedImages.isEmpty() && exportedVideos.isEmpty()) return setFailureResult("Export returned no images and no videos")
        // Keys depend on the mode. Save reports only counts, because its files already live in
        // public storage. Share returns names that getUrisForResultImages and
        // getUrisForResultVideos can resolve.
        val data: Map<String, Any> = if (isSaveTask) HashMap<String, Any>().also {
            it[EXTRA_SAVE_VIDEOS_COUNT] = exportedVideos.size
            it[EXTRA_SAVE_IMAGES_COUNT] = exportedImages.size
        } else HashMap<String, Any>().also {
            it[EXTRA_SHARE_VIDEO_NAMES] =
                exportedVideos.toTypedArray<String>()
            it[EXTRA_SHARE_IMAGE_NAMES] =
                exportedImages.toTypedArray<String>()
        }
        return Result.success(Data.Builder().putAll(data).build())
    }


    /**
     * Exports batch of images or videos.
     */
    private fun exportBatch(
        cameraId: String,
        exportList: MutableList<AlarmMediaItem>,
        imagesMode: ImageExportMode,
        progress: Float,
        progressBatch: Float,
        exportedImages: MutableList<String>,
        exportedVideos: MutableList<String>
    ) {
        // All items in a batch share one media type, so the first item decides the exporter.
        if (exportList.isEmpty()) return
        val batchType = exportList[0].mediaType

        if (batchType == MediaType.VIDEO) {
            val videoName =
                exportVideoBatch(cameraId, exportList, progress, progressBatch)
            if (videoName != null) exportedVideos.add(videoName)
        } else if (batchType == MediaType.IMAGE) {
            // A VIDEO-mode batch with fewer than four images skips both branches below and falls
            // through to the low-resolution image export.
            if (imagesMode == ImageExportMode.VIDEO && exportList.size >= 4) { // export images as video if there are at least 4 images in this batch
                val videoName =
                    exportImagesAsVideoBatch(cameraId, exportList, progress, progressBatch)
                if (videoName != null) exportedVideos.add(videoName)
            } else if (imagesMode == ImageExportMode.HIGH_RES) { // export images as high resolution images
                val lHiResNameList = exportImagesAsHiResImagesBatch(
                    cameraId,
                    exportList,
                    progress,
                    progressBatch
                )
                // A null result means the export was stopped, and nothing is added.
                if (lHiResNameList != null) exportedImages.addAll(lHiResNameList)
            } else {
                val lowResNameList = exportImagesAsLowResImagesBatch(
                    cameraId,
                    exportList,
                    progress,
                    progressBatch
                ) // export images as not very high resolution images
                if (lowResNameList != null) exportedImages.addAll(lowResNameList)
            }
        }
        // The list is cleared even when the export failed or the type was HEADER. doWork relies on
        // this before adding the next item.
        exportList.clear()
    }

    /**
     * For each image, either copies the small cached image to public storage (save) or collects
     * its cache file name (share). One failure is logged and does not stop the others.
     */
    private fun exportImagesAsLowResImagesBatch(
        cameraId: String,
        exportList: List<AlarmMediaItem>,
        progress: Float,
        progressBatch: Float
    ): List<String>? {
        val context = applicationContext
        val result: MutableList<String> = ArrayList(exportList.size)
        var imgTimeStamp: String?
        for (i in exportList.indices) {
            // A stop returns null, discarding names already gathered in this batch.
            if (isStopped()) return null
            try {
                imgTimeStamp = exportList[i].id
                if (isSaveTask) {
                    saveImageLowResToPublic(context, cameraId, imgTimeStamp, result)
                } else {
                    val cacheFile = CameraUtils.getMonAlarmImageSCacheFile(
                        context,
                        cameraId,
                        imgTimeStamp
                    )
                    if (cacheFile.exists()) result.add(cacheFile.name)
                }
            } catch (e: Exception) {
                Log2.rootTree.e("Error getting image file: %s", e.message)
            }
            // Uses i before increment, so progress reaches progress + progressBatch*(n-1)/n here.
            // The next batch starts from the full share.
            updateProgress(progress + progressBatch * i / exportList.size)
        }
        return result
    }

    /**
     * Uses the public large image when one exists. Otherwise falls back to the same small-image
     * handling as the low-resolution export, so the result can mix large and small image names.
     */
    private fun exportImagesAsHiResImagesBatch(
        cameraId: String,
        exportList: List<AlarmMediaItem>,
        progress: Float,
        progressBatch: Float
    ): List<String>? {
        val context = applicationContext
        val result: MutableList<String> = ArrayList(exportList.size)
        var imgTimeStamp: String?
        var imageFileName: String?
        for (i in exportList.indices) {
            if (isStopped()) return null
            try {
                imgTimeStamp = exportList[i].id
                // The large-image name is derived from the timestamp. getUrisForResultImages later
                // treats names containing "_l" as public files.
                imageFileName = CameraUtils.getAlarmImageLFileName(imgTimeStamp)
                val cacheFile: CameraUtils.OutputUriPaths? =
                    CameraUtils.findMonitorImagePublicFile(context, imageFileName!!)
                // Save with no large image copies the small one to public storage. When the large
                // image already exists, only its name is reported, because it is already public.
                if (isSaveTask) {
                    if (cacheFile == null) {
                        saveImageLowResToPublic(context, cameraId, imgTimeStamp, result)
                    } else result.add(imageFileName)
                } else { // share task
                    // Share with no large image falls back to the small cache file, and only if it
                    // exists.
                    if (cacheFile == null) {
                        var cacheJpegFile = CameraUtils.getMonAlarmImageSCacheFile(
                            context,
                            cameraId,
                            imgTimeStamp
                        )
                        if (cacheJpegFile.exists()) {
                            result.add(cacheJpegFile.name)
                        }
                    } else result.add(imageFileName)
                }
            } catch (e: Exception) {
                Log2.rootTree.e("Error getting image file: %s", e.message)
            }
            updateProgress(progress + progressBatch * i / exportList.size)
        }
        return result
    }

    /**
     * Encodes the batch's small cached images into one MP4 at the first item's resolution. Returns
     * the file name, or null on failure or stop.
     */
    private fun exportImagesAsVideoBatch(
        cameraId: String,
        exportList: List<AlarmMediaItem>,
        progress: Float,
        progressBatch: Float
    ): String? {
        // An empty batch or a stop request returns null before any file is created.
        if (isStopped() || exportList.isEmpty()) return null else {
            var mp4File: File? = null
            val context = applicationContext
            var imageVideoEncoder: ImageVideoEncoder? = null
            var imgTimeStamp: String?
            val videoFileName = ("alarm_" + exportList[0].id).toString() + ".mp4"
            try {
                // The output name is "alarm_<first id>.mp4" in the temporary alarm folder.
                mp4File = CameraUtils.getMonitorTempAlarmFile(context, videoFileName)
                // The encoder is given the first item's resolution. doWork's batching for VIDEO
                // mode keeps every image in the batch at that resolution.
                imageVideoEncoder = ImageVideoEncoder(
                    context, mp4File!!.path,
                    exportList[0].resolutionX, exportList[0].resolutionY
                )

                // Each image is added in batch order. A failure to read or add one image is
                // logged, and the video continues without it.
                for (i in exportList.indices) {
                    imgTimeStamp = exportList[i].id
                    try {
                        val cacheFile = CameraUtils.getMonAlarmImageSCacheFile(
                            context,
                            cameraId,
                            imgTimeStamp
                        )
                        Log2.rootTree.d("Adding image to mp4: %s", imgTimeStamp)
                        imageVideoEncoder.addImage(cacheFile)
                    } catch (e: Exception) {
                        Log2.rootTree.e(
                            "Error getting image file %1\$s: %2\$s",
                            imgTimeStamp,
                            e.message
                        )
                    }
                    // Stopping throws, which sends control to the catch block. There the encoder
                    // is finished and the partial file is deleted.
                    if (isStopped()) throw SCException("Batch job imagesAsVideo has been stopped")
                    updateProgress(progress + progressBatch * i / exportList.size)
                }
                // The encoder must be finished before the file is copied or shared.
                imageVideoEncoder.finish()
                // Save copies the temp file into a public video dated from the first item's
                // timestamp and then deletes the temp file. Share leaves the temp file for
                // getUrisForResultVideos.
                if (isSaveTask) {
                    val timeStamp = exportList[0].id
                    val videoFile = CameraUtils.createPublicVideoFile(
                        context,
                        videoFileName!!,
                        CameraUtils.timeStampToDate(timeStamp).time
                    )
                    CameraUtils.copyFileToUri(context, mp4File, videoFile!!.uri)
                    // The explicit gallery scan is done only below Android Q.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) CameraUtils.addMediaToGallery(
                        context,
                        videoFile.file
                    )
                    mp4File.delete()
                }
                Log2.rootTree.d("MP4 generating done")
                // The bare name is returned in both modes. In save mode only the count of such
                // names is reported.
                return videoFileName
            } catch (e: Exception) {
                Log2.rootTree.e("Error exporting images to mp4 video: %s", e.message)
                // On failure, the encoder is finished and the partial file is deleted, so no
                // half-written MP4 remains.
                imageVideoEncoder?.finish()
                mp4File?.delete()
            }
        }
        return null
    }

    /**
     * Remuxes the batch's cached transport-stream clips into one MP4, copying the AAC audio and
     * H.264 video packets without re-encoding. All clips in the batch share day and resolution.
     */
    private fun exportVideoBatch(
        cameraId: String,
        exportList: List<AlarmMediaItem>,
        progress: Float,
        progressBatch: Float
    ): String? {
        if (isStopped()) return null
        // MediaMuxer.stop() may only be called after start(). This flag tells safeReleaseMuxer
        // whether to stop or only release.
        var muxerStarted = false
        var muxer: MediaMuxer? = null
        var mp4File: File? = null
        val context = applicationContext
        // The parser is released on both the success and the failure path.
        val tsStreamParser = TsStreamParser()
        try {
            val inputFiles: MutableList<String?> = ArrayList(exportList.size)
            for (alarmMediaItem in exportList) inputFiles.add(
                CameraUtils.getMonAlarmVideoCacheFile(context, cameraId, alarmMediaItem.id).path
            )
            // The clips are loaded in batch order, so they are read as one continuous stream.
            tsStreamParser.loadFiles(inputFiles)
            // Stream parameters must be read before building the formats, because the csd buffers
            // come from them.
            tsStreamParser.readStreamParams(TsStreamType.TS_AUDIO_VIDEO)

            // video resolution is taken from first video in the batch and that's the resolution video file has
            val videoFormat = MediaFormat.createVideoFormat(
                MIME_TYPE_VIDEO,
                exportList[0].resolutionX, exportList[0].resolutionY
            )

            // set input stream params for aac and h264 media
            val alarmAudioParams = tsStreamParser.aacStreamParams
            val alarmVideoParams = tsStreamParser.h264SpsPpsParams
            // Without both parameter sets neither track can be described, so the batch fails and
            // returns null.
            if (alarmAudioParams == null || alarmVideoParams == null) throw SCException("No aac or h264 stream params")
            // csd-0 and csd-1 carry the H.264 SPS and PPS, which MediaMuxer needs for the video
            // track.
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(alarmVideoParams.sps))
            videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(alarmVideoParams.pps))
            // The audio format takes its sample rate and channel count from the stream. The AAC
            // setup bytes are set as csd-0 below.
            val audioFormat = MediaFormat.createAudioFormat(
                MIME_TYPE_AUDIO,
                alarmAudioParams.samplingRate, alarmAudioParams.channelsCount
            )
            audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(alarmAudioParams.aacSetup))

            // create video and audio file muxer
            val videoFileName = ("alarm_" + exportList[0].id).toString() + ".mp4"
            // Uses the same "alarm_<first id>.mp4" naming as the image-to-video export.
            mp4File = CameraUtils.getMonitorTempAlarmFile(context, videoFileName)
            muxer = MediaMuxer(mp4File!!.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Tracks must be added before start(). The returned indices route each packet below.
            val rAudio = muxer.addTrack(audioFormat)
            val rVideo = muxer.addTrack(videoFormat)

            // start muxing
            var demultiplexedPacket: TsPacket?
            val info = MediaCodec.BufferInfo()
            // The flag is set right after start() succeeds, so a failure before this point only
            // releases the muxer.
            muxer.start()
            muxerStarted = true

            // Packets are read until the parser returns null, with audio and video interleaved as
            // they appear in the stream.
            demultiplexedPacket = tsStreamParser.readNextTsPacket(TsStreamType.TS_AUDIO_VIDEO)
            while (demultiplexedPacket != null) { // handling each packet
                Log2.rootTree.d("+++ DemultiplexedPacket: %s", demultiplexedPacket.toString())
                // This operator form calls BufferInfo.set(offset 0, size, presentation time,
                // flags). Only video key frames get the key-frame flag; audio and other frames get
                // 0.
                info[0, demultiplexedPacket.length, demultiplexedPacket.timeStampUs] =
                    if (demultiplexedPacket.isAudio || !demultiplexedPacket.isKeyFrame) 0 else MediaCodec.BUFFER_FLAG_KEY_FRAME
                muxer.writeSampleData(
                    if (demultiplexedPacket.isAudio) rAudio else rVideo,
                    ByteBuffer.wrap(demultiplexedPacket.data), info
                )
                // Stopping throws, so the catch block releases the muxer and deletes the partial
                // file.
                if (isStopped()) throw SCException("Batch job videoAsVideo stopped")

                // The fraction is progress[0]/progress[1] plus progress[2]/progress[3] divided by
                // progress[1]. It is scaled into this batch's share of the overall bar.
                val aacInfo = tsStreamParser.progress
                val progressMax = aacInfo[1].toFloat()
                val audioPhase =
                    aacInfo[0] / progressMax + aacInfo[2].toFloat() / aacInfo[3] / progressMax
                updateProgress(progress + audioPhase * progressBatch)
                demultiplexedPacket = tsStreamParser.readNextTsPacket(TsStreamType.TS_AUDIO_VIDEO)
            }
            // The muxer is stopped and released before the file is copied, so the MP4 is complete
            // on disk.
            safeReleaseMuxer(muxer, muxerStarted)
            // Set to null so that a failure later in the save step does not release the same muxer
            // again in the catch block.
            muxer = null
            tsStreamParser.release()
            // Save copies into a public video dated from the first clip and then deletes the temp
            // file. Share keeps the temp file for URI lookup.
            if (isSaveTask) {
                val timeStamp = exportList[0].id
                val videoFile = CameraUtils.createPublicVideoFile(
                    context,
                    videoFileName,
                    CameraUtils.timeStampToDate(timeStamp).time
                )
                CameraUtils.copyFileToUri(context, mp4File, videoFile!!.uri)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) CameraUtils.addMediaToGallery(
                    context,
                    videoFile.file
                )
                mp4File.delete()
            }
            Log2.rootTree.d("MP4 export done")
            // Returns the bare file name in both modes.
            return videoFileName
        } catch (e: Exception) {
            Log2.rootTree.e("Error exporting mp4 video: %s", e.message)
            // On failure the muxer is stopped only if it was started, and then released. The
            // parser is released and the partial file is deleted.
            safeReleaseMuxer(muxer, muxerStarted)
            tsStreamParser.release()
            mp4File?.delete()
        }
        return null
    }


    /**
     * Shuts down a muxer without throwing. With stop set it calls stop() and then always release()
     * in finally; without it, it only releases. Every error is logged and swallowed, so the
     * caller's cleanup continues.
     */
    fun safeReleaseMuxer(muxer: MediaMuxer?, stop: Boolean) {
        if (muxer != null) {
            if (stop) try {
                Log2.rootTree.d("+++ trying stop muxer")
                muxer.stop()
            } catch (t: Throwable) {
                Log2.rootTree.e("Error while stopping muxer: %s", t.message)
            } finally {
                try {
                    Log2.rootTree.d("+++ trying release muxer")
                    muxer.release()
                } catch (t: Throwable) {
                    Log2.rootTree.e("Error while releasing muxer: %s", t.message)
                }
            } else try {
                Log2.rootTree.d("+++ trying release muxer")
                muxer.release()
            } catch (t: Throwable) {
                Log2.rootTree.e("Error while releasing muxer: %s", t.message)
            }
        }
    }


    /**
     * Shared by all exporters. Calls within 300 ms of the last update are dropped.
     */
    private fun updateProgress(progress: Float) {
        // The throttle uses lastProgressTs, which doWork sets before the first batch.
        if (System.currentTimeMillis() - lastProgressTs < 300) return
        lastProgressTs = System.currentTimeMillis()
        // Publishes an integer percent. For example, 0.456 becomes 46.
        val progressInt = Math.round(progress * 100.0f)
        setProgressAsync(Data.Builder().putInt("exportProgress", progressInt).build())
    }

    private var lastProgressTs = 0L

    /**
     * Compares the "yyyymmdd_" parts as text.
     */
    private fun isDifferentDay(first: AlarmMediaItem, second: AlarmMediaItem): Boolean {
        return first.ymd_ != second.ymd_
    }

    /**
     * Used for video batches and for VIDEO-mode image batches, which need the same day and frame
     * size for a single MP4.
     */
    private fun isDifferentDayOrResolution(
        first: AlarmMediaItem,
        second: AlarmMediaItem
    ): Boolean {
        return first.ymd_ != second.ymd_ ||
                first.resolutionX != second.resolutionX ||
                first.resolutionY != second.resolutionY
    }

    /**
     * Logs the reason and returns a failure with no output data.
     */
    private fun setFailureResult(message: String): Result {
        Log2.rootTree.e(message)
        return Result.failure()
    }


    /**
     * Ensures a public copy of the small cached image named "img_<timestamp>.jpg" exists, and
     * reports that name.
     */
    @Throws(IOException::class, ParseException::class)
    private fun saveImageLowResToPublic(
        context: Context,
        cameraId: String,
        imgTimeStamp: String,
        result: MutableList<String>
    ) {
        val imageFileName = "img_" + imgTimeStamp + ".jpg"
        // If a public copy with this name already exists, nothing is copied. That avoids
        // duplicates when the same image is saved twice.
        var cacheFile = CameraUtils.findMonitorImagePublicFile(context, imageFileName)
        // The public file is dated from the image timestamp, which timeStampToDate parses and may
        // throw ParseException for.
        if (cacheFile == null) {
            cacheFile = CameraUtils.createPublicImageFile(
                context,
                imageFileName,
                CameraUtils.timeStampToDate(imgTimeStamp).time
            )
            CameraUtils.copyFileToUri(
                context, CameraUtils.getMonAlarmImageSCacheFile(
                    context,
                    cameraId,
                    imgTimeStamp
                ), cacheFile!!.uri
            )
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) CameraUtils.addMediaToGallery(
                context,
                cacheFile.file
            )
        }
        // The name is added whether the file was just created or already existed.
        result.add(imageFileName)
    }
}
