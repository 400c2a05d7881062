package de.cm.osm2po.service;

public class ServiceResponse {

    /**
     * These factories repeat the MIME strings of ServiceHandler literally, so a change to one must
     * be copied to the other.
     */
    public static ServiceResponse okJson(byte[] responseBody) {
        return new ServiceResponse(200, "application/json; charset=utf-8", responseBody);
    }

    public static ServiceResponse okText(byte[] responseBody) {
        return new ServiceResponse(200, "text/plain; charset=utf-8", responseBody);
    }

    public static ServiceResponse okHtml(byte[] responseBody) {
        return new ServiceResponse(200, "text/html; charset=utf-8", responseBody);
    }

    public final int httpCode;
    public final String mimeType;
    public final byte[] responseBody;

    /**
     * The body array is stored as passed, not copied.
     */
    public ServiceResponse(int httpCode, String mimeType, byte[] responseBody) {
        this.httpCode = httpCode;
        this.mimeType = mimeType;
        this.responseBody = responseBody;
    }
}
