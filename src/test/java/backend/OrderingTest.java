package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import hk.renronor.smv.androidlibrary.bg.api.CachingHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.config.GetConfigCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.github.GistsCommentsCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.DeleteDriverQueueCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverCurrentOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverQueueCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostAuthCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientEnquiryPriceCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientSessionCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostDriverQueueCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostDriverSessionCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostMobileDeviceCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutMobileDeviceCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.config.GetConfigParser;
import hk.renronor.smv.androidlibrary.bg.api.response.github.GistsCommentsParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.DeleteDriverQueueParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverCurrentOrderParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverQueueParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostAuthParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientEnquiryPriceParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientOrderParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientSessionParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostDriverQueueParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostDriverSessionParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostMobileDeviceParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutMobileDeviceParser;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.models.order.DriverOrderAcceptModel;
import hk.renronor.smv.androidlibrary.bg.objects.common.PushMessage;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.github.GetGistsCommentsDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverCurrentOrderDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverQueueDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostAuthDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientEnquiryPriceDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientOrderDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientSessionDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostDriverQueueDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostDriverSessionDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostMobileDeviceDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DriverOrderAcceptFailReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderAssignableReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.PushMessageType;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.main.BaseApplication;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The stand-in's queue, ordering, pushes and outside hosts as the app meets them: through its own
 * callers, parsers and models.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class OrderingTest {

    private static final String NOTICE = "c0ffee00000000000000000000000001";
    private BackendServer server;
    private final AtomicReference<Object> result = new AtomicReference<>();
    private final List<PushMessage> pushed = new ArrayList<>();

    @Before
    public void startServer() {
        server = BackendServer.start(0);
        GetConfigCaller caller = new GetConfigCaller(new Bundle());
        ServerConfiguration.setServerConfigDTO(call(caller, new GetConfigParser(caller.getBundle()), () -> caller.fetch(server.configUrl())));
    }

    @After
    public void stopServer() {
        server.stop();
        TokenCenter.gotLoggedOut();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onPush(PushMessage message) {
        pushed.add(message);
    }

    /** Fetches with the caller, parses with the parser, and answers what its callback got. */
    @SuppressWarnings("unchecked")
    private <T> T call(RequestCaller caller, ResponseParser parser, Runnable fetch) {
        caller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override public void onSuccess(RequestCaller c) { parser.parseLast(); }
            @Override public void onFailure(RequestCaller c, Exception e) { result.set(e); }
        });
        try {
            Class<?> type = Class.forName(parser.getClass().getName() + "$Callback");
            parser.getClass().getMethod("setCallback", type).invoke(parser, Proxy.newProxyInstance(type.getClassLoader(),
                    new Class<?>[]{type}, (proxy, method, args) -> {
                        result.set(args == null ? Boolean.TRUE : args[0]);
                        return null;
                    }));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        fetch.run();
        return (T) await();
    }

    private Object await() {
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result.getAndSet(null);
    }

    private void logIn(String username, String password) {
        PostAuthCaller caller = new PostAuthCaller(new Bundle());
        PostAuthDTO dto = call(caller, new PostAuthParser(caller.getBundle()), () -> caller.fetch("Driver", username, password));
        TokenCenter.gotAuthenticated(dto.token, dto.refreshToken, dto.representId);
    }

    /** Registers a device with a push token; answers its id. */
    private long device(String name) {
        PostMobileDeviceCaller add = new PostMobileDeviceCaller(new Bundle());
        long id = this.<PostMobileDeviceDTO>call(add, new PostMobileDeviceParser(add.getBundle()), () -> add.fetch("Android", "driver", name)).mobileDeviceId;
        PutMobileDeviceCaller put = new PutMobileDeviceCaller(new Bundle());
        call(put, new PutMobileDeviceParser(put.getBundle()), () -> put.fetch(id, "Android", "driver", name, "push-" + name));
        return id;
    }

    private long driverSession(int vehicleId, long deviceId) {
        PostDriverSessionCaller caller = new PostDriverSessionCaller(new Bundle());
        return this.<PostDriverSessionDTO>call(caller, new PostDriverSessionParser(caller.getBundle()), () -> caller.fetch(vehicleId, deviceId)).sessionId;
    }

    private long clientSession(long deviceId) {
        PostClientSessionCaller caller = new PostClientSessionCaller(new Bundle());
        return this.<PostClientSessionDTO>call(caller, new PostClientSessionParser(caller.getBundle()), () -> caller.fetch(deviceId)).sessionId;
    }

    private PostDriverQueueDTO join(long session, int start, int target) {
        PostDriverQueueCaller caller = new PostDriverQueueCaller(new Bundle());
        return call(caller, new PostDriverQueueParser(caller.getBundle()), () -> caller.fetch(session, start, List.of(target)));
    }

    private GetDriverQueueDTO queue(long session) {
        GetDriverQueueCaller caller = new GetDriverQueueCaller(new Bundle());
        return call(caller, new GetDriverQueueParser(caller.getBundle()), () -> caller.fetch(session));
    }

    @Test
    public void guestOrderIsOfferedToAQueuedDriverAndAccepted() {
        logIn("driver1", "password1");
        long device = device("phone1");
        long driver = driverSession(1, device), client = clientSession(device);
        assertTrue(join(driver, 21, 31).success);

        PostClientOrderCaller order = new PostClientOrderCaller(new Bundle());
        long now = System.currentTimeMillis() / 1000;
        PostClientOrderDTO placed = call(order, new PostClientOrderParser(order.getBundle()), () -> order.fetch(client, List.of(202, 301),
                List.of(0, 1), List.of("Langham Place", "New Town Plaza"), List.of("8 Argyle Street", "18 Sha Tin Centre Street"),
                List.of(22.3178, 22.3817), List.of(114.1686, 114.1887), List.of(), List.of(), List.of(), List.of(), "Van", 1, 0,
                now + 600, 0, "", "", "Chan", "", "91234567"));
        assertTrue(placed.success);

        EventBus.getDefault().register(this);
        assertEquals(1, server.state.dispatch.pushes.deliver("push-phone1"));
        assertEquals(PushMessageType.DriverSuitableOrder, pushed.get(0).type);
        assertEquals(placed.orderId, pushed.get(0).orderId);

        GetDriverCurrentOrderCaller current = new GetDriverCurrentOrderCaller(new Bundle());
        GetDriverCurrentOrderDTO offered = call(current, new GetDriverCurrentOrderParser(current.getBundle()),
                () -> current.fetch(driver, Collections.emptyList()));
        assertEquals(placed.orderId, offered.acceptables.get(0).orderId);
        assertEquals(OrderAssignableReason.Queue, offered.acceptables.get(0).reason);

        Session session = new Session();
        session.sessionId = driver;
        new DriverOrderAcceptModel(placed.orderId, (role, callback) -> callback.provide(session), new DriverOrderAcceptModel.Callback() {
            @Override public void success() { result.set("success"); }
            @Override public void lose() { result.set("lose"); }
            @Override public void failure(DriverOrderAcceptFailReason reason) { result.set(reason); }
            @Override public void exception(Exception e) { result.set(e); }
        }).accept();
        assertEquals("success", await());
        BookedOrder kept = server.state.dispatch.order(server.state, placed.orderId);
        assertEquals("DoubleConfirmed", kept.status);
        assertEquals("Queue", kept.assignReason);
        assertFalse(queue(driver).queuing);
    }

    @Test
    public void queuePositionsCountDriversAheadAtTheSameRegion() {
        State.Account second = new State.Account();
        second.id = 2;
        second.username = "driver2";
        second.password = "password2";
        second.carrierRelations = server.state.accounts.get(1L).carrierRelations;
        State.Vehicle truck = new State.Vehicle();
        truck.vehicleId = 2;
        truck.type = "MediumTruck";
        second.vehicles.add(truck);
        server.state.accounts.put(2L, second);

        logIn("driver1", "password1");
        long first = driverSession(1, device("phone1"));
        join(first, 21, 11);
        logIn("driver2", "password2");
        long later = driverSession(2, device("phone2"));
        join(later, 21, 31);

        GetDriverQueueDTO.Position position = queue(later).position;
        assertEquals(2, position.globalPosition);
        assertEquals(2, position.carrierPositions.get(0).position);
        assertEquals(1, position.carrierPositions.get(0).positionInSameVehicleType);

        logIn("driver1", "password1");
        assertEquals(1, queue(first).position.globalPosition);
        DeleteDriverQueueCaller quit = new DeleteDriverQueueCaller(new Bundle());
        call(quit, new DeleteDriverQueueParser(quit.getBundle()), () -> quit.fetch(first));
        logIn("driver2", "password2");
        assertEquals(1, queue(later).position.globalPosition);
    }

    private PostClientEnquiryPriceDTO enquire(long client, String coupon) {
        PostClientEnquiryPriceCaller caller = new PostClientEnquiryPriceCaller(new Bundle());
        return call(caller, new PostClientEnquiryPriceParser(caller.getBundle()), () -> caller.fetch(client, List.of(202, 103),
                List.of(0, 2), List.of(1), List.of(1), List.of(1), List.of(coupon), "Van", 0, System.currentTimeMillis() / 1000 + 600, 20));
    }

    @Test
    public void priceEnquiryRefusesAnUnusableCoupon() {
        logIn("driver1", "password1");
        long client = clientSession(device("phone1"));

        PostClientEnquiryPriceDTO expired = enquire(client, "SPRING2024");
        assertFalse(expired.success);
        assertEquals("UnusableCouponCode", expired.failReason);

        PostClientEnquiryPriceDTO priced = enquire(client, "WELCOME50");
        assertTrue(priced.success);
        double sum = 0;
        for (PostClientEnquiryPriceDTO.Charge charge : priced.charges) sum += charge.value;
        assertEquals(sum, priced.amount, 0.001);
        assertEquals(-50, priced.charges.get(priced.charges.size() - 1).value, 0.001);
        assertEquals(25, priced.charges.stream().filter(c -> c.item.equals("Road")).findFirst().get().value, 0.001);
    }

    @Test
    public void noticesComeFromTheCacheAfterA304() {
        Assume.assumeNotNull("the run maps api.github.com here", System.getProperty("jdk.net.hosts.file"));
        GistsCommentsCaller caller = new GistsCommentsCaller(new Bundle());
        GetGistsCommentsDTO notices = call(caller, new GistsCommentsParser(caller.getBundle()), () -> caller.fetch(NOTICE));
        assertEquals(2, notices.comments.size());

        // A 304 answers with the cached body: mark it to see it come back.
        String url = "https://api.github.com/gists/" + NOTICE + "/comments";
        CachingHelper cache = CachingHelper.getInstance();
        cache.cache(url, null, cache.getTag(url, null), "[{\"created_at\":\"2025-01-01T00:00:00Z\",\"body\":\"cached\"}]");
        GetGistsCommentsDTO again = call(caller, new GistsCommentsParser(caller.getBundle()), () -> caller.fetch(NOTICE));
        assertEquals("cached", again.comments.get(0).body);
    }
}
