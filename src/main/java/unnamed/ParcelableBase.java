/*
 * Base for Parcelable2 types whose describeContents returns zero, meaning no special contents.
 */
package unnamed;

public abstract class ParcelableBase implements Parcelable2 {
  
  @Override
  public final int describeContents() {
    return 0;
  }
}
