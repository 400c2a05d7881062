package de.cm.osm2po.service.errors;

/**
 * An error answered to the client: an ErrorEnum and the arguments of its message text.
 */
public class ServiceException extends Exception {

    private final ErrorEnum error;
    private final Object[] args;

    public ServiceException(ErrorEnum error, Object... args) {
        // The exception message is the enum name. The client text comes from getLocalizedMessage.
        super(error.name());
        this.error = error;
        // Varargs is null only for an explicit null array, which becomes an empty argument list.
        this.args = null == args ? new Object[0] : args;
    }

    /**
     * Wraps any throwable: a ServiceException keeps its error and arguments, others map to the
     * ERR_UNEXPECTED_* errors by their type (or ERR_OUT_OF_MEMORY) with their message as argument.
     */
    public ServiceException(Throwable t) {
        super(t.getMessage(), t);
        if (t instanceof ServiceException) {
            // Wrapping a ServiceException keeps its error and arguments, so the client sees the
            // same answer however often it is wrapped.
            this.error = ((ServiceException) t).error;
            this.args = ((ServiceException) t).args;
        } else {
            this.error = errorOf(t);
            // String.valueOf turns a null message into the text "null".
            this.args = new Object[] { String.valueOf(t.getMessage()) };
        }
    }

    private static ErrorEnum errorOf(Throwable t) {
        // NumberFormatException must be tested before IllegalArgumentException, its superclass, or
        // it would map to the broader error.
        if (t instanceof NumberFormatException) {
            return ErrorEnum.ERR_UNEXPECTED_NUMBER_FORMAT;
        }
        if (t instanceof IllegalArgumentException) {
            return ErrorEnum.ERR_UNEXPECTED_ILLEGAL_ARGUMENT;
        }
        if (t instanceof UnsupportedOperationException) {
            return ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION;
        }
        if (t instanceof IllegalStateException) {
            return ErrorEnum.ERR_UNEXPECTED_ILLEGAL_STATE;
        }
        if (t instanceof OutOfMemoryError) {
            return ErrorEnum.ERR_OUT_OF_MEMORY;
        }
        return ErrorEnum.ERR_UNEXPECTED_EXCEPTION;
    }

    public ErrorEnum getError() {
        return error;
    }

    public int getNumber() {
        return error.getNumber();
    }

    public int getHttpCode() {
        return error.getHttpCode();
    }

    public String getLocalizedMessage(LangEnum lang) {
        return error.getMessage(lang, args);
    }
}
