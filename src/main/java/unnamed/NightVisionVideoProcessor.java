/*
 * A WebRTC VideoProcessor that sits between a capturer and a sink and can brighten frames with a
 * night-vision transform and stamp a date-time string on them. Texture frames are converted by a
 * GL converter into its framebuffer, the timestamp is drawn there, and the converter's texture is
 * wrapped as the output buffer. NV21 and I420 frames are filtered on their planes and the text is
 * written into the buffer. While the HistogramAnalyzer reports ready it is fed a luma plane per
 * frame, and it calls back onHistogramData with new transform values. Renderers are built lazily
 * on capturer start or on the first frame that needs them; release drops them, after which frames
 * pass through unchanged.
 */
package unnamed;

import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import org.webrtc.NV21Buffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrame.Buffer;
import org.webrtc.VideoFrame.I420Buffer;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

public class NightVisionVideoProcessor implements VideoProcessor, HistogramListener
{
	/**
	 * Also supplies the output texture id for texture frames, so it is created whenever either
	 * feature is on, not only for night vision.
	 */
	private GlNightVisionConverter glNightConverter;
	private YuvTextRenderer bufferText;
	private GlTextRenderer glText;
	private VideoSink processorSink;
	private boolean usingTexture;
	private boolean nvOn;
	private boolean tsOn;
	private final HistogramAnalyzer histogramIp;
	/**
	 * Replaced on every histogram callback; the YUV path reads preShiftF, multi and postShiftF
	 * from it on each frame.
	 */
	private ImageProcessor.NvTransformValues nvTransformValues;
	private final CameraUtils.DateTimeTextProvider pictureDateTime = new CameraUtils.DateTimeTextProvider();

	private YBufferRenderer2 yBufferRenderer;

	private YuvNightVisionConverter yuv420NightConverter;
	private final float[] glText_matrix = new float[16];
	/**
	 * Holds recent multipliers as hundredths in ints, e.g. 1.237 is added as 123.
	 */
	private final MovingAverage nvAverager = new MovingAverage(6);
	/**
	 * Set by onCapturerStarted and cleared by release; while false, frames go to the sink
	 * untouched.
	 */
	private boolean captureStarted;
	private int videoHeight;
	private int videoWidth;

	/* timestamp vars */
	private int tsColor;
	/**
	 * Margin in pixels, a thirtieth of the longer side: 1280x720 gives 42.
	 */
	private int tsGap;
	/**
	 * Width at which the text size was last computed; a different videoWidth makes the draw
	 * methods resize the text.
	 */
	private int tsCurrWidth;
	/**
	 * Epoch seconds of the cached string, so getDateTimeText runs at most once per second while
	 * drawing.
	 */
	private long tsTimestampSec;
	private String tsTimestampStr;
	private static final int TIMESTAMP_SPACE = 0;


	/**
	 * Only stores the size and mode; both features start off and no renderer exists until capture
	 * starts or a frame needs one.
	 */
	public NightVisionVideoProcessor(int videoWidth, int videoHeight, boolean usingTexture) {
		super();
		
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.usingTexture = usingTexture;
		
		nvOn = false;
		tsOn = false;
		
		histogramIp = new HistogramAnalyzer(this);
		nvTransformValues = new ImageProcessor.NvTransformValues();
	}

	
	/**
	 * Computes the text size for the date-time text, shrunk so that it fits
	 * the shorter side of 'w' x 'h' minus the gaps.
	 */
	private int computeDateTextSize(int w, int h, int tsGap) {
		// Example for 1280x720 with gap 42: base is 7*1280/320+10 = 38; allowed length is 720-84 =
		// 636; if the text measures 800, ratio is 636/800*0.95 ≈ 0.755 and the size becomes 28.
		final int baseTextSize = 7 * Math.max(w, h) / 320 + 10;
		String dateTimeText = pictureDateTime.getDateTimeText();
		int newStrLen;
		
		if (usingTexture) {
			newStrLen = GlTextRenderer.getTextLength(dateTimeText, baseTextSize, TIMESTAMP_SPACE);
		} else {
			newStrLen = YuvTextRenderer.getTextLength(dateTimeText, baseTextSize, TIMESTAMP_SPACE);
		}
		
		final int allowedLen = Math.min(w, h) - 2*tsGap;
		// The 0.95 keeps a 5% margin; a ratio of 1 or more returns the base size, so text is only
		// shrunk, never enlarged.
		float ratio = allowedLen / (float) newStrLen * 0.95f;
		
		if (ratio < 1.0f) {
			return (int)(baseTextSize * ratio);
		}
		
		return baseTextSize;
	}
	
	

	/**
	 * Does nothing unless the timestamp is on and a buffer renderer exists; after a width change
	 * it rebuilds the renderer at the new size with the current color.
	 */
	private void drawBufferTimestamp(I420Buffer buffer, int frameRotation) {
		if (!tsOn) {
			return;
		}
		if (bufferText == null) {
			return;
		}
		
		
		// tsTimestampSec starts at 0, so the first call always fills tsTimestampStr before it is
		// drawn.
		long tsNow = System.currentTimeMillis() / 1000;
		if (tsNow > tsTimestampSec) {
			tsTimestampSec = tsNow;
			tsTimestampStr = pictureDateTime.getDateTimeText();
		}
		
		
		if (videoWidth != tsCurrWidth) {
			int bufferTextSize = getTextSizeAndGap();
			bufferText = new YuvTextRenderer(bufferTextSize);
			bufferText.setColor(tsColor);
			bufferText.setSpaceBetweenChars(TIMESTAMP_SPACE);
		}
		
		bufferText.writeTextR(buffer, tsTimestampStr, tsGap, frameRotation);
	}


	/**
	 * Draws into the converter's framebuffer so the text lands in the output image, then rebinds
	 * framebuffer 0.
	 */
	private void drawTextureTimestamp(int frameBufferId, int frameRotation, Matrix frameTransformMatrix) {
		if (!tsOn) {
			return;
		}
		if (glText == null) {
			return;
		}
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
		GlUtils.checkGlesError("bind Framebuffer");
		
		long tsNow = System.currentTimeMillis() / 1000;
		if (tsNow > tsTimestampSec) {
			tsTimestampSec = tsNow;
			tsTimestampStr = pictureDateTime.getDateTimeText();
		}
		
		if (videoWidth != tsCurrWidth) {
			int textSize = getTextSizeAndGap();
			GlTextRenderer.precomputeVPMatrix(glText_matrix, videoWidth, videoHeight);
			// The existing renderer is rescaled relative to its construction size rather than
			// rebuilt, e.g. built at 38 and now needing 28 gives scale about 0.74.
			glText.setScale(textSize / (float)glText.getTextSize());
		}
		
		glText.begin(glText_matrix);
		glText.setTransformMatrix(frameTransformMatrix);
		glText.drawR(tsTimestampStr, videoWidth, videoHeight, tsGap, frameRotation);
		glText.end();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GlUtils.checkGlesError("unbind Framebuffer");
	}


	/**
	 * Besides returning the size, records the current width and sets tsGap, which both draw
	 * methods then use.
	 */
	private int getTextSizeAndGap() {
		tsCurrWidth = videoWidth;
		tsGap = Math.max(videoWidth, videoHeight) / 30;
		return computeDateTextSize(videoWidth, videoHeight, tsGap);
	}


	/**
	 * Applies the current nvOn and, when on, the current transform values at creation; later
	 * toggles go through setNightVisionOn and setNighVisionOff.
	 */
	private void initializeNightConverter() {
		if (glNightConverter == null) {
			final boolean nv = nvOn;
			glNightConverter = new GlNightVisionConverter(videoWidth, videoHeight);
			if (nv) {
				glNightConverter.setNightVisionParams(nvTransformValues);
				glNightConverter.setNightVisionOn();
			} else {
				glNightConverter.setNightVisionOff();
			}
		}
	}

	
	/**
	 * Builds only the renderer for the current mode; the GL one needs the view-projection matrix
	 * filled before use.
	 */
	private void initializeTimestamp() {
		if (usingTexture && glText == null) {
			// compute text size and initialize glText
			int textSize = getTextSizeAndGap();
			GlTextRenderer.precomputeVPMatrix(glText_matrix, videoWidth, videoHeight);
			glText = new GlTextRenderer(textSize);
			glText.setColor(tsColor);
			glText.setSpace(TIMESTAMP_SPACE);
		} else if (!usingTexture && bufferText == null) {
			// compute text size and initialize bufferText
			int textSize = getTextSizeAndGap();
			bufferText = new YuvTextRenderer(textSize);
			bufferText.setColor(tsColor);
			bufferText.setSpaceBetweenChars(TIMESTAMP_SPACE);
		}
	}


	/**
	 * The success flag is ignored; any failure while building is logged and triggers release,
	 * which clears captureStarted so frames then pass through.
	 */
	@Override
	public void onCapturerStarted(boolean success) {
		try {
			captureStarted = true;
			
			if (nvOn || tsOn) {
				initializeNightConverter();
			}
			if (tsOn) {
				initializeTimestamp();
			}
			
			if (yBufferRenderer == null) {
				yBufferRenderer = new YBufferRenderer2(videoWidth, videoHeight);
			}
			
		} catch (Throwable e) {
			Log2.rootTree.e("Cannot initialize night converter or timestamp writer: %s", e.getMessage());
			release();
		}
	}


	@Override
	public void onCapturerStopped() {
		release();
	}


	/**
	 * Sends the frame unchanged when both features are off or capture has not started; setSink
	 * must have been called first, since every path uses the sink.
	 */
	@Override
	public void onFrameCaptured(VideoFrame frame) {
		if (!nvOn && !tsOn) { // use the original frame
			processorSink.onFrame(frame);
			return;
		}
		
		if (!captureStarted) {
			processorSink.onFrame(frame);
			return;
		}
		
		I420Buffer convertedBuffer = null; // allocated for an NV21 frame, released once sent
		try {
			Buffer outBuffer;
			
			// Texture path: the frame's unscaled size becomes the working size before the
			// converter is created or used.
			if (frame.getBuffer() instanceof TextureBufferImpl) {
				usingTexture = true;
				TextureBufferImpl texBuffer = (TextureBufferImpl) frame.getBuffer();
				videoWidth = texBuffer.getUnscaledWidth();
				videoHeight = texBuffer.getUnscaledHeight();
				
				if (glNightConverter == null) {
					initializeNightConverter();
				}
				
				int glFrameBufferId = glNightConverter.convert(
					texBuffer.getTextureId(),
					texBuffer.getUnscaledWidth(),
					texBuffer.getUnscaledHeight()
				);

				if (tsOn) {
					if (glText == null) {
						initializeTimestamp();
					}
					drawTextureTimestamp(glFrameBufferId, frame.getRotation(), texBuffer.getTransformMatrix());
				}
				
				// WRAP THE BUFFER INTO AN OUTPUT BUFFER
				outBuffer = new TextureBufferImpl(
						texBuffer.getUnscaledWidth(),
						texBuffer.getUnscaledHeight(),
						VideoFrame.TextureBuffer.Type.RGB,
						glNightConverter.getTextureId(),
						texBuffer.getTransformMatrix(),
						texBuffer.getToI420Handler(),
						texBuffer.getYuvConverter(),
						(Runnable) null
				);

				// If the input was scaled, e.g. 1920x1080 unscaled shown at 1280x720, the output
				// is scaled to the same reported size.
				if (texBuffer.getUnscaledWidth() != texBuffer.getWidth() ||
					texBuffer.getUnscaledHeight() != texBuffer.getHeight())
				{
					// SCALE
					outBuffer = outBuffer.cropAndScale(0, 0,
							texBuffer.getUnscaledWidth(), texBuffer.getUnscaledHeight(),
							texBuffer.getWidth(), texBuffer.getHeight());
				}

				VideoFrame outFrame = new VideoFrame(outBuffer, frame.getRotation(), frame.getTimestampNs());
				
				// Renders the input texture, not the converted one, so the histogram sees
				// unfiltered brightness.
				if (histogramIp.isReady()) {
					if (yBufferRenderer != null) {
						ByteBuffer bb = histogramIp.getInBuffer(
							yBufferRenderer.getBufferWidth(),
							yBufferRenderer.getBufferHeight()
						);
						yBufferRenderer.drawFrame(texBuffer.getTextureId(), bb);
						histogramIp.countFrame();
					}
				}
				
				// PASS TO SENDER
				processorSink.onFrame(outFrame);
			} else {
				usingTexture = false;
				videoWidth = frame.getBuffer().getWidth();
				videoHeight = frame.getBuffer().getHeight();
				
				// GET FRAME I420 BUFFER.
				final I420Buffer frameBuffer;
				

				// NV21 frames get a new I420 copy that the finally block releases after the sink
				// returns; I420 frames are modified in place; other buffer types pass through.
				if (frame.getBuffer() instanceof NV21Buffer) {
					NV21Buffer inBuffer = (NV21Buffer) frame.getBuffer();
					frameBuffer = convertedBuffer = inBuffer.toI420();
				} else if (frame.getBuffer() instanceof I420Buffer) {
					frameBuffer = (I420Buffer)frame.getBuffer();
				} else { // any other buffer type is passed through unchanged
					processorSink.onFrame(frame);
					return;
				}
				
				// Only the Y plane is copied, before filtering, so the analyzer measures input
				// brightness.
				if (histogramIp.isReady()) {
					ByteBuffer hbb = histogramIp.getInBuffer(videoWidth, videoHeight);
					YuvHelper.copyPlane(
						frameBuffer.getDataY(), frameBuffer.getStrideY(), 
						hbb, frameBuffer.getStrideY(),
						videoWidth, videoHeight
					);
					histogramIp.countFrame();
				}
				
				
				if (nvOn) {
					if (yuv420NightConverter == null) {
						yuv420NightConverter = new YuvNightVisionConverter(videoWidth, videoHeight);
					}
					I420Buffer out = yuv420NightConverter.convert(
							frameBuffer,
							nvTransformValues.preShiftF,
							nvTransformValues.multi,
							nvTransformValues.postShiftF
					);
					
					// Copies the filtered planes back into frameBuffer, so the timestamp and the
					// output frame use that same buffer.
					YuvHelper.I420Copy(
						out.getDataY(), out.getStrideY(),
						out.getDataU(), out.getStrideU(),
						out.getDataV(), out.getStrideV(),
						frameBuffer.getDataY(), frameBuffer.getStrideY(),
						frameBuffer.getDataU(), frameBuffer.getStrideU(),
						frameBuffer.getDataV(), frameBuffer.getStrideV(),
						videoWidth, videoHeight
					);
				} else {
					// Turning night vision off frees the YUV converter; turning it back on creates
					// a fresh one at the current size.
					if (yuv420NightConverter != null) {
						yuv420NightConverter.release();
						yuv420NightConverter = null;
					}
				}
				
				if (tsOn) {
					if (bufferText == null) {
						initializeTimestamp();
					}
					drawBufferTimestamp(frameBuffer, frame.getRotation());
				}
				
				processorSink.onFrame(new VideoFrame(frameBuffer, frame.getRotation(), frame.getTimestampNs()));
			}
		} catch (Throwable e) {
			Log2.rootTree.e(e, "Error processing frame: %s", e.getMessage());
			processorSink.onFrame(frame);
			release();
		} finally {
			if (convertedBuffer != null) {
				convertedBuffer.release();
			}
		}
	}


	@Override
	public void onHistogramData(int[] histogramData) {
		// Only multi is smoothed; the shift values are taken straight from the latest histogram,
		// and the GL converter is updated at once while the YUV path picks them up on its next
		// frame.
		nvTransformValues = ImageProcessor.getNvTransformVideoNegativePhenomenon(histogramData);
		nvAverager.add((int)(nvTransformValues.multi * 100f));
		nvTransformValues.multi = nvAverager.getAvarageFloat() / 100.0f;
		if (glNightConverter != null) {
			glNightConverter.setNightVisionParams(nvTransformValues);
		}
	}

	
	/**
	 * Releases memory.
	 */
	public void release() {
		// Feature flags and color are kept, so a later onCapturerStarted rebuilds the renderers
		// with the same settings; the analyzer stays assigned after its release.
		this.captureStarted = false;
		
		if (glNightConverter != null) {
			glNightConverter.release();
			glNightConverter = null;
		}
		
		if (glText != null) {
			glText.release();
			glText = null;
		}
		
		if (bufferText != null) {
			bufferText = null;
		}
		
		if (yBufferRenderer != null) {
			yBufferRenderer.release();
			yBufferRenderer = null;
		}
		
		if (histogramIp != null) {
			histogramIp.release();
		}
		
		if (yuv420NightConverter != null) {
			yuv420NightConverter.release();
			yuv420NightConverter = null;
		}
		
		Log2.rootTree.d("Video processor released");
	}


	/**
	 * Controls drawing timestamp (date-time) on top of the frame
	 */
	public void setDrawTimestamp(boolean set) {
		// Only sets the flag; renderers are created on the next start or frame, and turning it off
		// frees nothing.
		tsOn = set;
	}
	
	
	/**
	 * Set night vision filter VIDEO NEGATIVE PHENOMENON off
	 */
	public void setNighVisionOff() {
		// The converter is kept, only switched off, because texture frames still pass through it.
		nvOn = false;
		if (glNightConverter != null) {
			glNightConverter.setNightVisionOff();
		}
	}


	/**
	 * Set night vision filter VIDEO NEGATIVE PHENOMENON on
	 */
	public void setNightVisionOn() {
		// If the converter does not exist yet, the flag alone is enough: initializeNightConverter
		// applies it on creation.
		if (glNightConverter != null) {
			glNightConverter.setNightVisionOn();
		}
		nvOn = true;
	}


	/**
	 * Must be set before frames arrive.
	 */
	@Override
	public void setSink(VideoSink sink) {
		this.processorSink = sink;
	}



	/**
	 * Set color used for timestamp
	 */
	public void setTimestampColor(int tsColor) {
		// Always stored for renderers built later; pushed to existing renderers only while the
		// timestamp is on and capture has started.
		this.tsColor = tsColor;
		if (!tsOn || !captureStarted) {
			return;
		}
		if (glText != null) {
			glText.setColor(tsColor);
		}
		if (bufferText != null) {
			bufferText.setColor(tsColor);
		}
	}



	@Override
	public final void onFrameCaptured(VideoFrame originalFrame, FrameAdaptationParameters adaptParam)
	{
		// A null result means the adaptation dropped the frame; otherwise the adapted frame is
		// released after processing.
		VideoFrame adaptedFrame = VideoProcessor.applyFrameAdaptationParameters(originalFrame, adaptParam);
		if (adaptedFrame != null) {
			onFrameCaptured(adaptedFrame);
			adaptedFrame.release();
		}
	}
}
