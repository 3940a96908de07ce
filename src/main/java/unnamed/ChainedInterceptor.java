/*
 * Factory link: when a next factory exists, it wraps the handler that next creates for the same
 * source and options. At the end of the chain it builds a direct handler instead.
 */
package unnamed;

public final class ChainedInterceptor extends RequestHandlerFactory {

    public final InterceptorConfig config;
    public final RequestHandlerFactory next;

    public ChainedInterceptor(InterceptorConfig config, RequestHandlerFactory next) {
        this.config = config;
        this.next = next;
    }

    @Override
    public final RequestHandler create(RequestSource uri, LoadOptions options) {
        if (this.next != null) {
            return new ChainedRequestHandler(this, this.next.create(uri, options));
        }
        return new DirectRequestHandler(this);
    }
}
