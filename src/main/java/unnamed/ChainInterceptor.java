/*
 * Handles a Chain and returns a Result2 from its single method.
 */
package unnamed;

public interface ChainInterceptor
{
    public Result2 intercept(Chain chain);
}
