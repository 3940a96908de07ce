/*
 * Factory that returns the same FixedCallInterceptor for every request, ignoring the request
 * context and body.
 */
package unnamed;

public final class FixedProviderFactory extends ProviderFactory {
  public final FixedCallInterceptor provider;

  public FixedProviderFactory(FixedCallInterceptor fixedCallInterceptor) {
    provider = fixedCallInterceptor;
  }

  @Override
  public final CallInterceptor createProvider(RequestContext context, RequestBody requestBody) {
    return provider;
  }
}
