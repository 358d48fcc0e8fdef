/*
 * Keeps the latest driver statistics fetched from the API and refreshes them on a timer.
 * startUpdateDriverStatistics registers a ClockDelegate whose ticks obtain a Driver session and
 * fetch statistics with its id; the caller's success hands off to the parser through parseLast,
 * and the parsed result is stored in mData, with a DriverStatisticsUpdatedEvent posted on EventBus
 * when it changed. Failures from either the request or the parsing go to one handler that logs
 * them and reports them to Answers.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import hk.renronor.smv.androiddriver.bg.objects.events.DriverStatisticsUpdatedEvent;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverStatisticsCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverStatisticsParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.clock.Clock;
import hk.renronor.smv.androidlibrary.bg.clock.ClockDelegate;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverStatisticsDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

public class DriverStatisticsModel {
    private final String LogName = getClass().getSimpleName();

    /**
     * If passed as refreshRateMS, the division by 1000 turns it into 3600.
     */
    public static final int UPDATE_RATE_MS = 3600000; // 1 hour

    private static DriverStatisticsModel sDriverStatisticsModel;

    /**
     * Only the first call's sessionProvider is used; later calls return the existing instance and
     * ignore their argument. Synchronized so two first calls cannot create two models.
     */
    public static synchronized DriverStatisticsModel getInstance(SessionProvider sessionProvider) {
        DriverStatisticsModel model;
        if (sDriverStatisticsModel == null) {
            model = new DriverStatisticsModel(sessionProvider);
        } else {
            model = sDriverStatisticsModel;
        }
        sDriverStatisticsModel = model;
        return model;
    }

    /**
     * Shared by the caller and the parser, both constructed on this same Bundle in setupApi.
     */
    private Bundle mBundle;
    private SessionProvider mSessionProvider;
    private GetDriverStatisticsCaller mGetDriverStatisticsCaller;
    private GetDriverStatisticsParser mGetDriverStatisticsParser;
    private GetDriverStatisticsDTO mData;

    private ClockDelegate mGetDriverStatisticsDelegate = null;

    private DriverStatisticsModel(SessionProvider sessionProvider) {
        mBundle = new Bundle();
        mSessionProvider = sessionProvider;
        setupApi();
    }

    /**
     * Returns null until the first successful parse.
     */
    public synchronized GetDriverStatisticsDTO getGetDriverStatistics() {
        return mData;
    }

    public synchronized void startUpdateDriverStatistics(final int refreshRateMS) {
        // Replacing rather than adding keeps repeated starts from stacking delegates.
        if (mGetDriverStatisticsDelegate != null) {
            Clock.removeDelegate(mGetDriverStatisticsDelegate);
        }

        // Integer division: 3600000 gives 3600, values under 1000 give 0.
        mGetDriverStatisticsDelegate = new ClockDelegate(refreshRateMS / 1000, new Runnable() {
            @Override
            public void run() {
                onUpdateDriverStatistics();
            }
        });

        Clock.addDelegate(mGetDriverStatisticsDelegate);
    }

    public synchronized void stopUpdateDriverStatistics() {
        if (mGetDriverStatisticsDelegate != null) {
            Clock.removeDelegate(mGetDriverStatisticsDelegate);
        }
    }

    private void setupApi() {
        mGetDriverStatisticsCaller = new GetDriverStatisticsCaller(mBundle);
        mGetDriverStatisticsCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                // A successful request does not deliver data itself; parsing is started here and
                // its outcome arrives through the parser callback below.
                mGetDriverStatisticsParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                updateDriverStatisticsFail(e);
            }
        });

        mGetDriverStatisticsParser = new GetDriverStatisticsParser(mBundle);
        mGetDriverStatisticsParser.setMode(true, true);
        mGetDriverStatisticsParser.setCallback(new GetDriverStatisticsParser.Callback() {
            @Override
            public void onSuccess(GetDriverStatisticsDTO data) {
                updateDriverStatisticsSuccess(data);
            }

            @Override
            public void onFailure(Exception e) {
                updateDriverStatisticsFail(e);
            }
        });
    }

    private void updateDriverStatisticsSuccess(GetDriverStatisticsDTO data) {
        // An event is posted only for the first data or when cutoffTime differs from the stored
        // one; other field changes replace mData silently.
        boolean isStatisticsChanged = mData == null || mData.cutoffTime != data.cutoffTime;
        mData = data;
        if (isStatisticsChanged) {
            EventBus.getDefault().post(new DriverStatisticsUpdatedEvent());
        }
        LogUtil.i(LogName, "UpdateDriverStatisticsSuccess");
    }

    private void updateDriverStatisticsFail(Exception e) {
        e.printStackTrace();
        LogUtil.e(LogName, String.format("UpdateDriverStatisticsFail, Exception: %s", e.toString()));

        // Also sent as a custom Answers event tagged nonactionable-error with the exception text.
        Answers.getInstance().logCustom(new CustomEvent("nonactionable-error")
                .putCustomAttribute("Description", "DriverStatisticsModel fetch driver statistics failed")
                .putCustomAttribute("Exception", e.toString()));
    }

    private void onUpdateDriverStatistics() {
        // The fetch happens only inside the callback, so no request is made until the provider
        // supplies a Driver session.
        mSessionProvider.getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mGetDriverStatisticsCaller.fetch(session.sessionId);
            }
        });
    }
}
