package unnamed;

import fi.iki.elonen.NanoHTTPD;

/** Answers the HLS requests that HttpServer recognises (playlist, live and wait segments). */
public interface HttpRequestHandler {
    NanoHTTPD.Response onListRequest(HttpServer.Credentials credentials, String clientAddress);

    /**
     * tsId names the requested segment; each call returns the whole response.
     */
    NanoHTTPD.Response onLiveFileRequest(HttpServer.Credentials credentials, long tsId);

    NanoHTTPD.Response onWaitFileRequest(HttpServer.Credentials credentials, long tsId);
}
