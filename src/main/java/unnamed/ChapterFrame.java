/*
 * ID3 frame tagged "CHAP" that holds a chapter id, start and end times, start and end offsets, and
 * nested sub-frames. Equality requires an exact class match and compares every field, with
 * sub-frames compared element by element. The hash leaves out the sub-frames, which keeps it
 * consistent with equals because equal frames still hash alike.
 */
package unnamed;

import java.util.Arrays;

public final class ChapterFrame extends Id3Frame {
	public final String chapterId;
	public final int startTime;
	public final int endTime;
	public final long startOffset;
	public final long endOffset;
	public final Id3Frame[] subFrames;

	public ChapterFrame(String chapterId, int startTime, int endTime, long startOffset, long endOffset, Id3Frame[] subFrames) {
		super("CHAP");
		this.chapterId = chapterId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.subFrames = subFrames;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (ChapterFrame.class == obj.getClass()) {
			ChapterFrame other = (ChapterFrame)obj;
			return this.startTime == other.startTime && this.endTime == other.endTime && this.startOffset == other.startOffset && this.endOffset == other.endOffset && this.chapterId.equals(other.chapterId) && Arrays.equals(this.subFrames, other.subFrames);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		int result = 17;
		result = 31 * result + this.startTime;
		result = 31 * result + this.endTime;
		// Each cast keeps only the low 32 bits of the offset, so offsets that differ only in their
		// high bits add the same amount to the hash.
		result = 31 * result + (int)this.startOffset;
		result = 31 * result + (int)this.endOffset;
		return 31 * result + this.chapterId.hashCode();
	}
}
