/*
 * Application entry point that sets up logging and crash reporting when the process starts. It
 * creates the shared logger and starts Crashlytics with a key for the build type. It then routes
 * every LogUtil level except verbose into the Crashlytics log, so crash reports carry recent log
 * lines. Finally it sets defaults for the fragment helper library, turning on its logging only in
 * debug builds.
 */
package hk.renronor.smv.androiddriver.main;

import android.Manifest;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import hk.renronor.gws.android.afragment.helper.AnotherFragment;
import hk.renronor.smv.androidlibrary.bg.logger.SMVLogger;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.BaseApplication;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import javax.annotation.Nullable;

public class UIApplication extends BaseApplication {
    private final String LogName = getClass().getSimpleName();

    /**
     * Pairs each runtime permission with an API level: BASE for all of them except background
     * location, which has Q. The map is filled by an anonymous HashMap subclass's initializer when
     * the class loads.
     */
    public static final HashMap<String, Integer> DANGEROUS_PERMISSION_REQUIRED = new HashMap<String, Integer>() {{
        put(Manifest.permission.READ_PHONE_STATE, Build.VERSION_CODES.BASE);
        put(Manifest.permission.CALL_PHONE, Build.VERSION_CODES.BASE);
        put(Manifest.permission.VIBRATE, Build.VERSION_CODES.BASE);
        put(Manifest.permission.ACCESS_COARSE_LOCATION, Build.VERSION_CODES.BASE);
        put(Manifest.permission.ACCESS_FINE_LOCATION, Build.VERSION_CODES.BASE);
        put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Build.VERSION_CODES.Q);
        put(Manifest.permission.READ_EXTERNAL_STORAGE, Build.VERSION_CODES.BASE);
        put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Build.VERSION_CODES.BASE);
    }};

    /**
     * Assigned in onCreate; getSMVLogger returns null until then, which is why callers check the
     * result for null.
     */
    private static SMVLogger sSMVLogger = null;

    @Nullable
    public static SMVLogger getSMVLogger() {
        return sSMVLogger;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sSMVLogger = new SMVLogger(this);

        Fabric.with(this, new Crashlytics());
        // Runs after Fabric.with so that the Crashlytics kit is active when the key is set.
        Crashlytics.setString("Build", isDebug() ? "Debug" : "Release");

        // Registered after Crashlytics has started, because every handler method writes to it.
        initialCrashlyticsLogHandle();

        LogUtil.i(LogName, "Application start");

        AnotherFragment
                .getDefault()
                .printLog(isDebug())
                .notifyTopmost(false)
                .throwStateLost(false);
    }

    private void initialCrashlyticsLogHandle() {
        // Verbose messages are dropped. Each other level goes to Crashlytics at the matching
        // android.util.Log priority, with wtf mapped to ASSERT. In the three-argument forms only
        // the tag and message are logged; the throwable is ignored.
        LogUtil.registerCustomHandler(new LogUtil.CustomHandler() {
            @Override
            public void v(String tag, String msg) {
            }

            @Override
            public void v(String tag, String msg, Throwable throwable) {
            }

            @Override
            public void e(String tag, String msg) {
                Crashlytics.log(Log.ERROR, tag, msg);
            }

            @Override
            public void e(String tag, String msg, Throwable throwable) {
                Crashlytics.log(Log.ERROR, tag, msg);
            }

            @Override
            public void d(String tag, String msg) {
                Crashlytics.log(Log.DEBUG, tag, msg);
            }

            @Override
            public void d(String tag, String msg, Throwable throwable) {
                Crashlytics.log(Log.DEBUG, tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                Crashlytics.log(Log.INFO, tag, msg);
            }

            @Override
            public void i(String tag, String msg, Throwable throwable) {
                Crashlytics.log(Log.INFO, tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                Crashlytics.log(Log.WARN, tag, msg);
            }

            @Override
            public void w(String tag, String msg, Throwable throwable) {
                Crashlytics.log(Log.WARN, tag, msg);
            }

            @Override
            public void wtf(String tag, String msg) {
                Crashlytics.log(Log.ASSERT, tag, msg);
            }

            @Override
            public void wtf(String tag, String msg, Throwable throwable) {
                Crashlytics.log(Log.ASSERT, tag, msg);
            }
        });
    }
}
