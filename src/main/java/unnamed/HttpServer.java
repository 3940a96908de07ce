/*
 * Serves an HLS live stream over HTTP on port 8080 by routing each request URI to a handler for
 * the playlist, live segments or wait segments. serve tries nine patterns in a fixed order: plain
 * paths with credentials from query parameters, then user and password embedded in the path, then
 * a session id in the path. Each match builds a Credentials object, asks the handler for a
 * response and adds no-cache and cross-origin headers. Without a handler it answers 503, an
 * unmatched URI gets an HTML hint page, and any throwable yields a 500.
 */
package unnamed;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpServer extends NanoHTTPD {

    /** port of the HLS stream (http://ip:8080/hls/live.m3u8, as CameraIpAddrFragment shows) */
    public static final int HTTP_PORT = 8080;

    /**
     * Receives every matched HLS request; while it is null, each matched route answers 503
     * instead.
     */
    private HttpRequestHandler hlsListener;

    /**
     * Every pattern is anchored only at the start and tested with find, so trailing text still
     * matches; e.g. /hls/live.m3u8x is served as the playlist. Captured segment digits are parsed
     * as long.
     */
    private static final Pattern M3U8_URI_PATTERN = Pattern.compile("^/hls/live\\.m3u8");
    private static final Pattern LIVE_TS_URI_PATTERN = Pattern.compile("^/hls/live(\\d+)\\.ts");
    private static final Pattern WAIT_TS_URI_PATTERN = Pattern.compile("^/hls/wait(\\d+)\\.ts");

    /**
     * Two path segments after /hls are read as user and password, and one segment is read as a
     * session id. Because the segment counts differ, the user and session-id forms of a route
     * never match the same path.
     */
    private static final Pattern M3U8_URI_PATTERN_USER_IN_URL = Pattern.compile("^/hls/([^/]+)/([^/]+)/live\\.m3u8");
    private static final Pattern LIVE_TS_URI_PATTERN_USER_IN_URL = Pattern.compile("^/hls/([^/]+)/([^/]+)/live(\\d+)\\.ts");
    private static final Pattern WAIT_TS_URI_PATTERN_USER_IN_URL = Pattern.compile("^/hls/([^/]+)/([^/]+)/wait(\\d+)\\.ts");

    private static final Pattern M3U8_URI_PATTERN_SID_IN_URL = Pattern.compile("^/hls/([^/]+)/live\\.m3u8");
    private static final Pattern LIVE_TS_URI_PATTERN_SID_IN_URL = Pattern.compile("^/hls/([^/]+)/live(\\d+)\\.ts");
    private static final Pattern WAIT_TS_URI_PATTERN_SID_IN_URL = Pattern.compile("^/hls/([^/]+)/wait(\\d+)\\.ts");

    /**
     * Identifies the client to the handler. A user and password pair marks a user client, a
     * session id alone marks a Chromecast client, and fromParams records whether the values came
     * from the query string rather than the path.
     */
    public static class Credentials {
        public String user, pwd, sid;
        public ClientLiveSession.ClientType clientType;
        public boolean fromParams;

        public Credentials(String user, String pwd, boolean fromParams) {
            this.user = user;
            this.pwd = pwd;
            this.fromParams = fromParams;
            clientType = ClientLiveSession.ClientType.USER;
        }

        public Credentials(String sid, boolean fromParams) {
            this.sid = sid;
            this.fromParams = fromParams;
            clientType = ClientLiveSession.ClientType.CHROMECAST;
        }
    }

    /**
     * Binds port 8080 once the server is started; the handler may be null here and set later.
     */
    public HttpServer(HttpRequestHandler hlsListener) {
        super(HTTP_PORT);
        this.hlsListener = hlsListener;
    }

    /**
     * Adds no-cache and permissive cross-origin headers to a handler response so browser players
     * on other origins can fetch playlists and segments. A null response from the handler throws
     * here and ends as a 500 in serve.
     */
    private Response addHlsHeaders(Response response) {
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, User-Agent, If-Modified-Since, Cache-Control, Range, Authorization");
        response.addHeader("Access-Control-Allow-Methods", "OPTIONS, GET, POST, HEAD");
        response.addHeader("Access-Control-Allow-Headers", "Date, Server, Content-Type, Content-Length, Content-Security-Policy, Location");
        response.addHeader("Access-Control-Allow-Credentials", "true");
        return response;
    }


    /**
     * Takes the first value of each of the user, pwd and sid query parameters. A complete user and
     * password pair wins over sid; e.g. ?user=a&sid=s lacks pwd and yields session-id credentials.
     * With neither, null is returned and passed on to the handler as is.
     */
    private Credentials getHlsCredentialsFromParams(Map<String, List<String>> params) {
        String sid, user, pwd;

        List<String> arr = params.get("user");
        user = (arr != null && arr.size() > 0) ? arr.get(0) : null;

        arr = params.get("pwd");
        pwd = (arr != null && arr.size() > 0) ? arr.get(0) : null;

        arr = params.get("sid");
        sid = (arr != null && arr.size() > 0) ? arr.get(0) : null;


        if (user != null && pwd != null) {
            return new Credentials(user, pwd, true);
        } else if (sid != null) {
            return new Credentials(sid, true);
        } else {
            return null;
        }
    }

    /**
     * Used whenever a route matches but no handler is set.
     */
    private Response getServiceUnavailableResponse() {
        return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", null);
    }

    @Override
    public Response serve(IHTTPSession session) {

        try {

            Method method = session.getMethod();
            String uri = session.getUri();
            Map<String, List<String>> params = session.getParameters();
            String clientAddress = session.getRemoteIpAddress();

            Log2.rootTree.d("" + method + " '" + uri + "'    " + params );



            // The first matching route returns. Playlist requests pass the client address to the
            // handler, while segment requests pass the parsed segment number instead.
            Matcher matcher = M3U8_URI_PATTERN.matcher(uri);

            if (matcher.find()) {
                Credentials credentials = getHlsCredentialsFromParams(params);

                if (hlsListener != null) {
                    Response res = hlsListener.onListRequest(credentials, clientAddress);
                    return addHlsHeaders(res);
                } else {
                    return getServiceUnavailableResponse();
                }
            }

            // e.g. /hls/live42.ts yields segment 42. A digit run beyond the long range makes
            // parseLong throw, which the catch below turns into a 500.
            matcher = LIVE_TS_URI_PATTERN.matcher(uri);
            if (matcher.find()) {
                String id = matcher.group(1);
                if (id != null) {
                    long tsId = Long.parseLong(id);
                    Credentials credentials = getHlsCredentialsFromParams(params);

                    if (hlsListener != null) {
                        Response res = hlsListener.onLiveFileRequest(credentials, tsId);
                        return addHlsHeaders(res);
                    } else {
                        return getServiceUnavailableResponse();
                    }
                }
            }

            // Wait segments follow the same rule under the wait prefix.
            matcher = WAIT_TS_URI_PATTERN.matcher(uri);
            if (matcher.find()) {
                String id = matcher.group(1);
                if (id != null) {
                    long tsId = Long.parseLong(id);
                    Credentials credentials = getHlsCredentialsFromParams(params);

                    if (hlsListener != null) {
                        Response res = hlsListener.onWaitFileRequest(credentials, tsId);
                        return addHlsHeaders(res);
                    } else {
                        return getServiceUnavailableResponse();
                    }
                }
            }

            // From here on, credentials come from the path with fromParams false and query
            // parameters are ignored; e.g. /hls/a/b/live.m3u8 gives user a and password b.
            matcher = M3U8_URI_PATTERN_USER_IN_URL.matcher(uri);
            if (matcher.find()) {
                String user = matcher.group(1);
                if (user != null) {
                    String pwd = matcher.group(2);
                    if (pwd != null) {
                        Credentials credentials = new Credentials(user, pwd, false);
                        if (hlsListener != null) {
                            Response res = hlsListener.onListRequest(credentials, clientAddress);
                            return addHlsHeaders(res);
                        } else {
                            return getServiceUnavailableResponse();
                        }
                    }
                }
            }

            matcher = LIVE_TS_URI_PATTERN_USER_IN_URL.matcher(uri);
            if (matcher.find()) {
                String user = matcher.group(1);
                if (user != null) {
                    String pwd = matcher.group(2);
                    if (pwd != null) {
                        String id = matcher.group(3);
                        if (id != null) {
                            Credentials credentials = new Credentials(user, pwd, false);
                            long tsId = Long.parseLong(id);
                            if (hlsListener != null) {
                                Response res = hlsListener.onLiveFileRequest(credentials, tsId);
                                return addHlsHeaders(res);
                            } else {
                                return getServiceUnavailableResponse();
                            }
                        }
                    }
                }
            }

            matcher = WAIT_TS_URI_PATTERN_USER_IN_URL.matcher(uri);
            if (matcher.find()) {
                String user = matcher.group(1);
                if (user != null) {
                    String pwd = matcher.group(2);
                    if (pwd != null) {
                        String id = matcher.group(3);
                        if (id != null) {
                            Credentials credentials = new Credentials(user, pwd, false);
                            long tsId = Long.parseLong(id);
                            if (hlsListener != null) {
                                Response res = hlsListener.onWaitFileRequest(credentials, tsId);
                                return addHlsHeaders(res);
                            } else {
                                return getServiceUnavailableResponse();
                            }
                        }
                    }
                }
            }

            // A single segment before the file name is taken as a session id and produces
            // Chromecast credentials.
            matcher = M3U8_URI_PATTERN_SID_IN_URL.matcher(uri);
            if (matcher.find()) {
                String sid = matcher.group(1);
                if (sid != null) {
                    Credentials credentials = new Credentials(sid, false);
                    if (hlsListener != null) {
                        Response res = hlsListener.onListRequest(credentials, clientAddress);
                        return addHlsHeaders(res);
                    } else {
                        return getServiceUnavailableResponse();
                    }
                }
            }

            matcher = LIVE_TS_URI_PATTERN_SID_IN_URL.matcher(uri);
            if (matcher.find()) {
                String sid = matcher.group(1);
                if (sid != null) {
                    String id = matcher.group(2);
                    if (id != null) {
                        Credentials credentials = new Credentials(sid, false);
                        long tsId = Long.parseLong(id);
                        if (hlsListener != null) {
                            Response res = hlsListener.onLiveFileRequest(credentials, tsId);
                            return addHlsHeaders(res);
                        } else {
                            return getServiceUnavailableResponse();
                        }
                    }
                }
            }

            matcher = WAIT_TS_URI_PATTERN_SID_IN_URL.matcher(uri);
            if (matcher.find()) {
                String sid = matcher.group(1);
                if (sid != null) {
                    String id = matcher.group(2);
                    if (id != null) {
                        Credentials credentials = new Credentials(sid, false);
                        long tsId = Long.parseLong(id);
                        if (hlsListener != null) {
                            Response res = hlsListener.onWaitFileRequest(credentials, tsId);
                            return addHlsHeaders(res);
                        } else {
                            return getServiceUnavailableResponse();
                        }
                    }
                }
            }

            // Any URI that matches no route gets a 200 HTML page naming the playlist address. The
            // request method is only logged and never checked, so a non-GET request is routed the
            // same way.
            return newFixedLengthResponse(
                    "<html><body>" +
                            "<h1>Open address http://" + getHostname() + ":" + getListeningPort() + "/hls/live.m3u8 to get the HLS live stream.</h1>" +
                            "</body></html>\n");

        } catch (Throwable e) {
            // Every throwable, including parse failures and handler errors, is logged and answered
            // with a 500.
            Log2.rootTree.e(e, "Error in http serve: %s", e.getMessage());
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", null);
        }
    }

    
    /**
     * Lets the handler be replaced or cleared after the server has started, because serve reads
     * the field on each request.
     */
    public void setHlsListener(HttpRequestHandler hlsListener) {
        this.hlsListener = hlsListener;
    }
}
