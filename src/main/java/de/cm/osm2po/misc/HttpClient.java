/*
 * Sends one HTTP request per call through HttpURLConnection and returns the code, content type,
 * headers and body as an immutable response. Settings, query parameters, form parameters and
 * headers live on the instance, and every later request reuses them until they are cleared.
 * doRequest() builds the URL, writes a payload or the form parameters, and reads the body. It
 * turns any failure into a response instead of throwing.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * Tiny non-singleton HttpClient impl.
 *
 */
public final class HttpClient {

    /**
     * headers is null and httpCode is 500 when the request failed before a response could be read.
     */
    public static class HttpClientResponse {

        public final int httpCode;
        public final String mimeType;
        public final byte[] responseBody;
        public final Map<String, List<String>> headers;


        private HttpClientResponse(int httpCode, String mimeType, Map<String, List<String>> headers, byte[] responseBody) {
            this.httpCode = httpCode;
            this.mimeType = mimeType;
            this.headers = headers;
            this.responseBody = responseBody;
        }

        /**
         * Both values must match exactly, so a content type with parameters appended, such as a
         * charset, does not count as JSON.
         */
        public final boolean isJson() {
            return httpCode == 200 && MIME_JSON.equals(mimeType);
        }

        @Override
        public String toString() {
            // The body is decoded as UTF-8 for display whatever mime type was declared.
            String responseBody = "<NULL>";
            if (this.responseBody != null) {
                responseBody = new String(this.responseBody, Utils.UTF8);
            }
            return "httpCode=" + httpCode + "\n"
                    + "mimeType=" + mimeType + "\n"
                    + "headers=" + headers + "\n"
                    + "responseBody=\n" + responseBody;
        }

    }

    public enum Method {
        GET, POST, PUT, PATCH, DELETE
    }

    private static final String MIME_JSON = "application/json";
    private static final String MIME_FORM = "application/x-www-form-urlencoded";

    public final String baseUrl;
    // GET-Parameters
    private final Map<String, String> queryParams = new HashMap<>();
    /**
     * Form values go into the request body only when the content type is form-urlencoded and no
     * payload is given.
     */
    private final Map<String, String> formParams = new HashMap<>();
    /**
     * Extra request headers; Content-Type is kept out of this map and set from contentType
     * instead.
     */
    private final Map<String, String> headers = new HashMap<>();

    private String contentType = "text/plain";

    /**
     * For HttpURLConnection, zero means no timeout, so by default a request can block without
     * limit.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private boolean followRedirects = true;
    private Log log = Log.stderr();

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public HttpClient setLog(Log log) {
        if (log != null)
            this.log = log;
        return this;
    }

    public HttpClient setReadTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    public HttpClient setConnectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public HttpClient setFollowRedirects(boolean follow) {
        followRedirects = follow;
        return this;
    }

    /**
     * Headers and settings are kept; only parameters are dropped.
     */
    public HttpClient clearParams() {
        queryParams.clear();
        formParams.clear();
        return this;
    }

    public HttpClient clearHeaders() {
        headers.clear();
        return this;
    }

    public HttpClient putQueryParam(String key, Object value) {
        return putParam(key, value, true);
    }

    public HttpClient putFormParam(String key, Object value) {
        return putParam(key, value, false);
    }

    /**
     * Keys and values are URL-encoded as UTF-8 when stored, so paramsToString joins them
     * unchanged. value must be non-null because toString() is called on it, and a repeated key
     * replaces the earlier value.
     */
    public HttpClient putParam(String key, Object value, boolean asQueryParam) {
        Map<String, String> targetMap = (asQueryParam ? queryParams : formParams);
        try {
            targetMap.put(
                    URLEncoder.encode(key, "UTF-8"),
                    URLEncoder.encode(value.toString(), "UTF-8"));
            return this;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

    public HttpClient setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public HttpClient setContentTypeJson() {
        return setContentType(MIME_JSON);
    }

    public HttpClient setContentTypeForm() {
        return setContentType(MIME_FORM);
    }

    /**
     * Several values are joined into one header: ("Accept", "a", "b") stores "a, b".
     */
    public HttpClient putHeader(String key, String... value) {
        if ("Content-Type".equalsIgnoreCase(key))
            throw new IllegalArgumentException("Use setContentType() instead");
        String values = Stream.of(value).collect(Collectors.joining(", "));
        headers.put(key, values);
        return this;
    }

    // Sequence of simple shortcuts ...

    public HttpClientResponse doGetRequest() throws Exception {
        return doGetRequest(null);
    }

    public HttpClientResponse doGetRequest(String endpoint) throws Exception {
        return doRequest(Method.GET, endpoint, null);
    }

    public HttpClientResponse doPostRequest(String endpoint, byte[] payload) throws Exception {
        return doRequest(Method.POST, endpoint, payload);
    }

    public HttpClientResponse doPostRequest(byte[] payload) throws Exception {
        return doPostRequest(null, payload);
    }

    public HttpClientResponse doPostRequest(String endpoint) throws Exception {
        return doPostRequest(endpoint, null);
    }

    public HttpClientResponse doPostRequest() throws Exception {
        return doPostRequest(null, null);
    }

    /**
     * Builds k=v pairs joined by '&'; the order follows HashMap iteration, and an empty map gives
     * "".
     */
    private String paramsToString(Map<String, String> paramMap) {
        StringBuilder sb = new StringBuilder(256);
        boolean isNotFirst = false;
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            if (isNotFirst)
                sb.append("&");
            sb.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue());
            isNotFirst = true;
        }
        return sb.toString();
    }

    public HttpClientResponse doRequest(Method method, String endpoint, byte[] payload) {
        try {
            if (null == endpoint)
                endpoint = "";

            // With baseUrl "B", endpoint "/x" and one param a=1, the URL becomes "B/x?a=1". The
            // endpoint is appended as given, so the caller supplies any slash.
            String queryParams = this.queryParams.isEmpty() ? "" : "?" + paramsToString(this.queryParams);
            URL url = new URL(baseUrl + endpoint + queryParams);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestProperty("Content-Type", contentType); // For POST requests, simple formData would be x-www-form-urlencoded
            // Custom headers are set after Content-Type.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }
            con.setRequestMethod(method.name());
            con.setDoInput(true);
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            con.setInstanceFollowRedirects(followRedirects);
            // getBytes() uses the platform default charset; the parameters are already
            // URL-encoded.
            if (null == payload && MIME_FORM.equalsIgnoreCase(contentType)) {
                payload = paramsToString(formParams).getBytes();
            }
            if (payload != null) {
                con.setDoOutput(true);
                // getOutputStream() connects implicitly, so every request setting must already be
                // applied at this point.
                con.getOutputStream().write(payload);
            }
            con.connect();

            // Starts empty so that a failed read still gives a non-null body.
            byte[] responseBody = new byte[0];
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
                InputStream is = con.getInputStream();
                final byte[] buf = new byte[4096];
                int len = is.read(buf);
                // Reads in 4096-byte chunks until read() returns -1 at end of stream.
                while (len > -1) {
                    baos.write(buf, 0, len);
                    len = is.read(buf);
                }
                is.close();
                responseBody = baos.toByteArray();
            } catch (Exception e) {
                // read failures are only logged, the response is built with an empty body
                log.error(e);
            }

            // The response code is read after the body. getInputStream() throws for error
            // statuses, so the body stays empty while the real code is still reported.
            HttpClientResponse hcr = new HttpClientResponse(
                    con.getResponseCode(),
                    con.getContentType(),
                    con.getHeaderFields(),
                    responseBody
            );
            con.disconnect();
            return hcr;

        } catch (Exception e) {
            // Any failure, such as a malformed URL or a refused connection, becomes a synthetic
            // 500 with null headers and the exception text as body.
            return new HttpClientResponse(500, "text/plain", null, e.toString().getBytes());
        }
    }

}
