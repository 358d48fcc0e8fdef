/*
 * Carries a numeric detail code, an optional exception and optional extra values that add context
 * to a service state. The codes are int constants grouped in blocks by phase: the 1000s for idle,
 * the 1100s for beginning, 2000 through 9000 for later phases, and 90000 and up for interruptions.
 * Its three constructors each set all three fields once, because they are final.
 */
package hk.renronor.smv.androiddriver.bg.objects;

public class CoreServiceStateDetail {

    public final int detailCode;
    public final Exception exception;
    /**
     * Holds the varargs array as it is passed in. The first two constructors leave it null, but
     * the third gives an empty array when no extras are passed, so readers must check for both.
     */
    public final Object[] extras;

    //region Detail Codes

    public static final int NOTHING = 0;

    public static final int IDLE_CREATED = 1000;

    public static final int BEGINNING_FETCH_CONFIG = 1100;
    public static final int BEGINNING_FETCH_TIME = 1101;

    public static final int BASICDATAPROCESSING_STARTED = 2000;
    public static final int BASICDATAPROCESSING_UPDATING = 2001;

    public static final int AUTHENTICATEREQUIRED_NORMAL = 3000;
    public static final int ACCOUNTREQUIRED_TOKEN_FAILED = 3001;
    public static final int ACCOUNTREQUIRED_SESSION_INVALID = 3002;
    public static final int ACCOUNTREQUIRED_SESSION_FAILURE = 3003;

    public static final int AUTHENTICATERESULT_SUCCESS = 3100;
    public static final int AUTHENTICATERESULT_INCORRECT = 3101;
    public static final int AUTHENTICATERESULT_FAILED = 3102;

    public static final int FULLDATAPROCESSING_STARTED = 4000;
    public static final int FULLDATAPROCESSING_UPDATING = 4001;

    public static final int SESSIONPROCESSING_CREATE_MOBILEDEVICE = 5000;
    public static final int SESSIONPROCESSING_FETCH_VEHICLE = 5001;
    public static final int SESSIONPROCESSING_CREATE_SESSION = 5002;
    public static final int SESSIONPROCESSING_TESTING = 5003;

    public static final int CLIENTFULLDATAPROCESSING_STARTED = 6000;
    public static final int CLIENTFULLDATAPROCESSING_UPDATING = 6001;

    public static final int RUNNING_JUST_READY = 9000;

    public static final int INTERRUPTED_GOOGLE_PLAY_SERVICES_FAIL = 90000;
    public static final int INTERRUPTED_GOOGLE_API_CLIENT_FAIL = 90001;
    public static final int INTERRUPTED_CONFIG_FETCH_FAIL = 90020;
    public static final int INTERRUPTED_CONFIG_APP_UPDATE_REQUIRED = 90021;
    public static final int INTERRUPTED_CONFIG_APP_UPDATE_RECOMMENDED = 90022;
    public static final int INTERRUPTED_SMV_FETCH_TIME_FAIL = 90031;
    public static final int INTERRUPTED_SMV_BASIC_DATA_PROCESSING_FAIL = 90032;
    public static final int INTERRUPTED_SMV_FULL_DATA_PROCESSING_FAIL = 90033;
    public static final int INTERRUPTED_SMV_FETCH_MOBILEDEVICE_FAIL = 90034;
    public static final int INTERRUPTED_SMV_FETCH_VEHICLE_FAIL = 90035;
    public static final int INTERRUPTED_SMV_NO_VEHICLE = 90036;
    public static final int INTERRUPTED_SMV_CREATE_SESSION_FAIL = 90037;
    public static final int INTERRUPTED_SMV_POSTPROCESS_FAIL = 90038;
    public static final int INTERRUPTED_SMV_CLIENT_FULL_DATA_PROCESSING_FAIL = 90039;
    public static final int INTERRUPTED_SMV_CLIENT_DATA_PROCESSING_FAIL = 90040;
    /**
     * Its value, 90030, is below 90031 even though it is declared after 90040, so anything that
     * sorts or ranks codes by value sees it first.
     */
    public static final int INTERRUPTED_SMV_UNDER_MAINTENANCE = 90030;

    /**
     * Permission denial has its own 91000 block, separate from the 900xx interruption codes.
     */
    public static final int INTERRUPTED_PERMISSION_DENIED = 91000;


    //endregion

    public CoreServiceStateDetail(int detailCode) {
        this.detailCode = detailCode;
        this.exception = null;
        this.extras = null;
    }

    public CoreServiceStateDetail(int detailCode, Exception exception) {
        this.detailCode = detailCode;
        this.exception = exception;
        this.extras = null;
    }

    /**
     * A call with only a code and an exception binds to the two-argument constructor, because Java
     * prefers the non-varargs overload, so extras stays null in that case.
     */
    public CoreServiceStateDetail(int detailCode, Exception exception, Object... extras) {
        this.detailCode = detailCode;
        this.exception = exception;
        this.extras = extras;
    }

}
