/*
 * Lets subclasses add headers for a request, given its render context.
 */
package unnamed;

import com.google.api.client.http.HttpHeaders;

public abstract class RequestInitializer {
    public abstract void addHeaders(RenderContext context, HttpHeaders headers, HeaderSink headerSink);
}
