/*
 * Holds a handler's reply as an HTTP status, a MIME type and the body bytes. The three factories
 * fix the status at 200 and take the text, JSON or HTML type from ServiceHandler's constants.
 */
package de.cm.osm2po.service;

public class ServiceResponse {

    public static ServiceResponse okJson(byte[] responseBody) {
        return new ServiceResponse(ServiceHandler.HTTP_200, ServiceHandler.MIME_JSON, responseBody);
    }

    public static ServiceResponse okText(byte[] responseBody) {
        return new ServiceResponse(ServiceHandler.HTTP_200, ServiceHandler.MIME_TEXT, responseBody);
    }

    public static ServiceResponse okHtml(byte[] responseBody) {
        return new ServiceResponse(ServiceHandler.HTTP_200, ServiceHandler.MIME_HTML, responseBody);
    }

    public final int httpCode;
    public final String mimeType;
    public final byte[] responseBody;

    /**
     * The body array is stored as given, not copied, so later changes by the caller show through
     * in the response.
     */
    public ServiceResponse(int httpCode, String mimeType, byte[] responseBody) {
        this.httpCode = httpCode;
        this.mimeType = mimeType;
        this.responseBody = responseBody;
    }
}
