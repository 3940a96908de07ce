/*
 * Fills a static table, sized by MediaPeriodId.values(3), with fixed case numbers at three slots;
 * each assignment sits in its own NoSuchFieldError guard.
 */
package unnamed;

/**
 * Maps enum ordinals to switch case indices.
 */
public abstract class EnumOrdinalMapping {

  public static final int[] ordinalMapping = new int[MediaPeriodId.values(3).length];

  static {
    try {
      ordinalMapping[1] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalMapping[0] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalMapping[2] = 3;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
