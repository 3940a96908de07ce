/*
 * Immutable wrapper around a single name string given at construction.
 */
package unnamed;

public class NamedValue
{
   public NamedValue(final String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   private final String name;
}
