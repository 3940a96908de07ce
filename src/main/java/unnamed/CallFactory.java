/*
 * Declares the single operation for building a Call from a request, its body, options and an
 * interceptor array.
 */
package unnamed;

public abstract interface CallFactory extends TransportFactory {
    public abstract Call newCall(RequestContext content, RequestBody body, RequestOptions options, CallInterceptor[] interceptors);
}
