package unnamed;

/**
 * String-typed field value description with an empty default value.
 */
public abstract class EmptyStringValues {

  /**
   * Shared instance; both type arguments are CommonTypes.STRING.
   */
  public static final StringFieldType EMPTY = new StringFieldType(CommonTypes.STRING, CommonTypes.STRING, "");

}
