/*
 * Pairs each service error with an application number and an HTTP status. It also looks up a
 * localized message text for that error in a properties resource, which is loaded once when the
 * enum class initializes. A lookup tries the language-specific key, then the plain key, then an
 * empty text, and fills placeholders with MessageFormat.
 */
package de.cm.osm2po.service.errors;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public enum ErrorEnum {

    // Application success
    OK(0, 200),

    // Application error
    ERR_ROUTE_NOT_FOUND(1, 404),
    ERR_TSP_NOT_FOUND(2, 404),
    ERR_TOO_FEW_POINTS(3, 400),
    ERR_ROUTER_NOT_FOUND(10, 400),

    //// Source and destinations
    ERR_PARAMETER_INVALID(100, 400),
    ERR_SOURCE_TARGET_EQUAL(110, 400),
    ERR_NO_DATA_FOUND(200, 404),
    ERR_SOURCE_INVALID(111, 400),
    ERR_TARGET_INVALID(112, 400),
    ERR_SOURCE_NOT_FOUND(121, 404),
    ERR_TARGET_NOT_FOUND(122, 404),

    //// Service error
    ERR_CLOSEST_VERTEX_NOT_FOUND(301, 404),
    ERR_CLOSEST_OVERLAYNODE_NOT_FOUND(302, 404),
    ERR_TOO_MANY_HEAVY_REQUESTS(401, 509),
    ERR_OUT_OF_MEMORY(402, 507),
    ERR_RATELIMIT_EXCEEDED(403, 429),

    //// Security
    ERR_HTTP_METHOD_NOT_ALLLOWED(404, 405),
    ERR_HTTP_METHOD_POST_BADDATA(408, 400),
    ERR_UNAUTHORIZED(405, 401),
    ERR_ACCOUNT_EXPIRED(406, 423),
    ERR_DOWN_MAINTENANCE(407, 503),

    //// 900+ System error
    ERR_UNEXPECTED_EXCEPTION(900, 500),
    ERR_UNEXPECTED_ILLEGAL_ARGUMENT(901, 400),
    ERR_UNEXPECTED_NUMBER_FORMAT(902, 400),
    ERR_UNEXPECTED_UNSUPPORTED_OPERATION(903, 501),
    ERR_UNEXPECTED_ILLEGAL_STATE(904, 500);

    /**
     * Shared by all constants and filled once by the static block below.
     */
    private static Properties messages;

    // Load localized error messages from properties file
    static {
        try {
            messages = new Properties();
            // Looked up relative to ServiceException's package. If the resource is absent,
            // messages stays empty and every lookup falls back to an empty text.
            final InputStream is = ServiceException.class.getResourceAsStream("errors.i18n");
            if (is != null) {
                messages.load(is);
                is.close();
            }
        } catch (Exception e) {
            // Any load failure is rethrown unchecked, so initializing the enum fails and no
            // constant can be used.
            throw new RuntimeException(e);
        }
    }

    private static String getLocalizedMessage(LangEnum lang, int errNo, Object... args) {

        final String key = "ERR." + errNo;
        String m;

        // A null language, as passed by toString, selects LangEnum.Default.
        if (null == lang)
            lang = LangEnum.Default;

        // Example: number 111 with a language code xx first tries key ERR.111.xx, then ERR.111.
        m = messages.getProperty(key + "." + lang.getLang());
        if (null == m)
            m = messages.getProperty(key);
        if (null == m)
            m = "";

        // args is varargs, so a call without arguments passes an empty array and still goes
        // through MessageFormat. Single quotes in message texts are therefore treated as quoting
        // and must be doubled.
        if (args != null) {
            m = MessageFormat.format(m, args);
        }

        return m;
    }

    private int number;
    private int httpCode;

    ErrorEnum(int number, int httpCode) {
        this.number = number;
        this.httpCode = httpCode;
    }

    public int getNumber() {
        return this.number;
    }

    public int getHttpCode() {
        return this.httpCode;
    }

    public String getMessage(LangEnum lang, Object... args) {
        return getLocalizedMessage(lang, number, args);
    }

    /**
     * Creates string from error number and default message.
     *
     * @return The string representation.
     */
    @Override
    public String toString() {
        // Example: ERR_SOURCE_INVALID yields "111: " followed by its default-language text.
        return getNumber() + ": " + getMessage(null);
    }
}
