/*
 * Manages a driver's and a guest's server sessions through four request callers and four parsers
 * built on one shared Bundle. A caller's success only starts its paired parser, and the parser's
 * result updates SessionCenter, saves it to storage and reports to the registered Callback on the
 * main thread. prepareSession must run before createDriverSession or createClientSession, which
 * otherwise throw. A Clock delegate refreshes the driver session on a schedule with the last known
 * location. Refresh failures are counted and reported only after more than ten, or at once when no
 * driver session exists, while each success resets the count and posts a sticky event carrying the
 * server time.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.content.Context;
import android.os.Bundle;

import hk.renronor.smv.androiddriver.bg.objects.events.SessionMaintenanceEvent;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.DeleteDriverSessionCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientSessionCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostDriverSessionCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverSessionCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.DeleteDriverSessionParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientSessionParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostDriverSessionParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverSessionParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionCenter;
import hk.renronor.smv.androidlibrary.bg.clock.Clock;
import hk.renronor.smv.androidlibrary.bg.clock.ClockDelegate;
import hk.renronor.smv.androidlibrary.bg.models.location.base.ILastKnownLocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientSessionDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostDriverSessionDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * The SessionModel to maintain the session of user.
 * This object manage the creation, deletion, saving and restoring of session,
 * include its interaction with View and Controller.
 */
public class SessionModel {

    private final String LogName = this.getClass().getSimpleName();

    /**
     * Hepler Object
     */

    private Context mContext;
    /**
     * Shared by every caller and parser built in setupApi; testDriverSession builds its own
     * Bundle, caller and parser, so its request uses none of these members.
     */
    private Bundle mBundle = new Bundle();

    /**
     *  Mode Data
     */

    private Integer mDriverId = null;
    /**
     * Together with mDriverId, null until prepareSession runs, and both create methods throw
     * IllegalStateException while either is null. mVehicleId and mVehicleType are recorded by
     * createDriverSession and copied into the driver Session only once the post succeeds.
     */
    private Long mMobileDeviceId = null;
    private Integer mVehicleId = null;
    private String mVehicleType = null;

    /**
     *  Maintenance
     */

    private ClockDelegate mMaintainDelegate = null;
    /**
     * The count must exceed this before the view hears of it: failures one to ten are only logged,
     * the eleventh calls maintainError and restarts the count at zero.
     */
    private static final int MAX_MAINTAIN_ERROR_COUNT = 10;
    private int mMaintainErrorCount = 0;
    /**
     * Asked on every maintenance tick; when it returns null, the refresh is sent without
     * coordinates.
     */
    private ILastKnownLocationProvider mILastKnownLocationProvider;

    /**
     * Api Callers
     */

    private PostDriverSessionCaller mPostDriverSessionCaller;
    private PutDriverSessionCaller mPutDriverSessionCaller;
    private DeleteDriverSessionCaller mDeleteDriverSessionCaller;
    private PostClientSessionCaller mPostClientSessionCaller;

    private PostDriverSessionParser mPostDriverSessionParser;
    private PutDriverSessionParser mPutDriverSessionParser;
    private DeleteDriverSessionParser mDeleteDriverSessionParser;
    private PostClientSessionParser mPostClientSessionParser;

    /* Caller & View Callback */

    public interface TestCallback {
        void success();
        void failed(Exception ex);
    }

    /**
     * Every method runs on the main thread through UIApplication.runOnMainThread; maintainError is
     * raised only under the counting rule in maintainDriverFailureCallback.
     */
    public interface Callback {
        void createDriverSuccess();
        void createDriverFailure(Exception ex);
        void createClientSuccess();
        void createClientFailure(Exception ex);
        void deleteDriverSuccess();
        void deleteDriverFailure(Exception ex);
        void maintainError(Exception ex);
    }

    private Callback mCallback;
    /**
     * May be left null, in which case results are only logged; each report method reads it at the
     * moment it is called.
     */
    public void setCallback(Callback callback) {mCallback = callback;}

    /* Public Helper Methods */

    public static boolean hasDriverSession() {
        // Reads SessionCenter directly, so the answer reflects sessions restored from storage as
        // well as ones created in this run.
        return SessionCenter.getSession(UserRole.Driver) != null;
    }

    public static boolean hasGuestSession() {
        return SessionCenter.getSession(UserRole.Guest) != null;
    }

    /* Public Methods */

    public SessionModel(Context context, ILastKnownLocationProvider locationProvider) {
        // setupApi wires callers and parsers first; restorePersistent then reloads what
        // savePersistent stored, so a driver session from earlier can be refreshed, tested or
        // deleted without creating a new one.
        mContext = context;
        mILastKnownLocationProvider = locationProvider;
        setupApi();
        SessionCenter.restorePersistent(mContext);
    }

    /**
     * Sends a one-off refresh of the current driver session and reports only to testCallback,
     * which may be null; it never touches the maintenance error count or the shared Callback. It
     * throws at once when no driver session is stored.
     */
    public void testDriverSession(final TestCallback testCallback) throws IllegalStateException {
        final Session session = SessionCenter.getSession(UserRole.Driver);
        if (session == null) {
            throw new IllegalStateException("No driver session found");
        } else {
            final Bundle bundle = new Bundle();
            final PutDriverSessionParser putDriverSessionParser = new PutDriverSessionParser(bundle);
            final PutDriverSessionCaller putDriverSessionCaller = new PutDriverSessionCaller(bundle);
            putDriverSessionParser.setCallback(new PutDriverSessionParser.Callback() {
                @Override
                public void onSuccess() {
                    if (testCallback != null) testCallback.success();
                }

                @Override
                public void onFailure(Exception ex) {
                    if (testCallback != null ) testCallback.failed(ex);
                }
            });
            putDriverSessionCaller.setCallerCallback(new RequestCaller.CallerCallback() {
                @Override
                public void onSuccess(RequestCaller caller) {
                    // A successful request is not yet success: the parser decides, and its
                    // onFailure can still call testCallback.failed.
                    putDriverSessionParser.parseLast();
                }

                @Override
                public void onFailure(RequestCaller caller, Exception ex) {
                    if (testCallback != null) testCallback.failed(ex);
                }
            });
            putDriverSessionCaller.fetch(true, session.sessionId);
        }
    }


    /**
     * Only stores the ids; calling it again overwrites them and affects sessions created
     * afterwards.
     */
    public void prepareSession(int driverId, long mobileDeviceId) {
        mDriverId = driverId;
        mMobileDeviceId = mobileDeviceId;
    }

    /**
     * The driver id is checked but not sent: the request carries the vehicle id and mobile device
     * id, and the vehicle values are kept for driverSessionCreated. Results arrive later through
     * createDriverSuccess or createDriverFailure.
     */
    public void createDriverSession(int vehicleId, String vehicleType) throws IllegalStateException {
        if (mDriverId != null && mMobileDeviceId != null) {
            mVehicleId = vehicleId;
            mVehicleType = vehicleType;
            mPostDriverSessionCaller.fetch(vehicleId, mMobileDeviceId);
        } else
            throw new IllegalStateException("Must call prepare session before create");
    }

    /**
     * Only the mobile device id is sent, but mDriverId is still required because
     * clientSessionCreated stores it as the guest session's representId.
     */
    public void createClientSession() throws IllegalStateException {
        if (mDriverId != null && mMobileDeviceId != null) {
            mPostClientSessionCaller.fetch(mMobileDeviceId);
        } else
            throw new IllegalStateException("Must call prepare session before create");
    }

    /**
     * Throws when no driver session is stored; otherwise the outcome arrives through
     * deleteDriverSuccess or deleteDriverFailure.
     */
    public void deleteDriverSession() throws IllegalStateException {
        Session session = SessionCenter.getSession(UserRole.Driver);
        if (session != null) {
            mDeleteDriverSessionCaller.fetch(session.sessionId);
        } else
            throw new IllegalStateException("No existing driver session");
    }

    /**
     * Removing the previous delegate first means repeated calls replace the schedule instead of
     * adding a second refresh timer. opFrequency is handed to ClockDelegate unchanged.
     */
    public synchronized void startMaintainDriverSession(int opFrequency) {
        if (mMaintainDelegate != null) {
            Clock.removeDelegate(mMaintainDelegate);
        }
        mMaintainDelegate = new ClockDelegate(opFrequency, new Runnable() {
            @Override
            public void run() {
                onMaintainDriverSession();
            }
        });
        Clock.addDelegate(mMaintainDelegate);
    }

    public synchronized void stopMaintainDriverSession() {
        if (mMaintainDelegate != null) {
            // mMaintainDelegate keeps its reference after removal; a later start removes it again
            // before adding the new one. The error count is not reset here.
            Clock.removeDelegate(mMaintainDelegate);
        }
    }

    /* Private Methods */

    private void setupApi() {
        // Setup API callers
        mPostDriverSessionCaller = new PostDriverSessionCaller(mBundle);
        // Each caller follows this pattern: success runs parseLast on its paired parser, and
        // failure goes to the same report method as a parser failure, so network and parse errors
        // reach the view alike.
        mPostDriverSessionCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mPostDriverSessionParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception ex) {
                createDriverFailureCallback(ex);
            }
        });

        mPutDriverSessionCaller = new PutDriverSessionCaller(mBundle);
        // Used by maintenance ticks, so both its request failures and its parse failures count
        // toward the maintenance error limit.
        mPutDriverSessionCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mPutDriverSessionParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception ex) {
                maintainDriverFailureCallback(ex);
            }
        });

        mDeleteDriverSessionCaller = new DeleteDriverSessionCaller(mBundle);
        mDeleteDriverSessionCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mDeleteDriverSessionParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception ex) {
                deleteDriverFailureCallback(ex);
            }
        });

        mPostClientSessionCaller = new PostClientSessionCaller(mBundle);
        mPostClientSessionCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mPostClientSessionParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception ex) {
                createClientFailureCallback(ex);
            }
        });

        // Setup Parsers
        mPostDriverSessionParser = new PostDriverSessionParser(mBundle);
        mPostDriverSessionParser.setMode(true, true);
        mPostDriverSessionParser.setCallback(new PostDriverSessionParser.Callback() {
            @Override
            public void onSuccess(PostDriverSessionDTO data) {
                // The server's session id is the only value taken from the response; the rest of
                // the Session comes from fields set earlier.
                driverSessionCreated(data.sessionId);
            }

            @Override
            public void onFailure(Exception ex) {
                createDriverFailureCallback(ex);
            }
        });

        mPutDriverSessionParser = new PutDriverSessionParser(mBundle);
        mPutDriverSessionParser.setMode(true, true);
        mPutDriverSessionParser.setCallback(new PutDriverSessionParser.Callback() {
            @Override
            public void onSuccess() {
                maintainDriverSuccessCallback();
            }

            @Override
            public void onFailure(Exception ex) {
                maintainDriverFailureCallback(ex);
            }
        });

        mDeleteDriverSessionParser = new DeleteDriverSessionParser(mBundle);
        mDeleteDriverSessionParser.setMode(true, true);
        mDeleteDriverSessionParser.setCallback(new DeleteDriverSessionParser.Callback() {
            @Override
            public void onSuccess() {
                driverSessionDeleted();
            }

            @Override
            public void onFailure(Exception ex) {
                deleteDriverFailureCallback(ex);
            }
        });

        mPostClientSessionParser = new PostClientSessionParser(mBundle);
        mPostClientSessionParser.setMode(true, true);
        mPostClientSessionParser.setCallback(new PostClientSessionParser.Callback() {
            @Override
            public void onSuccess(PostClientSessionDTO data) {
                clientSessionCreated(data.sessionId);
            }

            @Override
            public void onFailure(Exception ex) {
                createClientFailureCallback(ex);
            }
        });
    }

    /**
     * Builds the driver Session from prepareSession's ids and the vehicle recorded by
     * createDriverSession. It stores and saves before notifying, so createDriverSuccess already
     * sees hasDriverSession return true.
     */
    private void driverSessionCreated(long sessionId) {
        Session session = new Session();
        session.userRole = UserRole.Driver;
        session.representId = mDriverId;
        session.mobileDeviceId = mMobileDeviceId;
        session.sessionId = sessionId;
        session.vehicleId = mVehicleId;
        session.vehicleType = mVehicleType;

        SessionCenter.putSession(session);
        SessionCenter.savePersistent(mContext);

        createDriverSuccessCallback();
    }

    private void driverSessionDeleted() {
        // Saving right after revoking keeps the deleted session from coming back when the
        // constructor later calls restorePersistent.
        SessionCenter.revokeSession(UserRole.Driver);
        SessionCenter.savePersistent(mContext);

        deleteDriverSuccessCallback();
    }

    /**
     * A guest session reuses the driver id as representId and carries no vehicle fields.
     */
    private void clientSessionCreated(long sessionId) {
        Session session = new Session();
        session.userRole = UserRole.Guest;
        session.representId = mDriverId;
        session.mobileDeviceId = mMobileDeviceId;
        session.sessionId = sessionId;

        SessionCenter.putSession(session);
        SessionCenter.savePersistent(mContext);

        createClientSuccessCallback();
    }

    /**
     * Runs on each Clock tick. With no driver session it reports an IllegalStateException, which
     * maintainDriverFailureCallback passes to the view at once instead of counting toward the
     * limit.
     */
    private void onMaintainDriverSession() {
        Session session = SessionCenter.getSession(UserRole.Driver);
        if (session != null) {
            CoordinateRange coordinate = mILastKnownLocationProvider.getLastKnownLocation();
            if (coordinate != null) {
                mPutDriverSessionCaller.fetch(session.sessionId, coordinate.latitude,
                        coordinate.longitude, coordinate.accuracy);
            } else {
                mPutDriverSessionCaller.fetch(session.sessionId);
            }
        } else {
            maintainDriverFailureCallback(new IllegalStateException("Driver session not found"));
        }
    }

    /**
     * Like the other report methods below, it posts to the main thread only when a Callback is
     * set, and it always logs.
     */
    private synchronized void createDriverSuccessCallback() {
        if (mCallback != null) {
            UIApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.createDriverSuccess();
                }
            });
        }
        LogUtil.i(LogName, "CreateDriverSuccess");
    }

    private synchronized void createDriverFailureCallback(final Exception ex) {
        if (mCallback != null) {
            UIApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.createDriverFailure(ex);
                }
            });
        }
        LogUtil.i(LogName, String.format("CreateDriverFailure, Exception: %s", ex.toString()));
    }

    private synchronized void maintainDriverSuccessCallback() {
        mMaintainErrorCount = 0;
        // Sticky, so a subscriber registering later still receives the server time of the last
        // successful refresh.
        EventBus.getDefault().postSticky(new SessionMaintenanceEvent(ServerTime.getServerTimeInMillis()));
        LogUtil.i(LogName, "MaintainDriverSuccess");
    }

    private synchronized void maintainDriverFailureCallback(final Exception ex) {
        mMaintainErrorCount ++;
        // Example: ten network failures in a row are only logged; the eleventh reaches
        // maintainError. A missing session reports on its first occurrence whatever the count.
        if (mMaintainErrorCount > MAX_MAINTAIN_ERROR_COUNT || ex instanceof IllegalStateException) {
            if (mCallback != null) {
                UIApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.maintainError(ex);
                    }
                });
            }
            // After a report the count restarts, so another eleven failures are needed before the
            // next maintainError.
            mMaintainErrorCount = 0;
        }
        LogUtil.i(LogName, String.format("MaintainDriverFailure, Exception: %s", ex.toString()));
    }

    private synchronized void deleteDriverSuccessCallback() {
        if (mCallback != null) {
            UIApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.deleteDriverSuccess();
                }
            });
        }
        LogUtil.i(LogName, "DeleteDriverSuccess");
    }

    private synchronized void deleteDriverFailureCallback(final Exception ex) {
        if (mCallback != null) {
            UIApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.deleteDriverFailure(ex);
                }
            });
        }
        LogUtil.i(LogName, String.format("DeleteDriverFailure, Exception: %s", ex.toString()));
    }

    private synchronized void createClientSuccessCallback() {
        if (mCallback != null) {
            UIApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.createClientSuccess();
                }
            });
        }
        LogUtil.i(LogName, "CreateClientSuccess");
    }

    private synchronized void createClientFailureCallback(final Exception ex) {
        if (mCallback != null) {
            UIApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.createClientFailure(ex);
                }
            });
        }
        LogUtil.i(LogName, String.format("CreateClientFailure, Exception: %s", ex.toString()));
    }
}
