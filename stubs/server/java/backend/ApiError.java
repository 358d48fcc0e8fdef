package backend;

/**
 * Backend stand-in: an error answer, sent with status smvcommon.exceptionStatusCode and
 * {"ErrorCode","ErrorMessage"}. The codes are the ones the app's SMVExceptionHelper maps.
 */
public final class ApiError extends RuntimeException {

    public static final int MAINTENANCE = 0;
    public static final int INPUT_INCORRECT = 1001;
    public static final int INPUT_TOO_LONG = 1002;
    public static final int DATA_TYPE_CONVERSION_FAIL = 1010;
    public static final int SIGNATURE_INCORRECT = 2001;
    public static final int AUTHORIZATION_FAIL = 2002;
    public static final int PERMISSION_DENIED = 2003;
    public static final int TOKEN_EXPIRED = 2010;
    public static final int REFRESH_TOKEN_INCORRECT = 2020;
    public static final int SESSION_NOT_FOUND = 2025;
    public static final int PARAMETERS_INCORRECT = 3001;
    public static final int INVALID_REQUEST = 3002;
    public static final int ANCIENT_DATA_REVISION = 3010;
    public static final int SERVER_ERROR = 9001;
    public static final int UNDEFINED = 9999;

    public final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
