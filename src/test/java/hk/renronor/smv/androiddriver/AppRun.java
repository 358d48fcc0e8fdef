package hk.renronor.smv.androiddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.bg.services.AppFirebaseMessagingService;
import hk.renronor.smv.androiddriver.bg.services.CoreService;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.ui.activities.IntentActivity;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientOrderParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionCenter;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenRefresher;
import hk.renronor.smv.androidlibrary.bg.models.order.DriverOrderAcceptModel;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientOrderDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverOrderAcceptFailReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import backend.BackendServer;
import backend.State;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The app run in its host (Robolectric) against the backend stand-in, for job tests and AppStart.
 * <pre>
 *   run = AppRun.start();                 // stand-in on 18080, permissions, GPS fix in a seeded district
 *   MainActivity main = run.login();      // IntentActivity -> LaunchActivity -> login screen as driver1 -> MainActivity
 *   main.findViewById(...).performClick();
 *   AppRun.waitFor(() -> ...);            // runs the main looper until the condition holds (30 s at most)
 *   run.stop();                           // in @After
 * </pre>
 * {@link #withoutBackend()} starts with no stand-in ({@link #startBackend()} later); {@link #launch()}
 * stops at LaunchActivity; {@link #fix(double, double)} moves the driver.
 */
public final class AppRun {
    /**
     * The real-time limit for waitFor.
     */
    public static final long WAIT_MS = 30000;

    public BackendServer backend;
    public ServiceController<CoreService> service;
    public ActivityController<LaunchActivity> launch;
    public ActivityController<MainActivity> main;

    /** The stand-in started, permissions granted, a fix in the first seeded district. */
    public static AppRun start() {
        AppRun run = withoutBackend();
        run.startBackend();
        return run;
    }

    public static AppRun withoutBackend() {
        Application app = RuntimeEnvironment.getApplication();
        // All of the app's dangerous permissions are granted up front, so no request dialog
        // interrupts a test.
        shadowOf(app).grantPermissions(UIApplication.DANGEROUS_PERMISSION_REQUIRED.keySet().toArray(new String[0]));
        // Login, sessions, debounce and refresh state are static and outlive the previous test, so
        // they are cleared before anything starts.
        TokenCenter.gotLoggedOut();
        SessionCenter.revokeSessions();
        forgetClicks();
        forgetRefresh();
        // The app's sticky events (push token, order counts, failures) would otherwise outlive the last test in this process.
        EventBus.getDefault().removeAllStickyEvents();
        // If the seed lacks this path, both coordinates come out as 0.0 rather than failing.
        JsonNode district = seed().path("areas").path(0).path("Regions").path(0).path("Districts").path(0).path("Coordinate");
        AppRun run = new AppRun();
        run.fix(district.path("Latitude").asDouble(), district.path("Longitude").asDouble());
        return run;
    }

    /**
     * The host restarts SystemClock for every test, but SClick's debounce keeps the click times of
     * the last test in the same process, which would block the next test's first clicks.
     */
    private static void forgetClicks() {
        try {
            // Bound to SClick's private field name; renaming it fails every test here with
            // IllegalStateException.
            Field passed = SClick.class.getDeclaredField("sLastPassed");
            passed.setAccessible(true);
            ((Map<?, ?>) passed.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A token refresh still under way when the last test ended never hears back (the host drops the
     * main looper's queue between tests), which would leave every later request waiting for it.
     */
    private static void forgetRefresh() {
        try {
            // Bound to private field names in TokenCenter and TokenRefresher. All three are reset
            // together, so no refresh is left pending.
            Field refreshing = TokenCenter.class.getDeclaredField("sRefreshing");
            refreshing.setAccessible(true);
            refreshing.setBoolean(null, false);
            Field waiting = TokenCenter.class.getDeclaredField("sTokenCallbacks");
            waiting.setAccessible(true);
            ((List<?>) waiting.get(null)).clear();
            Field refresher = TokenRefresher.class.getDeclaredField("sInstance");
            refresher.setAccessible(true);
            refresher.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void startBackend() {
        backend = BackendServer.start();
    }

    /** A GPS fix, now, at the given place: the last known location and an update to listeners. */
    public void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        // Wall time and elapsed realtime are both set to now, so a freshness check by either clock
        // sees a new fix.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idled so listeners have the update before this returns.
        idle();
    }

    /**
     * IntentActivity as the launcher starts it, then the LaunchActivity it hands over to. Robolectric
     * runs no service by itself: CoreService is created here and handed to the activities' bind.
     */
    public LaunchActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CoreService.class).create();
        // Any bind to CoreService from an activity gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), service.get().onBind(null));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, IntentActivity.class);
        IntentActivity intentActivity = Robolectric.buildActivity(IntentActivity.class, launcher).setup().get();
        Intent next = shadowOf(intentActivity).getNextStartedActivity();
        // IntentActivity must hand over to LaunchActivity; anything else fails here.
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        launch = Robolectric.buildActivity(LaunchActivity.class, next).setup();
        return launch.get();
    }

    public MainActivity login() {
        return login("driver1", "password1");
    }

    /**
     * Launches if not yet done, logs in through the login screen's views and opens MainActivity;
     * fails with the state's detail code if the service stops elsewhere (e.g. a refused login).
     */
    public MainActivity login(String username, String password) {
        if (launch == null) launch();
        // The login fragment exists only once the service asks for an account.
        waitFor(() -> state() == CoreServiceState.AccountRequired);
        View login = launch.get().getFragmentStore().findFragmentByTag("launchactivity:authenticate").getView();
        ((InputText) login.findViewById(R.id.itUsername)).getEditText().setText(username);
        ((InputText) login.findViewById(R.id.itPassword)).getEditText().setText(password);
        login.findViewById(R.id.btnLogin).performClick();

        // Failure states end the wait too, so a refused login fails with its detail code instead
        // of a timeout. Because && binds tighter than ||, AuthenticateResult counts only when its
        // detail is not success.
        waitFor(() -> state() == CoreServiceState.Running || state() == CoreServiceState.Interrupted
                || state() == CoreServiceState.AuthenticateResult
                && service.get().getCoreServiceStateDetail().detailCode != CoreServiceStateDetail.AUTHENTICATERESULT_SUCCESS);
        assertEquals("detail " + service.get().getCoreServiceStateDetail().detailCode, CoreServiceState.Running, state());
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main.get();
    }

    /**
     * A guest order placed with the app's own client caller under its guest session, through the
     * seeded districts given (their centres as stops), booked for the given time; answers its id.
     */
    public long placeOrder(long bookingDate, int... districtIds) {
        List<Integer> ids = new ArrayList<>(), seqs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Double> lats = new ArrayList<>(), lngs = new ArrayList<>();
        // Stops follow the seed's order, not the argument order. For example, ids {5, 3} with
        // district 3 seeded first give stops 3, 5 with sequence 0, 1. An id missing from the seed
        // is skipped, and a repeated id adds its stop twice.
        for (JsonNode area : seed().path("areas"))
            for (JsonNode region : area.path("Regions"))
                for (JsonNode d : region.path("Districts"))
                    for (int i = 0; i < districtIds.length; i++)
                        if (d.path("District_Id").asInt() == districtIds[i]) {
                            ids.add(districtIds[i]);
                            seqs.add(seqs.size());
                            names.add(d.path("Name").path("ENG").asText());
                            lats.add(d.path("Coordinate").path("Latitude").asDouble());
                            lngs.add(d.path("Coordinate").path("Longitude").asDouble());
                        }
        AtomicReference<Object> result = new AtomicReference<>();
        PostClientOrderCaller caller = new PostClientOrderCaller(new Bundle());
        PostClientOrderParser parser = new PostClientOrderParser(caller.getBundle());
        caller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override public void onSuccess(RequestCaller c) { parser.parseLast(); }
            @Override public void onFailure(RequestCaller c, Exception e) { result.set(e); }
        });
        parser.setCallback(new PostClientOrderParser.Callback() {
            @Override public void onSuccess(PostClientOrderDTO dto) { result.set(dto); }
            @Override public void onFailure(Exception e) { result.set(e); }
        });
        // The guest session is granted first, and the order is then sent under it; the names list
        // is passed twice.
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Guest, session -> caller.fetch(session.sessionId, ids, seqs,
                names, names, lats, lngs, List.of(), List.of(), List.of(), List.of(), "Van", 1, 0, bookingDate, 0, "", "",
                "Chan", "", "91234567"));
        waitFor(() -> result.get() != null);
        // When the result is not a successful DTO, the message shows it, e.g. the exception.
        assertTrue(String.valueOf(result.get()), result.get() instanceof PostClientOrderDTO && ((PostClientOrderDTO) result.get()).success);
        return ((PostClientOrderDTO) result.get()).orderId;
    }

    /** Hands the pushes waiting for the app's registered push token(s) to the app; answers how many. */
    public int deliverPushes() {
        int delivered = 0;
        // Iterating over a copy lets delivery change the devices map without breaking the loop.
        // Devices without a push token get nothing.
        for (State.Device device : new ArrayList<>(backend.state.devices.values()))
            if (device.pushToken != null) delivered += backend.state.dispatch.pushes.deliver(device.pushToken);
        idle();
        return delivered;
    }

    /** Accepts an offered order with the app's own accept model (it double-confirms); fails unless the order is won. */
    public static void acceptOrder(long orderId) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Only success passes; a loss, a fail reason or an exception shows in the assertion
        // message.
        new DriverOrderAcceptModel(orderId, SessionProvideModel.getInstance(), new DriverOrderAcceptModel.Callback() {
            @Override public void success() { result.set("success"); }
            @Override public void lose() { result.set("lose"); }
            @Override public void failure(DriverOrderAcceptFailReason reason) { result.set(reason); }
            @Override public void exception(Exception e) { result.set(e); }
        }).accept();
        waitFor(() -> result.get() != null);
        assertEquals("success", result.get());
    }

    /** The push service hands the app a new push token, as the platform does after install; it reaches the backend with the device. */
    public static void newPushToken(String token) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token);
        // The service is created, handed the token intent once, and destroyed in one go.
        Robolectric.buildService(AppFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
    }

    /**
     * The user leaves the app after a moment in it (the app state settles 3 s after each change):
     * the finished LaunchActivity and MainActivity end, and after that delay the service sees the
     * background.
     */
    public void leave() {
        // Waiting 4 s outlasts the 3 s settle, so the state before leaving settles first. The
        // second wait lets the change to background settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        if (launch != null) launch.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        launch = null;
        main = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Follows the app's own restart: the old screens end and the LaunchActivity that CoreService
     * started comes up; answers the MainActivity it opens once running again, or null when it asks
     * for a login instead (then {@link #login(String, String)}).
     */
    public MainActivity relaunch() {
        Intent next;
        // Started activities are consumed until the LaunchActivity is found; intents without a
        // component are skipped.
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !LaunchActivity.class.getName().equals(next.getComponent().getClassName())));
        assertTrue("the app started no LaunchActivity", next != null);
        if (main != null) main.pause().stop().destroy();
        if (launch != null) launch.pause().stop().destroy();
        main = null;
        launch = Robolectric.buildActivity(LaunchActivity.class, next).setup();
        waitFor(() -> state() == CoreServiceState.Running || state() == CoreServiceState.AccountRequired);
        // The service asked for a login, so main stays null and launch is ready for login().
        if (state() != CoreServiceState.Running) return null;
        // Once the service is running, LaunchActivity has started MainActivity, and its intent is
        // taken from there.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(launch.get()).getNextStartedActivity()).setup();
        idle();
        return main.get();
    }

    public CoreServiceState state() {
        return service.get().getCoreServiceState();
    }

    /**
     * Runs the main looper (network answers come back through it) with its clock kept in step with
     * the real time background threads take, until the condition holds; fails after {@link #WAIT_MS}.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is on the real clock and is checked only after the condition, so a
        // condition met late still passes.
        long end = System.currentTimeMillis() + WAIT_MS;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // Each round sleeps 20 ms of real time and advances the looper clock by the same
                // amount. This keeps posted delays in step with background threads.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A person's tap: later than SClick's debounce after the last one (most buttons share one key). */
    public static void tap(View view) {
        // 800 ms is past the 750 ms default debounce, so the tap is never swallowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        view.performClick();
        idle();
    }

    /** The showing dialog whose texts include the given one, or null. */
    public static android.app.Dialog dialogWith(String text) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Only showing dialogs count, and the first match in shown order wins.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return dialog;
        }
        return null;
    }

    private static String texts(View view) {
        // Buttons and other TextView subclasses count too. The match is by substring over all
        // texts joined by newlines, so "OK" also finds "BOOK".
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The stand-in stops even when ending the app fails, so the next test can listen on its port. */
    public void stop() {
        try {
            if (main != null) main.pause().stop().destroy();
            if (launch != null) launch.pause().stop().destroy();
            if (service != null) service.destroy();
        } finally {
            // Stopped in finally so the port is freed even when an activity or the service fails
            // to end.
            if (backend != null) backend.stop();
        }
    }

    private static JsonNode seed() {
        // The seed is read again on every call.
        try (InputStream in = AppRun.class.getClassLoader().getResourceAsStream(State.SEED)) {
            return BackendServer.JSON.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
