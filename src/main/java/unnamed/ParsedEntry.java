/*
 * Copies key, value and payload from a holder into typed final fields; a mismatched type throws
 * ClassCastException.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzbyi;

public final class ParsedEntry {
   public final String key;
   public final String value;
   public final zzbyi payload;

   public ParsedEntry(ValueHolder holder) {
      this.key = (String)holder.key;
      this.value = (String)holder.value;
      this.payload = (zzbyi)holder.payload;
   }
}
