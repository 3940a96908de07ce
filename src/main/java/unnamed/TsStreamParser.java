/*
 * Splits MPEG transport stream files into whole audio (AAC) and video (H.264) units, each with a
 * microsecond timestamp. A TsDataSource yields one 188-byte packet at a time from a list of files.
 * readStreamParams scans that source once for the AAC and SPS/PPS parameters and then rewinds it.
 * readNextTsPacket gathers the payloads of one PID into a shared output buffer until the next unit
 * start, and TimestampsLinearizer turns each unit's PTS into a time that keeps rising across file
 * boundaries. Callers load files, may read params, call readNextTsPacket until null and finally
 * release.
 */
package unnamed;

import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to parse TS streams with AAC audio and H264 video.
 */
public class TsStreamParser {

    /**
     * Null until loadFile or loadFiles runs; readStreamParams and readNextTsPacket dereference it
     * without a check, so one of those must be called first.
     */
    private TsDataSource inputDataStream;
    /**
     * Holds the payload of the unit being gathered and is handed out as TsPacket.data, so each
     * returned packet's bytes are overwritten by the next readNextTsPacket call. Starts at 51200
     * bytes and is swapped for a larger array when a unit does not fit.
     */
    private byte[] outBuffer = new byte[1024 * 50];

    //reuse the last read packet when it starts a new unit
    private boolean useLastBuffer;

    /**
     * Filled by readStreamParams or by the first audio unit start that carries parameters, and
     * cleared by loadFiles.
     */
    private AacStreamParams aacStreamParams;
    /**
     * Set from the first video unit whose data starts with an SPS and a PPS; later ones are
     * stripped from unit data but not parsed again.
     */
    private H264SpsPpsParams h264SpsPpsParams;

    /**
     * Recreated on each loadFiles, so the timestamps of a new file list start over at one second.
     */
    private TimestampsLinearizer timestampsLinearizer;

    /**
     * Rebuilds the 33-bit PTS from five bytes, dropping the marker bit of bytes 0, 2 and 4 (3 + 8
     * + 7 + 8 + 7 bits). For bytes 21 00 07 D8 61 the parts are 0, 0, 3, 216 and 48, giving
     * (3<<15) + (216<<7) + 48 = 126000.
     */
    private static long decodePts(byte[] buffer, int positionToRead) {
        long p1 = (buffer[positionToRead] >> 1) & 0x07;
        long p2 = buffer[(positionToRead + 1)] & 0xff;
        long p3 = (buffer[(positionToRead + 2)] >> 1) & 0x7f;
        long p4 = buffer[(positionToRead + 3)] & 0xff;
        long p5 = (buffer[(positionToRead + 4)] >> 1) & 0x7f;
        return (p1 << 30) | (p2 << 22) | (p3 << 15) | (p4 << 7) | p5;
    }

    /**
     * Shifts PTS values so the first file starts at START_PTS and each later file continues where
     * the previous file's audio ended, hiding the jumps between files. Its state carries across
     * calls, so it must see units in stream order and is replaced for each file list.
     */
    public static class TimestampsLinearizer {
        /**
         * One second in the 90 kHz PTS clock, so the first unit is stamped 1000000 us.
         */
        private static final int START_PTS = 90000;

        /**
         * -1 so the very first call always counts as a new chunk.
         */
        private int currentFileNo = -1;
        /**
         * Set once the shift for the current file has been chosen. An audio unit fixes both flags,
         * while a video unit fixes only its own, which leaves audio free to replace the shift.
         */
        private boolean newFileAudioFixed = false;
        private boolean newFileVideoFixed = false;
        /**
         * Shifted PTS of the last audio unit; the next file's shift is computed from it.
         */
        private long lastPtsAudio = 0;
        private long lastPtsVideo = 0;
        /**
         * Added to every raw PTS of the current file; it may be negative.
         */
        private long timeShiftPts = 0;
        /**
         * Counts every call, audio and video alike.
         */
        private long sampleNo = 0;
        private long audioDurationPts = 0; //estimated audio duration

        private TimestampsLinearizer() {
        }

        /**
         * Returns (packetPts + shift) * 1000 / 90 microseconds. Example for a later file: with
         * lastPtsAudio 900000, audioDurationPts 1920 and a first audio PTS of 5000, the shift
         * becomes 900000 + 1920 - 5000 = 896920. The unit then maps to 901920 ticks, or 10021333
         * us, one audio frame after the previous file's last audio.
         */
        public long getTimeStampUs(long packetPts, boolean isAudio, int fileNo) {
            // Uses the shift from the previous call, so the duration estimate below compares two
            // times under the same shift unless the file has just changed.
            long currentPtsTs = timeShiftPts + packetPts;
            sampleNo++;

            // The estimate is taken at the first audio unit seen from the fifth call onward.
            // audioDurationPts stays 0 until then, and a measured gap of 0 leaves it to be
            // measured again.
            if (isAudio && sampleNo >= 5 && audioDurationPts == 0) {
                audioDurationPts = currentPtsTs - lastPtsAudio;
            }

            // A change of file index resets both flags, so the shift is chosen again.
            boolean newChunk = fileNo != currentFileNo;
            if (newChunk) {
                currentFileNo = fileNo;
                newFileAudioFixed = false;
                newFileVideoFixed = false;
            }

            if (!newFileAudioFixed || !newFileVideoFixed) {
                //begin with empty video
                if (currentFileNo == 0) {
                    // Only the first call for file 0 reaches this branch, since it sets both
                    // flags. It maps that first PTS to START_PTS; for example, PTS 126000 gives a
                    // shift of -36000.
                    timeShiftPts = START_PTS - packetPts;
                    newFileAudioFixed = true;
                    newFileVideoFixed = true;
                } else if (!newFileAudioFixed && isAudio) {
                    // Audio after a file change starts one estimated audio frame after the
                    // previous audio. Video is marked fixed too, so a later video unit keeps this
                    // shift.
                    timeShiftPts = lastPtsAudio + audioDurationPts - packetPts;
                    newFileAudioFixed = true;
                    newFileVideoFixed = true;
                } else if (!newFileVideoFixed && !isAudio) {
                    // Video that arrives first is placed half an audio frame after the previous
                    // audio. Audio stays unfixed, so the next audio unit replaces this shift.
                    timeShiftPts = lastPtsAudio + audioDurationPts / 2 - packetPts;
                    newFileVideoFixed = true;
                }
            }

            //track lastPtsAudio & lastPtsVideo + time shift
            if (isAudio) {
                // Stored with the shift in effect after any change above.
                lastPtsAudio = timeShiftPts + packetPts;
            } else {
                lastPtsVideo = timeShiftPts + packetPts;
            }

            // Converts 90 kHz ticks to microseconds, multiplying before dividing; 90000 ticks give
            // 1000000 us.
            long newTimeStampUs = (packetPts + timeShiftPts) * 1000 / 90;
            return newTimeStampUs;
        }
    }

    /**
     * One reassembled unit. data is the parser's shared buffer and only its first length bytes are
     * valid.
     */
    public static class TsPacket {
        public long timeStampUs;
        public boolean isAudio;
        public boolean isKeyFrame;
        public int length;
        public byte[] data;

        public TsPacket(long timeStampUs, byte[] data, int length, boolean isAudio, boolean isKeyFrame) {
            this.timeStampUs = timeStampUs;
            this.data = data;
            this.length = length;
            this.isAudio = isAudio;
            this.isKeyFrame = isKeyFrame;
        }

        @Override
        public String toString() {
            return "timeStampUs=" + timeStampUs + ", isAudio=" + isAudio + ", isKeyFrame=" + isKeyFrame
                    + ", length=" + length + ", data=" + ByteArrayUtil.printByteArrayStartEnd(data, length, 15);
        }
    }

    /**
     * AAC settings read from a unit header, plus the same values packed into a two-byte setup.
     */
    public static class AacStreamParams {
        public int aacProfile;
        public int samplingRateIndex;
        public int samplingRate;
        public int channelsCount;
        public byte[] aacSetup;

        public int aacInt;

        public AacStreamParams(int aacProfile, int samplingRateIndex, int channelsCount) {
            this.aacProfile = aacProfile;
            this.samplingRateIndex = samplingRateIndex;
            // samplingRateIndex must index AudioConstants.AAC_SAMPLING_RATES; readAacStreamParams
            // checks this before constructing.
            this.samplingRate = AudioConstants.AAC_SAMPLING_RATES[samplingRateIndex];
            this.channelsCount = channelsCount;
            aacSetup = new byte[2];
            // Packs the profile into bits 15..11, the sampling index into 10..7 and the channels
            // into 6..3. Profile 2, index 4 and 2 channels give 4096 + 512 + 16 = 4624, so
            // aacSetup is {0x12, 0x10}.
            aacInt = ((aacProfile & 0x1F) << 11) | ((samplingRateIndex & 0x0F) << 7) | ((channelsCount & 0x0F) << 3);
            aacSetup[0] = (byte) ((aacInt >>> 8) & 0xff);
            aacSetup[1] = (byte) (aacInt & 0xff);
        }

        @Override
        public String toString() {
            return "aacProfile: " + aacProfile + ", samplingRate: " + samplingRate + ", channelsCount: " + channelsCount;
        }
    }

    /**
     * SPS and PPS copied out of a packet, each with its start prefix, and spspps holding both back
     * to back.
     */
    public static class H264SpsPpsParams {
        public byte[] sps;
        public byte[] pps;
        public byte[] spspps;

        /**
         * positions is the triple from readH264SpsPpsPositions: start of the first unit, start of
         * the second, and end of the second. Each unit's type is read four bytes after its start,
         * past a four-byte prefix. Type 7 fills sps and type 8 fills pps, in either order.
         */
        public H264SpsPpsParams(byte[] data, int[] positions) {
            for (int i = 0; i < 2; i++) {
                byte[] spspps = new byte[positions[i + 1] - positions[i]];
                System.arraycopy(data, positions[i], spspps, 0, spspps.length);
                if ((data[positions[i] + 4] & 0x1f) == 7) {
                    sps = spspps;
                } else if ((data[positions[i] + 4] & 0x1f) == 8) {
                    pps = spspps;
                }
            }
            // The combined copy runs from the first start to the end of the second, keeping the
            // order in which they appear.
            spspps = new byte[positions[2] - positions[0]];
            System.arraycopy(data, positions[0], spspps, 0, spspps.length);
        }

        @Override
        public String toString() {
            return "sps: " + ByteArrayUtil.printByteArray(sps) + ", pps: " + ByteArrayUtil.printByteArray(pps);
        }
    }

    /**
     * Very simple implementation with no index here.
     * The stream params are read first, then the source is reset and frames are detected and decoded.
     */
    public abstract static class TsDataSource {
        /**
         * One 188-byte transport packet. Every read overwrites it, and callers read it through
         * getBuffer rather than from a returned array.
         */
        final byte[] tsBuffer = new byte[188]; //to avoid array allocation on each read call
        /**
         * Index of the file being read; the parser uses it as the file number for timestamp
         * shifting.
         */
        int listPointer;
        int listSize;

        /**
         * Read next packet to getBuffer(). Returns a value &lt;= 0 at the end or packets length
         */
        public abstract int readTsPacket() throws SCException;

        /**
         * reset source packet iterator to start
         */
        public abstract void reset();

        public byte[] getBuffer() {
            return tsBuffer;
        }

        /**
         * Does nothing by default; FileTsDataSource overrides it to close its file.
         */
        public void release() {

        }

        /**
         * Gets ts list progress as {currentFile, allFiles, currentPacket, allPackets in current file}
         */
        public abstract int[] getProgress();
    }

    /**
     * Reads packets from a list of files in order. It moves to the next file when one ends, fails
     * to read or cannot be opened.
     */
    public static class FileTsDataSource extends TsDataSource {
        private List<String> filePaths;
        private FileInputStream currentFileStream;
        /**
         * File size divided by 188, rounded down; used only for progress.
         */
        private int packetsInFile;
        private int currentPacket;

        /**
         * Leaves filePaths null and listSize 0 and opens nothing, so readTsPacket reports the end
         * at once.
         */
        public FileTsDataSource() {
            listPointer = 0;
        }

        public FileTsDataSource(List<String> filePaths) {
            this();
            this.filePaths = filePaths;
            this.listSize = filePaths.size();
            // Opens the first readable file right away, so readTsPacket can be called directly.
            openFile();
        }

        @Override
        public int[] getProgress() {
            // Caps the file index at the last file, because listPointer ends one past it once the
            // list is used up; with an empty list the first entry is -1.
            return new int[]{Math.min(listPointer, listSize - 1), listSize, currentPacket, packetsInFile};
        }

        private void closeCurrentFile() {
            try {
                // Close errors are ignored; the stream reference is dropped either way, so it is
                // never read again.
                if (currentFileStream != null) currentFileStream.close();
            } catch (IOException ignored) {
            } finally {
                currentFileStream = null;
            }
        }

        public File loadFile() throws IOException {
            return new File(filePaths.get(listPointer));
        }

        public void openFile() {
            closeCurrentFile();

            // Past the end of the list no stream stays open, which readTsPacket treats as the end.
            if (listPointer >= this.listSize) return;
            File file = null;
            try {
                file = loadFile();
                // Counts only whole packets; a trailing partial packet is not included.
                packetsInFile = (int) (file.length() / 188);
                currentPacket = 0;

                currentFileStream = new FileInputStream(file);
                Log2.rootTree.d("File opened: %s", file.getPath());
            } catch (IOException e) {
                //if cannot open file - try next one
                Log2.rootTree.e("Cannot open file %s", file == null ? "null" : file.getPath());
                // Skips to the next path. Each unreadable file adds one level of recursion, which
                // ends once listPointer reaches listSize.
                listPointer++;
                openFile();
            }
        }

        @Override
        public int readTsPacket() {
            // Returns -1 once every file is used up.
            if (currentFileStream == null) return -1;
            try {
                // May return fewer than 188 bytes at a file's tail; the parser rejects such a
                // short packet.
                int len = currentFileStream.read(tsBuffer);
                if (len <= 0) {
                    //open next file if currentFileStream failed or reached the end
                    listPointer++;
                    // The end of this file, or a read error, moves on to the next file and
                    // retries, so callers see one continuous run of packets across files.
                    openFile();
                    return readTsPacket();
                }
                currentPacket++;
                return len;
            } catch (IOException e) {
                //open next file if currentFileStream failed or reached the end
                listPointer++;
                openFile();
                return readTsPacket();
            }
        }

        @Override
        public void reset() {
            this.listPointer = 0;
            // Rewinds to the first file by reopening it; openFile also sets currentPacket back to
            // 0.
            openFile();
        }

        @Override
        public void release() {
            closeCurrentFile();
        }
    }

    /**
     * Reads profile, sampling index and channel count from an AAC header that must begin with a
     * fixed two-byte start sequence, and returns null otherwise. Example: byte 2 = 0x50 and byte 3
     * = 0x80 give profile (0x50>>>6)+1 = 2, index (0x50&0x3C)>>2 = 4 and channels 0 + (0x80>>>6) =
     * 2.
     */
    private AacStreamParams readAacStreamParams(byte[] packetBuffer, int positionToRead) {
        // The bounds check comes first, so the byte tests and the reads of bytes 2 and 3 stay
        // inside the packet.
        if (positionToRead + 4 <= packetBuffer.length
                && packetBuffer[positionToRead] == -1 && packetBuffer[positionToRead + 1] == -7) {
            int aacProfile = (((packetBuffer[(positionToRead + 2)] & 0xff) >>> 6) + 1);
            int samplingRateIndex = ((packetBuffer[(positionToRead + 2)] & 0x3C) >> 2);
            // Guards the table lookup in the AacStreamParams constructor.
            if (samplingRateIndex >= AudioConstants.AAC_SAMPLING_RATES.length) {
                Log2.rootTree.e("Unidentified sampling frequency %d", samplingRateIndex);
                return null;
            }
            int channelsCount = (((packetBuffer[(positionToRead + 2)] & 0x3) << 2) + ((packetBuffer[(positionToRead + 3)] & 0xff) >>> 6));
            AacStreamParams aacStreamParams = new AacStreamParams(aacProfile, samplingRateIndex, channelsCount);
            Log2.rootTree.d("We have aacStreamParams: %s", aacStreamParams);
            return aacStreamParams;
        } else {
            Log2.rootTree.e("Cannot read AAC stream params, wrong start sequence at offset: %d", positionToRead);
            return null;
        }
    }

    /**
     * Reads sps pps param positions, including starting and ending sequences
     */
    private int[] readH264SpsPpsPositions(byte[] packetBuffer, int positionToRead) {
        // Returns {start of first unit, start of second, start of what follows} when the two units
        // at positionToRead are SPS or PPS, else null. isH264NalDelimiter gives the prefix length
        // or -1. Example: 00 00 00 01 67 at 10, the next prefix at 30 followed by 68, and another
        // prefix at 36 give {10, 30, 36}.
        int h264SeqPrefixLength = positionToRead < packetBuffer.length
                ? NalUnitUtil.isH264NalDelimiter(packetBuffer, positionToRead) : -1;
        if (h264SeqPrefixLength != -1) {
            int[] spsPosition = new int[3];
            spsPosition[0] = positionToRead;
            for (int i = 0; i < 2; i++) {
                // The unit header sits right after the prefix found at the previous boundary.
                spsPosition[i + 1] = spsPosition[i] + h264SeqPrefixLength;
                if (spsPosition[i + 1] >= packetBuffer.length) { //we did not get sps end
                    return null;
                }
                // Only types 7 and 8 are accepted; anything else yields null and the caller keeps
                // its own position.
                if ((packetBuffer[spsPosition[i + 1]] & 0x1f) == 7 || (packetBuffer[spsPosition[i + 1]] & 0x1f) == 8) {
                    // Scans byte by byte for the next start prefix, which marks this unit's end
                    // and the next unit's start.
                    for (spsPosition[i + 1]++; spsPosition[i + 1] < packetBuffer.length; spsPosition[i + 1]++) {
                        h264SeqPrefixLength = NalUnitUtil.isH264NalDelimiter(packetBuffer, spsPosition[i + 1]);
                        if (h264SeqPrefixLength != -1) break;
                    }
                } else {
                    return null;
                }
            }
            return spsPosition;
        } else {
            Log2.rootTree.e("Cannot read H264 sps pps params, wrong start sequence");
            return null;
        }
    }

    /**
     * Selects which PIDs are read: 257 for audio, 256 for video, or both.
     */
    public enum TsStreamType {
        TS_AUDIO, TS_VIDEO, TS_AUDIO_VIDEO
    }

    /**
     * Null until readStreamParams or readNextTsPacket has parsed an audio unit start.
     */
    public AacStreamParams getAacStreamParams() {
        return aacStreamParams;
    }

    public H264SpsPpsParams getH264SpsPpsParams() {
        return h264SpsPpsParams;
    }

    /**
     * Reads nextTsPacket file buffer to populate audio & video stream params
     * @return 1 to stop reading, 0 otherwise
     */
    private int readSpsPpsParamsNextTsPacket(final TsStreamType tsStreamType) throws SCException {
        // Reads packets until the requested parameter sets are known or the source ends, then
        // returns 1. A bad sync byte returns 0 after consuming that packet, so readStreamParams
        // calls again and the scan resumes at the next packet. Only unit-start packets with
        // payload are examined.
        final byte[] packetBuffer = inputDataStream.getBuffer();

        int positionToRead = 0;
        int packetLength;

        positionToRead = 0;
        packetLength = inputDataStream.readTsPacket();

        while (packetLength > 0) {
            // A short read, such as a partial packet at a file's end, aborts the scan;
            // readStreamParams logs it and still rewinds.
            if (packetLength != packetBuffer.length) {
                throw new SCException("Input source length is not modulo " + packetBuffer.length);
            }

            // 'G' is the 0x47 sync byte that every packet must start with.
            if (packetBuffer[positionToRead] != 'G') {
                ErrorReporter.report("Bad sync byte"); //detect
                return 0;
            }

            /* 0x47 sync byte, error, unit start, priority, pid 13 bit, scrambling 2 bit, afc 2 bit,
            cc 4 bit (continuity counter, ignored) */
            positionToRead++;

            // 13-bit PID built from the low five bits of byte 1 and all of byte 2.
            int pid = ((packetBuffer[positionToRead] & 0x1f) << 8) | (packetBuffer[(positionToRead + 1)]);
            if (pid == 257 || pid == 256) {
                if ((tsStreamType == TsStreamType.TS_AUDIO || tsStreamType == TsStreamType.TS_AUDIO_VIDEO) && pid == 257 ||
                        (tsStreamType == TsStreamType.TS_VIDEO || tsStreamType == TsStreamType.TS_AUDIO_VIDEO) && pid == 256) {
                    boolean isAudio = pid == 257;
                    // Unit-start bit of byte 1; parameters are looked for only at unit starts.
                    boolean packetStartFlag = (packetBuffer[positionToRead] & 0x40) == 64;
                    // Moves to byte 3, which holds the adaptation and payload flags.
                    positionToRead += 2;
                    boolean containsPayload = (packetBuffer[positionToRead] & 0x10) == 16; //payload present
                    boolean containsAdaptationFields = (packetBuffer[positionToRead] & 0x20) == 32; //process adaptation fields (pcr values)

                    if (packetStartFlag && containsPayload) {
                        positionToRead++;
                        if (containsAdaptationFields) {
                            // Skips the length byte plus that many adaptation bytes, landing on
                            // the PES header.
                            positionToRead += 1 + (packetBuffer[positionToRead] & 0xff); //skip adaptation_fields_length + adaptation_field block
                        }

                        // Requires nine bytes for the PES header fields read next.
                        if (positionToRead + 9 <= packetBuffer.length
                                && packetBuffer[positionToRead] == 0 && packetBuffer[positionToRead + 1] == 0
                                && packetBuffer[positionToRead + 2] == 1) {
                            //PES_packet_start_code_prefix
                            if (packetBuffer[positionToRead + 3] == (byte) 0xE0 || packetBuffer[positionToRead + 3] == (byte) 0xC0) {
                                positionToRead += 7;
                                //stream id, PES_packet_length 2 bytes and first flags byte, ignore
                                positionToRead++;
                                // The position is now the PES header-data length at offset 8.
                                // Skipping that byte and the fields it counts lands on the first
                                // payload byte.
                                positionToRead += 1 + (packetBuffer[positionToRead] & 0xff); //skip bytes length + ptsDts 5 bytes if they are present there

                                //both audio and video has NALU flags - remove them
                                if (isAudio && aacStreamParams == null) { //aac config
                                    // May return null, in which case later audio unit starts are
                                    // tried again.
                                    aacStreamParams = readAacStreamParams(packetBuffer, positionToRead);
                                } else if (!isAudio && h264SpsPpsParams == null) {
                                    int h264SeqPrefixLength = positionToRead < packetBuffer.length
                                            ? NalUnitUtil.isH264NalDelimiter(packetBuffer, positionToRead) : -1;
                                    // Expects a leading unit with header bytes 09 F0 before the
                                    // parameters; without it this packet yields nothing.
                                    if (h264SeqPrefixLength != -1
                                            && positionToRead + h264SeqPrefixLength + 1 < packetBuffer.length
                                            && packetBuffer[positionToRead + h264SeqPrefixLength] == (byte) 0x09
                                            && packetBuffer[positionToRead + h264SeqPrefixLength + 1] == (byte) 0xf0) {
                                        //read h264 stream params data - skip 0x09F0 seq+extra
                                        positionToRead += h264SeqPrefixLength + 2;

                                        int[] spsPosition = readH264SpsPpsPositions(packetBuffer, positionToRead);
                                        if (spsPosition != null) {
                                            h264SpsPpsParams = new H264SpsPpsParams(packetBuffer, spsPosition);
                                            Log2.rootTree.d("We have h264SpsPpsParams: %s", h264SpsPpsParams);
                                        } else {
                                            Log2.rootTree.e("Couldn't find sps pps params");
                                        }
                                    }
                                }

                                // Returns 1 as soon as the requested set is complete; otherwise
                                // the loop reads the next packet within this same call.
                                if (tsStreamType == TsStreamType.TS_AUDIO_VIDEO && aacStreamParams != null && h264SpsPpsParams != null) {
                                    //we have both audio & video params
                                    return 1;
                                } else if (tsStreamType == TsStreamType.TS_AUDIO && aacStreamParams != null) {
                                    return 1;
                                } else if (tsStreamType == TsStreamType.TS_VIDEO && h264SpsPpsParams != null) {
                                    return 1;
                                }
                            }
                        }
                    }
                }
            }
            //read nextTsPacket ts packet
            positionToRead = 0;
            packetLength = inputDataStream.readTsPacket();
        }

        // Source ended; readStreamParams stops even if some parameters are still null.
        return 1; // end of the stream: stop reading
    }

    /**
     * Returns progress as {currentFile, allFiles, currentPacket, allPackets in current file} or {0, 1, 0, 1} if not loaded
     */
    public int[] getProgress() {
        if (inputDataStream != null) {
            return inputDataStream.getProgress();
        }
        // Without a source it reports file 0 of 1 and packet 0 of 1.
        return new int[]{0, 1, 0, 1};
    }

    public void loadFile(String file) {
        // Wraps the one path as an immutable one-element list.
        loadFiles(Collections.singletonList(file));
    }

    public void loadFiles(List<String> fileList) {
        // Closes the previous file before the source is replaced.
        if (inputDataStream != null) inputDataStream.release();
        inputDataStream = new FileTsDataSource(fileList);
        timestampsLinearizer = new TimestampsLinearizer();

        aacStreamParams = null;
        h264SpsPpsParams = null;

        // Parameters and the held-over packet flag both belong to the previous source; leaving the
        // flag set would make the next call reprocess a stale buffer.
        useLastBuffer = false;
    }

    /**
     * Reads ts stream params of the input stream, then rewinds it
     */
    public void readStreamParams(final TsStreamType tsStreamType) {
        try {
            // Each call scans many packets and returns 0 only after a bad sync byte, so this loop
            // keeps the scan going past damaged packets.
            while (readSpsPpsParamsNextTsPacket(tsStreamType) == 0) {
                Log2.rootTree.d("+++ reading nextTsPacket, aacStreamParams=%1$s, h264SpsPpsParams=%2$s", aacStreamParams, h264SpsPpsParams);
            }
        } catch (SCException e) {
            // A length error ends the scan with whatever was found; the rewind below still runs.
            Log2.rootTree.e("Error reading stream: %s", e.getMessage());
        }

        //close and rewind streams
        inputDataStream.reset();
    }

    /**
     * Reading and decoding each byte of the source stream, so we can save nearly ready-to-use data at input stream
     *
     * @return TsPacket or null if nothing left or sync is lost
     */
    public TsPacket readNextTsPacket(final TsStreamType tsStreamType) throws SCException {
        // Gathers one unit. Starting at a unit-start packet of a selected PID, it appends that
        // packet's payload and the following payloads of the same PID to outBuffer. It stops on
        // the next unit start, which stays in tsBuffer for the next call, and returns null at the
        // end of the source or on a bad sync byte.
        final byte[] packetBuffer = inputDataStream.getBuffer();

        boolean isAudio = false;
        boolean isKeyFrame = false;
        boolean packetStartFlag = false;
        // True until a unit start has been handled, so continuation packets read before any unit
        // start are dropped.
        boolean isDiscontinuity = true;
        // File index of the unit's packets. It is passed to the linearizer so that a new file
        // makes it compute a new shift.
        int fileNo = 0;
        // Stays 0 when the unit's PES header carries no PTS.
        long ptsRead = 0;

        int packetLength = 0;
        int bytesCopied = 0;

        int positionToRead = 0;
        int h264SeqPrefixLength;

        // When useLastBuffer is set, the packet held in tsBuffer is processed without a read. Its
        // length check is skipped because it passed when the packet was first read.
        while (useLastBuffer || ((packetLength = inputDataStream.readTsPacket()) > 0)) {
            if (!useLastBuffer && packetLength != packetBuffer.length) {
                throw new SCException("Input source length is not modulo " + packetBuffer.length);
            }
            // Cleared at once, so the held packet is used only one time.
            useLastBuffer = false;

            if (packetBuffer[0] != 'G') {
                ErrorReporter.report("Bad sync byte"); //detect
                return null; //sync lost
            }

            /* 0x47 sync byte, error, unit start, priority, pid 13 bit, scrambling 2 bit, afc 2 bit,
            cc 4 bit (continuity counter, ignored) */
            packetStartFlag = (packetBuffer[1] & 0x40) == 64;
            int pid = ((packetBuffer[1] & 0x1f) << 8) | (packetBuffer[2]);
            if (pid == 257 || pid == 256) {
                if ((tsStreamType == TsStreamType.TS_AUDIO || tsStreamType == TsStreamType.TS_AUDIO_VIDEO) && pid == 257 ||
                        (tsStreamType == TsStreamType.TS_VIDEO || tsStreamType == TsStreamType.TS_AUDIO_VIDEO) && pid == 256) {
                    // A unit start after bytes were gathered ends this unit. Any selected PID
                    // counts, so an audio start also ends a video unit.
                    if (packetStartFlag && bytesCopied > 0) {
                        //a new unit starts - keep this packet for the next call
                        useLastBuffer = true;
                        break;
                    }
                    // Continuation packets of the other PID are dropped, so a unit holds one
                    // stream only.
                    if (bytesCopied > 0 && isAudio != (pid == 257)) {
                        //continuation of the other stream - not part of the current unit
                        continue;
                    }
                    boolean containsPayload = (packetBuffer[3] & 0x10) == 16; //payload present
                    if (!containsPayload) {
                        //skip packets with no payload
                        continue;
                    }

                    isAudio = pid == 257;

                    fileNo = inputDataStream.listPointer;
                    positionToRead = 4;
                    boolean containsAdaptationFields = (packetBuffer[3] & 0x20) == 32; //process adaptation fields (pcr values)
                    if (containsAdaptationFields) {
                        // The adaptation field length is at byte 4; the payload begins after it.
                        positionToRead += 1 + (packetBuffer[4] & 0xff);
                    }
                    // An adaptation length beyond the packet would leave a negative copy length.
                    if (positionToRead > packetBuffer.length) {
                        //skip packet if seems to be corrupted
                        continue;
                    }
                    if (packetStartFlag) {
                        if (positionToRead + 9 <= packetBuffer.length
                                && packetBuffer[positionToRead] == 0 && packetBuffer[positionToRead + 1] == 0
                                && packetBuffer[positionToRead + 2] == 1) {
                            //PES_packet_start_code_prefix
                            if (packetBuffer[positionToRead + 3] == (byte) 0xE0 || packetBuffer[positionToRead + 3] == (byte) 0xC0) {
                                positionToRead += 7; //stream id, PES_packet_length 2 bytes and first flags byte, ignore
                                // The top bit of PES offset 7 flags a PTS.
                                boolean skipBytesPtsDts = (packetBuffer[positionToRead] & 0x80) == 128;    //PTS & DTS
                                positionToRead++;
                                // The PTS is decoded only when the header data is at least five
                                // bytes long and those bytes lie inside the packet; it starts
                                // right after the length byte.
                                if (skipBytesPtsDts && (packetBuffer[positionToRead] & 0xff) >= 5
                                        && positionToRead + 6 <= packetBuffer.length) {
                                    ptsRead = decodePts(packetBuffer, positionToRead + 1);
                                }
                                positionToRead += 1 + (packetBuffer[positionToRead] & 0xff); //skip bytes length + ptsDts 5 bytes if they are present there
                                if (positionToRead > packetBuffer.length) {
                                    // Clearing isDiscontinuity here means later continuation
                                    // packets are no longer dropped.
                                    isDiscontinuity = false;
                                    continue; //skip packet if seems to be corrupted
                                }
                            } else {
                                isDiscontinuity = false;
                                continue; //skip packet for this type
                            }

                            //both audio and video has NALU flags - removing them
                            if (isAudio) { //aac config
                                // Audio parameters are taken from the first audio unit if
                                // readStreamParams did not find them.
                                if (aacStreamParams == null) {
                                    aacStreamParams = readAacStreamParams(packetBuffer, positionToRead);
                                }
                                // Steps over seven header bytes, so the unit's data starts after
                                // the AAC header.
                                positionToRead += 7; //skip ADTS Header
                            } else {
                                h264SeqPrefixLength = positionToRead < packetBuffer.length
                                        ? NalUnitUtil.isH264NalDelimiter(packetBuffer, positionToRead) : -1;
                                // A leading 09 F0 unit is left out of the copied data.
                                if (h264SeqPrefixLength != -1
                                        && positionToRead + h264SeqPrefixLength + 1 < packetBuffer.length
                                        && packetBuffer[positionToRead + h264SeqPrefixLength] == (byte) 0x09
                                        && packetBuffer[positionToRead + h264SeqPrefixLength + 1] == (byte) 0xf0) {
                                    //remove 0x09F0 seq+extra
                                    positionToRead += h264SeqPrefixLength + 2;
                                }

                                //remove sps & pps
                                int[] spsPpsPositions = readH264SpsPpsPositions(packetBuffer, positionToRead);
                                // Leading SPS and PPS are cut from the unit's data by moving to
                                // the end of the second unit; they are parsed only if not yet
                                // known.
                                if (spsPpsPositions != null) {
                                    if (h264SpsPpsParams == null) {
                                        h264SpsPpsParams = new H264SpsPpsParams(packetBuffer, spsPpsPositions);
                                        Log2.rootTree.d("+++ we have h264SpsPpsParams: %s", h264SpsPpsParams);
                                    }
                                    positionToRead = spsPpsPositions[2];
                                } else if (h264SpsPpsParams == null) {
                                    // Logged only while no parameters are known; once they are,
                                    // units without leading parameters pass silently.
                                    Log2.rootTree.e("Couldn't find sps pps params");
                                }
                                //NAL unit type 5 is an IDR frame
                                isKeyFrame = positionToRead < packetBuffer.length
                                        && NalUnitUtil.getH264NalType(packetBuffer, positionToRead) == 5;
                            }
                        } else {
                            //skip packet if seems to be corrupted
                            isDiscontinuity = false;
                            continue;
                        }
                    } else if (isDiscontinuity) {
                        //skip packet until the start of a unit
                        continue;
                    }

                    // The header skipping above can move past the packet end; such a packet is
                    // dropped.
                    if (positionToRead > packetBuffer.length) {
                        //skip packet if seems to be corrupted
                        continue;
                    }

                    //copy either 183 or 184 if packetStartFlag = false. Adding 1 byte to avoid bytes loss
                    int copyLength = 188 - positionToRead;
                    // One extra byte is reserved for the zero that may be inserted before a video
                    // start prefix. With positionToRead 4, copyLength is 184 and sizeNeeded is
                    // 185.
                    int sizeNeeded = 189 - positionToRead;
                    if (sizeNeeded > outBuffer.length - bytesCopied) {
                        // Grows by half, or to exactly what is needed, whichever is larger. With
                        // 51200 bytes, 51100 used and 184 to copy, the new size is max(76800,
                        // 51385) = 76800. Only the gathered bytes are carried over.
                        int newSize = Math.max((int) (outBuffer.length * 1.5f), outBuffer.length + copyLength + 1);
                        byte[] newBuffer = new byte[newSize];
                        Log2.rootTree.d("+++ Expanded outBuffer %d -> %d", outBuffer.length, newSize);
                        System.arraycopy(outBuffer, 0, newBuffer, 0, bytesCopied);
                        outBuffer = newBuffer;
                    }
                    System.arraycopy(packetBuffer, positionToRead, outBuffer, bytesCopied, copyLength);
                    isDiscontinuity = false;
                    // A video unit whose data starts with the three-byte prefix 00 00 01 gets a
                    // leading zero, so every such unit begins with a four-byte prefix.
                    if (!isAudio && packetStartFlag && positionToRead + 2 < packetBuffer.length
                            && packetBuffer[positionToRead] == 0 && packetBuffer[positionToRead + 1] == 0
                            && packetBuffer[positionToRead + 2] == 1) {
                        outBuffer[bytesCopied] = 0;
                        bytesCopied++;
                    }
                    // Places the whole payload after the inserted zero, if any, and advances the
                    // gathered length.
                    System.arraycopy(packetBuffer, positionToRead, outBuffer, bytesCopied, copyLength);
                    bytesCopied += copyLength;
                }
            }
        }

        // No gathered bytes means the source ended without another unit.
        if (bytesCopied == 0) return null;

        // The linearizer is called once per returned unit, in output order.
        long timeStampUs = timestampsLinearizer.getTimeStampUs(ptsRead, isAudio, fileNo);

        // Wraps outBuffer itself, not a copy; the next call overwrites it.
        TsPacket tsPacket = new TsPacket(timeStampUs, outBuffer, bytesCopied, isAudio, isKeyFrame);
        return tsPacket;
    }

    public void release() {
        // Closes the open file; the source then reports the end on later reads.
        if (inputDataStream != null) inputDataStream.release();
    }
}
