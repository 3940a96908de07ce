/*
 * Holds a set of final option fields copied from a ConfigBuilder, and gives them value semantics
 * so two instances built from equal inputs compare and hash alike. The constructor reads every
 * field from the builder exactly once. equals compares the primitives with != and the object
 * fields with their own equality, using MapComparisons for cacheConfig. hashCode folds the fields
 * into one int in 31-based steps. A static initializer builds one instance and requests field keys
 * from Keys and KeyRanges when the class loads.
 */
package unnamed;

public class ConfigOptions
{
  public final ConfigPolicy     policy;
  public final RegularSet       extraParams;
  public final RegularSet       fallbackParams;
  public final UniqueSet        routing;
  public final ValueMap         cacheConfig;
  public final RegularSet       primaryParams;
  public final RegularSet       secondaryParams;
  public final RegularSet       tertiaryParams;
  public final boolean          verbose;
  public final boolean          enabledA;
  public final boolean          enabledB;
  public final int              timeoutSeconds;
  public final int              limitA;
  public final int              limitB;
  public final int              minSize;
  public final int              maxSize;
  public final int              retryCount;
  public final int              offset;
  public final int              pageSize;

  // builds a default instance and the field keys; none of the results is kept
  static
  { ConfigBuilder builder = new ConfigBuilder();
    // Building an instance at class load means any failure in the builder's defaults or in the
    // constructor surfaces as an ExceptionInInitializerError the first time the class is used.
    new ConfigOptions(builder);
    Keys.fieldKey(1);
    Keys.fieldKey(2);
    Keys.fieldKey(3);
    Keys.fieldKey(4);
    KeyRanges.fieldKeys(5, 6, 7, 8, 9);
    KeyRanges.fieldKeys(10, 11, 12, 13, 14);
    KeyRanges.fieldKeys(15, 16, 17, 18, 19);
    KeyRanges.fieldKeys(20, 21, 22, 23, 24);
    KeyRanges.fieldKeys(25, 26, 27, 28, 29);
    KeyRanges.fieldKeys(30, 31, 32, 33, 34);
  }

  /**
   * Every final field is set from the builder. cacheConfig and routing go through their copyOf
   * factories; the other object fields are assigned by reference, so they are the same objects the
   * builder holds.
   */
  public ConfigOptions(ConfigBuilder builder)
  { minSize         = builder.minSize;
    maxSize         = builder.maxSize;
    pageSize        = builder.pageSize;
    offset          = builder.offset;
    limitA          = builder.limitA;
    limitB          = builder.limitB;
    enabledA        = builder.enabledA;
    enabledB        = builder.enabledB;
    primaryParams   = builder.primaryParams;
    secondaryParams = builder.secondaryParams;
    tertiaryParams  = builder.tertiaryParams;
    retryCount      = builder.retryCount;
    timeoutSeconds  = builder.timeoutSeconds;
    fallbackParams  = builder.fallbackParams;
    policy          = builder.policy;
    extraParams     = builder.extraParams;
    verbose         = builder.verbose;
    cacheConfig     = ValueMap.copyOf(builder.cacheConfig);
    routing         = UniqueSet.copyOf(builder.routing);
  }

  @Override
  public boolean equals(Object other)
  { boolean res = true;

    if (this == other)return true;

    // An exact class match instead of instanceof keeps equals symmetric if a subclass is ever
    // compared against this class.
    if (other == null || this.getClass() != other.getClass())
      return false;

    ConfigOptions prefs = (ConfigOptions)other;

      // Object fields are compared by calling equals on this instance's value, so they must be
      // non-null here, because a null would throw NullPointerException instead of returning false.
      // Any single differing field makes the result false.
      if (minSize                  != prefs.minSize          ||
          maxSize                  != prefs.maxSize          ||
          pageSize                 != prefs.pageSize         ||
          offset                   != prefs.offset           ||
          enabledB                 != prefs.enabledB         ||
          limitA                   != prefs.limitA           ||
          limitB                   != prefs.limitB           ||
          enabledA                 != prefs.enabledA         ||
          primaryParams.equals(prefs.primaryParams   )
                                   == false               ||
          secondaryParams.equals(prefs.secondaryParams)
                                   == false               ||
          tertiaryParams.equals(prefs.tertiaryParams )
                                   == false               ||
          retryCount               != prefs.retryCount       ||
          timeoutSeconds           != prefs.timeoutSeconds   ||
          fallbackParams.equals(prefs.fallbackParams )
                                   == false               ||
          policy.equals(prefs.policy                 )
                                   == false               ||
          extraParams.equals(prefs.extraParams       )
                                   == false               ||
          verbose                  != prefs.verbose          ||
          MapComparisons.areEqual(cacheConfig, prefs.cacheConfig)
                                   == false               ||
          routing.equals(prefs.routing               )
                                   == false               )
          res = false;
    return res;
  }

  @Override
  public int hashCode()
  { int res = ((((((((minSize + 31) * 31 + maxSize) * 31 + pageSize) * 31 +
                offset) * 28629151 + (enabledB ? 1 : 0)) * 31 + limitA) * 31 +
                limitB) * 31 + (enabledA ? 1 : 0)) * 31;
    // Object fields contribute through their own hashCode, so, as in equals, they must be
    // non-null.
    res = (primaryParams.hashCode() + res) * 31;
    res = (secondaryParams.hashCode() + res) * 961;
    res = (((tertiaryParams.hashCode() + res) * 961 + retryCount) * 31 +
                timeoutSeconds) * 31;
    res = (fallbackParams.hashCode() + res) * 31;
    res = ((extraParams.hashCode() + (res + 29791) * 31) * 961 +
                (verbose ? 1 : 0)) * 887503681;
    res = (cacheConfig.hashCode() + res) * 31;
    return routing.hashCode() + res;
  }
}
