/*
 * Wraps one HttpURLConnection per execute call, with a header map, an optional cookie store, and
 * redirect and error hooks. The constructor accepts only http(s) URLs and seeds the headers; the
 * setters update the map, and execute copies the map onto a new connection, writes any POST body,
 * then branches on the status class. A 2xx stores cookies and returns. A 3xx goes to the redirect
 * handler, whose default builds a new GET request carrying the headers and cookies and executes it
 * recursively. Other statuses go to the error handler or throw. readString, getContentDisposition
 * and disconnect act on the connection field, so they must follow execute.
 */
package com.zenrenor.support.cookie;

import android.os.Build;

import com.zenrenor.support.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * a simple http client implementation for simple request
 * WARNING: THIS CLASS IS NOT THREAD-SAFE!
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class HttpRequest {

    // Built once at class load from the device's release and model; this class never puts it into
    // the headers itself.
    public static final String USER_AGENT = "Mozilla/5.0 (Linux;U;Android " + Build.VERSION.RELEASE +
            ";zh-cn;" + Build.MODEL + " Build FRG83) AppleWebKit/533.1 (KHTML, like Gecko)Version/4.0 Mobile Safari/533.1";

    // Static, so it is shared by every instance and thread; it counts nested 3xx hops in one
    // chain, and more than redirectLimit (20) of them raises RedirectLoopException.
    private static int redirectCount = 0;

    private static int redirectLimit = 20;

    private HttpURLConnection connection;

    private String charset, referer, userAgent, urlString;
    private URL url;

    private HttpMethod method;

    private CookieManager cookieStore;
    private RedirectHandler redirectHandler;
    private ErrorHandler errorHandler;

    // When true, setReferer also sets Origin, unless an Origin is already present.
    private boolean sendOrigin = true;

    private HashMap<String, String> headers;

    // Used only as the connect timeout; no read timeout is set here.
    private int timeout = 30 * 1000;

    private static Pattern URL_PATTERN;

    public HttpRequest(HttpMethod method, String url, String charset) throws MalformedURLException {
        // Compiled on first construction and reused by DefaultRedirectHandler to tell absolute
        // Location values from relative ones.
        if (URL_PATTERN == null) {
            URL_PATTERN = Pattern.compile("https?://[\\S\\s]+");
        }
        if (!URL_PATTERN.matcher(url).matches()) {
            throw new MalformedURLException("Need http or https as protocol.");
        }

        this.method = method;
        this.urlString = url;
        this.url = new URL(url);
        this.charset = charset;
        this.headers = new HashMap<>();
        headers.put("Charset", charset);

        // errorHandler stays null, so statuses other than 2xx and 3xx throw HttpStatusException by
        // default.
        redirectHandler = new DefaultRedirectHandler();
    }

    public CookieManager getCookieStore() {
        return cookieStore;
    }

    public HttpURLConnection execute(ArrayList<Object> data) throws IOException {
        // A new connection is opened on each call and replaces the field.
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Host", url.getHost());
        // Automatic following is disabled so 3xx responses reach the switch below and the cookies
        // on them can be stored.
        connection.setInstanceFollowRedirects(false);
        if (cookieStore != null) {
            // The Cookie value goes into the header map, so it persists for later calls and is
            // copied by the redirect handler; an empty result leaves any earlier Cookie entry in
            // place.
            String cookie = cookieStore.getCookieHeader(urlString);
            //设置Cookie
            if (cookie.length() > 0)
                headers.put("Cookie", cookie);
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeout);

        // GET and HEAD send no body, and any data passed in is ignored for them.
        switch (method) {
            case GET: {
                connection.setRequestMethod("GET");
                break;
            }
            case POST: {
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Body parts are written in order: a byte[] whole, and an InputStream copied in
                // 1024-byte chunks until -1. Any other type throws IllegalArgumentException after
                // the earlier parts were already written.
                if (data != null) {
                    OutputStream os = connection.getOutputStream();
                    byte[] buffer = null;
                    for (Object each : data) {
                        int len;
                        if (each instanceof byte[]) {
                            os.write((byte[])each);
                        } else if (each instanceof InputStream) {
                            if (buffer == null)
                                buffer = new byte[1024];
                            InputStream is = (InputStream)each;
                            while ((len = is.read(buffer)) > -1) {
                                os.write(buffer, 0, len);
                            }
                        } else {
                            throw new IllegalArgumentException(String.format(Locale.getDefault(), "%s is not an instance of byte[] or InputStream", each.getClass().getName()));
                        }
                    }
                }
                break;
            }
            case HEAD: {
                connection.setRequestMethod("HEAD");
                break;
            }
        }

        // Integer division buckets the status, so 206 (a range reply) maps to 2, 302 to 3, and 404
        // to the default branch.
        int status = connection.getResponseCode();
        switch (status / 100) {
            case 2: {
                redirectCount = 0;
                if (cookieStore != null) {
                    cookieStore.storeCookies(connection.getHeaderFields(), url.getHost());
                }
                return connection;
            }
            case 3: {
                if (redirectHandler != null) {
                    redirectCount++;
                    if (redirectCount <= redirectLimit) {
                        try {
                            // The returned connection replaces the field, so readBody and
                            // getContentDisposition see the final response; the finally resets the
                            // shared counter once the chain unwinds.
                            return connection = redirectHandler.handle(this, connection, connection.getResponseCode(), connection.getResponseMessage());
                        } finally {
                            redirectCount = 0;
                        }
                    } else {
                        throw new RedirectLoopException();
                    }
                } else {
                    throw new HttpStatusException(connection.getResponseCode(), connection.getResponseMessage());
                }
            }
            default: {
                redirectCount = 0;
                if (errorHandler != null) {
                    // Also reached for 1xx statuses, not only 4xx and 5xx.
                    return errorHandler.handle(this, connection, connection.getResponseCode(), connection.getResponseMessage());
                } else {
                    throw new HttpStatusException(connection.getResponseCode(), connection.getResponseMessage());
                }
            }
        }
    }

    /**
     * setCookieStore
     * @param cs CookieManager
     */
    public void setCookieStore(CookieManager cs) {
        this.cookieStore = cs;
    }

    /**
     * setUserAgent
     * @param ua User-Agent
     */
    public void setUserAgent(String ua) {
        this.userAgent = ua;
        headers.put("User-Agent", ua);
    }

    /**
     * add a headers
     */
    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    /**
     * charset of request/response
     */
    public String getCharset() {
        return charset;
    }

    public void setReferer(String referer) {
        this.referer = referer;
        this.headers.put("Referer", referer);
        // Origin takes the full referer string, and only from the first call; later referers leave
        // it unchanged.
        if (this.sendOrigin && !this.headers.containsKey("Origin"))
            this.headers.put("Origin", referer);
    }

    public String getUrl() {
        return urlString;
    }

    /**
     * 使用特定编码读取并返回响应体
     * @return 响应体
     * @throws IOException 异常
     */
    public String readString(String charset) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = connection.getInputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer)) > -1) {
            output.write(buffer, 0, len);
        }
        // An unknown charset name makes toString throw UnsupportedEncodingException, which is an
        // IOException.
        String result = output.toString(charset);
        output.close();
        return result;
    }

    /**
     * get the headers to be sent
     * @return headers to be sent
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getContentDisposition() {
        // Returns the whole header value unparsed, or null when the header is absent.
        if (connection.getHeaderFields().containsKey("Content-Disposition")) {
            return connection.getHeaderField("Content-Disposition");
        } else {
            return null;
        }
    }

    /**
     * only used when want to read the data of response.
     * be ensured to call before disconnect
     * @return string of response with charset specified in constructor
     */
    public String readBody() throws IOException {
        return readString(charset);
    }

    public void disconnect() {
        connection.disconnect();
    }

    public enum HttpMethod {
        GET,
        POST,
        HEAD
    }

    public interface RedirectHandler {

        /**
         * called when redirect
         * @return new connection
         */
        HttpURLConnection handle(HttpRequest request, HttpURLConnection connection, int status, String message) throws IOException;

    }

    public interface ErrorHandler {

        /**
         * called when error(4xx,5xx)
         * @return new connection
         */
        HttpURLConnection handle(HttpRequest request, HttpURLConnection connection, int status, String message);

    }

    public class HttpStatusException extends RuntimeException {

        public HttpStatusException(int status, String message) {
            super(String.format(Locale.getDefault(), "Unhandled %d %s", status, message));
        }

    }

    public class RedirectLoopException extends RuntimeException {

        public RedirectLoopException() {
            super("redirectCount > redirectCountLimit, probably we are in a redirect loop.");
        }

    }

    private class DefaultRedirectHandler implements RedirectHandler {

        @Override
        public HttpURLConnection handle(HttpRequest request, HttpURLConnection connection, int status, String message) throws IOException {
            // Without a Location header, the 3xx connection itself is returned and becomes
            // execute's result.
            String url = connection.getHeaderField("Location");
            if (url == null) return connection;
            if (!URL_PATTERN.matcher(url).matches()) {
                //不是绝对路径
                String origin = request.url.getPath();
                int index  = url.indexOf('?');
                String real_path;
                if (index >= 0) {
                    real_path = PathUtils.resolve(origin, url.substring(0, index)) + url.substring(index);
                } else {
                    real_path = PathUtils.resolve(origin, url);
                }
                // Protocol and authority (host and port) come from the current URL.
                url = request.url.getProtocol() + "://" + request.url.getAuthority() + real_path;
            }
            // The follow-up is always a GET, whatever method the original used.
            HttpRequest newRequest = new HttpRequest(HttpMethod.GET, url, request.getCharset());
            if (request.getCookieStore() != null) {
                // Cookies set by the 3xx response are stored under the old host before following.
                request.getCookieStore().storeCookies(connection.getHeaderFields(), request.url.getHost());
                newRequest.setCookieStore(request.getCookieStore());
            }
            // All mapped headers carry over, including Range, Charset and the old Cookie;
            // newRequest.execute replaces Cookie from the store when it has one.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                newRequest.addHeader(header.getKey(), header.getValue());
            }
            // The URL being left becomes the Referer; Origin was already copied, so it is not
            // replaced.
            newRequest.setReferer(request.getUrl());
            connection.disconnect();
            return newRequest.execute(null);
        }

    }
}
