/*
 * Checks ServiceException. Wrapping a plain throwable picks an ErrorEnum and an HTTP code from the
 * throwable's type, and the wrapped message ends up in the localized text. Every ErrorEnum value
 * must give a non-empty text in every LangEnum and carry a number no other value uses.
 */
package de.cm.osm2po.service.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class ServiceExceptionTest {

    @Test
    public void otherThrowablesMapByType() {
        assertMapped(ErrorEnum.ERR_UNEXPECTED_NUMBER_FORMAT, 400, new NumberFormatException("x"));
        assertMapped(ErrorEnum.ERR_UNEXPECTED_ILLEGAL_ARGUMENT, 400, new IllegalArgumentException("x"));
        assertMapped(ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION, 501, new UnsupportedOperationException("x"));
        assertMapped(ErrorEnum.ERR_UNEXPECTED_ILLEGAL_STATE, 500, new IllegalStateException("x"));
        assertMapped(ErrorEnum.ERR_OUT_OF_MEMORY, 507, new OutOfMemoryError("x"));
        // A type with no mapping of its own, here NullPointerException, falls back to the general
        // unexpected error with code 500.
        assertMapped(ErrorEnum.ERR_UNEXPECTED_EXCEPTION, 500, new NullPointerException("x"));
        // With a null language the text is expected as the error's own wording followed by the
        // wrapped exception's message.
        assertEquals("Illegal argument: bad", new ServiceException(new IllegalArgumentException("bad")).getLocalizedMessage(null));
    }

    private static void assertMapped(ErrorEnum expected, int httpCode, Throwable t) {
        ServiceException e = new ServiceException(t);
        assertEquals(expected, e.getError());
        assertEquals(httpCode, e.getHttpCode());
    }

    @Test
    public void everyErrorHasAText() {
        for (ErrorEnum err : ErrorEnum.values()) {
            for (LangEnum lang : LangEnum.values()) {
                // Two arguments are passed so texts with placeholders can be filled; the only
                // requirement is a non-empty result.
                assertEquals(err + " " + lang, true, err.getMessage(lang, "a", "b").length() > 0);
            }
        }
    }

    @Test
    public void everyErrorHasItsOwnNumber() {
        Set<Integer> numbers = new HashSet<Integer>();
        for (ErrorEnum err : ErrorEnum.values()) {
            // Set.add returns false on a repeat, so the first duplicate number fails, naming the
            // value that clashes.
            assertTrue(err.toString(), numbers.add(err.getNumber()));
        }
    }
}
