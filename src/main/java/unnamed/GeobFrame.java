/*
 * Holds a GEOB ID3 frame made of a MIME type, a filename, a description and a raw byte payload,
 * and compares frames by value. Only mimeType is handled as possibly null in equals and hashCode.
 * The payload array is compared and hashed by its content. toString leaves the payload out.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;

public final class GeobFrame extends Id3Frame {
    public final byte[] data;
    public final String description;
    public final String filename;
    public final String mimeType;

    /**
     * The id is fixed to GEOB through super, and the array reference is stored as passed, without
     * a copy.
     */
    public GeobFrame(String mimeType, String filename, String description, byte[] data) {
        super("GEOB");
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
        this.data = data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj != null && GeobFrame.class == obj.getClass()) {
                GeobFrame geobFrame = (GeobFrame) obj;
                // mimeType is compared with Objects.equals, filename and description with their
                // own equals, and the payload element by element.
                if (Objects.equals(this.mimeType, geobFrame.mimeType) && this.filename.equals(geobFrame.filename) && this.description.equals(geobFrame.description) && Arrays.equals(this.data, geobFrame.data)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String mimeType = this.mimeType;
        // Starts from (17*31 + mimeType hash, or 0 when null) * 31, then folds in filename and
        // description through HashHelper.combine with 31, and finally adds the array content hash.
        int hash = HashHelper.combine(HashHelper.combine((527 + (mimeType != null ? mimeType.hashCode() : 0)) * 31, 31, this.filename), 31, this.description);
        return Arrays.hashCode(this.data) + hash;
    }

    @Override
    public final String toString() {
        return this.id + ": mimeType=" + this.mimeType + ", filename=" + this.filename + ", description=" + this.description;
    }
}
