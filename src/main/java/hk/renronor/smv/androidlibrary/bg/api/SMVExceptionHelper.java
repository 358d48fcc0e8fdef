package hk.renronor.smv.androidlibrary.bg.api;

import android.util.SparseArray;

import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.AncientDataRevisionException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.AuthorizationFailException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.DataTypeConversionFailException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.ExpiredTokenException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.IncorrectRefreshTokenException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.InputIncorrectException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.InputTooLongException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.InvalidRequestException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.ParametersIncorrectException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.PermissionDeniedException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.ServerException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.SessionNotFoundException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.SignatureIncorrectException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.UndefinedException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.BaseRemoteException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.MaintenanceException;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.APIErrorDTO;
import hk.renronor.smv.androidlibrary.main.BaseApplication;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.lang.reflect.Constructor;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;

/**
 * A helper class to handle the SMV common API exceptions.
 * <p/>
 * Error codes:
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.MaintenanceException (0)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.InputIncorrectException (1001)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.InputTooLongException (1002)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.DataTypeConversionFailException (1010)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.SignatureIncorrectException (2001)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.AuthorizationFailException (2002)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.PermissionDeniedException (2003)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.ExpiredTokenException (2010)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.IncorrectRefreshTokenException (2020)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.SessionNotFoundException (2025)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.ParametersIncorrectException (3001)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.InvalidRequestException (3002)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.AncientDataRevisionException (3010)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.ServerException (9001)
 * -- hk.renronor.smv.androidlibrary.bg.exceptions.remote.UndefinedException (9999)
 * <p/>
 * Examples:
 * <p/>
 * SMVExceptionHelper.read(responseNetworkEntity)
 * .refreshExpiredToken(tokenCallback)
 * .handleAuthorizationFail(new Runnable() { @Override void run() {...do something here...} })
 * .handleSessionNotFound(new Runnable() { @Override void run() {...do something here...} })
 * .handleSpecific(new Runnable() { @Override void run() {...do something here...} },
 * AncientDataRevisionException.class,
 * UndefinedException.class)
 * .handleOthers(new Callback() {
 *
 * @Override public void run(Exception exception) {
 * ...here you should handle the exception finally...
 * }
 * });
 * <p/>
 * Note:
 * handleOthers() only delivers the exception if none of the previous handlers matched it.
 */

public class SMVExceptionHelper {

    /**
     * Set by any matching handler; handleOthers delivers an exception only while this is still
     * false.
     */
    private boolean mHandled;

    /**
     * A map for mapping API error codes into exceptions.
     */
    private static final SparseArray<Class<? extends BaseRemoteException>> EXCEPTION_MAPPING = new SparseArray<Class<? extends BaseRemoteException>>() {{
        // Codes missing from this table map to null and end in the generic BaseRemoteException in
        // handleOthers.
        put(0 /* MAINTENANCE */, MaintenanceException.class);
        put(1001 /* INPUT incorrect */, InputIncorrectException.class);
        put(1002 /* INPUT too long */, InputTooLongException.class);
        put(1010 /* Data type conversion failed */, DataTypeConversionFailException.class);
        put(2001 /* Signature incorrect */, SignatureIncorrectException.class);
        put(2002 /* Authorization fail */, AuthorizationFailException.class);
        put(2003 /* Permission denied */, PermissionDeniedException.class);
        put(2010 /* Token expired */, ExpiredTokenException.class);
        put(2020 /* Refresh Token is incorrect */, IncorrectRefreshTokenException.class);
        put(2025 /* Session not found */, SessionNotFoundException.class);
        put(3001 /* One or more associate parameters is incorrect */,
                ParametersIncorrectException.class);
        put(3002 /* Invalid request */, InvalidRequestException.class);
        put(3010 /* Data revision is ancient */, AncientDataRevisionException.class);
        put(9001 /* Server error */, ServerException.class);
        put(9999 /* Undefined error */, UndefinedException.class);
    }};

    /**
     * Whether the response was parsed as a common API error.
     */
    private boolean mAPIError = false;
    private APIErrorDTO mAPIErrorDTO;

    private String mResponseString;
    private int mStatusCode;

    public static SMVExceptionHelper read(ResponseNetworkEntity re) {
        return new SMVExceptionHelper(re);
    }

    /**
     * Reads the status code and body of an erroneous response.
     */
    private SMVExceptionHelper(ResponseNetworkEntity re) {
        // By default, if any exception is thrown and NOT handled,
        // the variable mHandled will be false, so handleOthers() will deliver it.
        mHandled = false;
        mAPIErrorDTO = null;

        // 530 is used when the server config cannot be read; only responses with this status are
        // parsed as API errors.
        Integer commonExceptionStatus = 530;
        try {
            commonExceptionStatus = ServerConfiguration.getServerConfigDTO().common
                    .exceptionStatusCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mStatusCode = re.getHttpStatusCode();
        mResponseString = re.getString();
        // Other statuses, or an empty body, leave mAPIError false, so handleOthers reports an
        // HttpException carrying the status code.
        if (commonExceptionStatus.equals(mStatusCode) && StringUtils.isNotEmpty(mResponseString)) {
            parse();
        }
    }

    /**
     * Parse the content as our standard error object APIErrorDTO.
     */
    private void parse() {
        try {
            // The body counts as an API error only when it is JSON with an ErrorCode field;
            // otherwise, or on a parse failure, it is treated as a plain HTTP error.
            if (DefaultObjectMapper.get().readTree(mResponseString).has("ErrorCode")) {
                mAPIErrorDTO = DefaultObjectMapper.get()
                        .readValue(mResponseString, APIErrorDTO.class);
                mAPIError = mAPIErrorDTO != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Map the remote error code with local exception.
     * Or NULL, if the error code is not defined in this helper yet.
     */
    private Class<? extends BaseRemoteException> mapException() {
        if (mAPIError) {
            return EXCEPTION_MAPPING.get(mAPIErrorDTO.errorCode);
        }
        return null;
    }

    /**
     * Handle with the ExpiredTokenException and refresh token for the original caller.
     */
    public SMVExceptionHelper refreshExpiredToken() {
        return refreshExpiredToken(null);
    }

    /**
     * Handle with the ExpiredTokenException and refresh token for the original caller.
     */
    public SMVExceptionHelper refreshExpiredToken(final TokenCenter.TokenCallback callback) {
        // Marks the response handled and refreshes on the main thread; the callback is passed to
        // getTokensPriority and may be null.
        if (mAPIError && mapException() == ExpiredTokenException.class) {
            mHandled = true;

            // refresh tokens at the first priority
            BaseApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // re-init the token; once a failed refresh has dropped the tokens, the
                    // callback is cancelled instead
                    if (TokenCenter.hasToken()) TokenCenter.doRefreshToken();
                    TokenCenter.getTokensPriority(callback);
                }
            });
        }
        return this;
    }

    /**
     * Handle with the given Runnable, if the thrown exception is an AuthorizationFailException.
     */
    public SMVExceptionHelper handleAuthorizationFail(final Runnable runnable) {
        if (mAPIError && mapException() == AuthorizationFailException.class) {
            mHandled = true;
            BaseApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
        return this;
    }

    /**
     * Handle with the given Runnable, if the thrown exception is a SessionNotFoundException.
     */
    public SMVExceptionHelper handleSessionNotFound(final Runnable runnable) {
        if (mAPIError && mapException() == SessionNotFoundException.class) {
            mHandled = true;
            BaseApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
        return this;
    }

    /**
     * Handle with the given Runnable, if the thrown exception is one of the given exceptions.
     */
    public SMVExceptionHelper handleSpecific(final Runnable runnable,
                                             Class<? extends BaseRemoteException>... exceptions) {
        if (mAPIError) {
            Class<? extends BaseRemoteException> exceptionClass = mapException();
            // Stops at the first match, so the runnable runs at most once even when a class is
            // listed twice.
            for (Class<? extends BaseRemoteException> clazz : exceptions) {
                if (exceptionClass == clazz) {
                    mHandled = true;
                    BaseApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            runnable.run();
                        }
                    });
                    break;
                }
            }
        }

        return this;
    }

    /**
     * Handle with the given callback, if no exceptions are handled.
     */
    public void handleOthers(final Callback callback) {
        // Must be called after the specific handlers, since it only checks mHandled as it stands
        // at the time of the call.
        if (!mHandled) {
            Exception exception;
            if (mAPIError) {
                try {
                    Class<? extends BaseRemoteException> exceptionClass = mapException();
                    if (exceptionClass == null) {
                        // An unmapped code goes to the catch below and becomes a generic exception
                        // that still carries the raw code and message.
                        throw new NullPointerException("Unmapped remote exception");
                    }
                    Constructor<? extends BaseRemoteException> constructor =
                            exceptionClass.getDeclaredConstructor(String.class);
                    exception = constructor.newInstance(mAPIErrorDTO.errorMessage);
                } catch (Exception e) {
                    exception = new BaseRemoteException(String.format(
                            Locale.getDefault(),
                            "Unknown remote exception [%d, %s]",
                            mAPIErrorDTO.errorCode,
                            mAPIErrorDTO.errorMessage));
                }
            } else {
                exception = new HttpException(String.valueOf(mStatusCode));
            }
            final Exception finalException = exception;

            // run the final exception on ui-thread
            BaseApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.run(finalException);
                }
            });
        }
    }

    /**
     * Callback interface for final exception handling.
     */
    public interface Callback {
        void run(Exception exception);
    }
}
