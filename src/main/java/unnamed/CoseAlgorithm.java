package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.COSEAlgorithmIdentifier$UnsupportedAlgorithmIdentifierException;

import java.util.Arrays;

/** The COSE algorithm used for a COSE credential. */
public final class CoseAlgorithm implements Parcelable {
  public final Algorithm algorithm;

  public CoseAlgorithm(Algorithm algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * Creates a COSE algorithm from a COSE value.
   *
   * @param coseAlgorithmValue the value for the algorithm to create.
   * @return the created COSE algorithm.
   * @throws UnsupportedAlgorithmIdentifierException if the provided value could not be mapped to a
   *     known algorithm.
   */
  public static CoseAlgorithm fromCoseValue(int coseAlgorithmValue) {
    // Standard values are searched before extended ones, so a value in both enums resolves to the
    // standard entry. Any failure, including the unsupported-value exception, is rethrown
    // unchanged through sneakyThrow.
    try {
      Algorithm algorithm = null;
      // use RS1 when the special case of COSE value -262 is encountered.
      if (coseAlgorithmValue == -262) {
        algorithm = StandardAlgorithm.RS1;
      } else {
        for (StandardAlgorithm standard : StandardAlgorithm.values()) {
          if (standard.coseValue == coseAlgorithmValue) {
            algorithm = standard;
            break;
          }
        }
        if (algorithm == null) {
          // lookup the algorithm in ExtendedAlgorithm.
          for (ExtendedAlgorithm extended : ExtendedAlgorithm.values()) {
            if (extended.coseValue == coseAlgorithmValue) {
              algorithm = extended;
              break;
            }
          }
          if (algorithm == null) {
            throw new COSEAlgorithmIdentifier$UnsupportedAlgorithmIdentifierException(
                TextHelper.surround(coseAlgorithmValue, "Algorithm with COSE value ", " not supported"));
          }
        }
      }
      return new CoseAlgorithm(algorithm);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public final boolean equals(Object other) {
    // Equality compares only COSE values, so two wrappers with the same value are equal even if
    // their algorithm objects differ.
    return other instanceof CoseAlgorithm
        && algorithm.getCoseValue() == (((CoseAlgorithm) other).algorithm.getCoseValue());
  }

  @Override
  public final int hashCode() {
    return Arrays.hashCode(new Object[] {algorithm});
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // The parcel holds just the COSE int, nothing else.
    dest.writeInt(algorithm.getCoseValue());
  }

  public static final Parcelable.Creator<CoseAlgorithm> CREATOR = new IndexedParcelableCreator(13);

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so the throwable escapes as-is. The return type only lets callers write
    // "throw sneakyThrow(...)".
    throw (T) thrown;
  }
}
