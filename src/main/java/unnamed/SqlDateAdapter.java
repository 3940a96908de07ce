/*
 * Writes java.sql.Date values (kind 0) or java.sql.Time values (any other kind) as formatted JSON
 * strings, or JSON null for null values. The format pattern is fixed in the constructor, and the
 * default locale shapes month names and AM/PM text.
 */
package unnamed;

import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;

public final class SqlDateAdapter extends ProtoWriter {
   /**
    * Two shared factory instances, told apart only by the int passed to TypeAdapterFactory.
    */
   public static final TypeAdapterFactory dateFactory = new TypeAdapterFactory(3);
   public static final TypeAdapterFactory timeFactory = new TypeAdapterFactory(4);
   public final int kind;
   public final SimpleDateFormat format;

   /**
    * Kind 1 gets the 12-hour time pattern; every other kind gets the date pattern.
    */
   public SqlDateAdapter(int kind) {
      this.kind = kind;
      switch (kind) {
         case 1:
            this.format = new SimpleDateFormat("hh:mm:ss a");
            break;
         default:
            this.format = new SimpleDateFormat("MMM d, yyyy");
      }
   }

   private final void writeDate(JsonWriter writer, Object value) {
      Date date = (Date) value;
      if (date == null) {
         writer.nullValue();
      } else {
         String text;
         // SimpleDateFormat keeps mutable state, so each format call holds this adapter's lock.
         synchronized (this) {
            text = this.format.format(date);
         }

         writer.value(text);
      }
   }

   @Override
   public final void write(JsonWriter writer, Object value) {
      switch (this.kind) {
         case 0:
            this.writeDate(writer, value);
            break;
         default:
            Time time = (Time) value;
            String text;
            if (time == null) {
               writer.nullValue();
            } else {
               synchronized (this) {
                  text = this.format.format(time);
               }

               writer.value(text);
            }
      }

   }
}
