package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.config.GetConfigCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDistrictListCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverRegistrationCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostAuthCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.config.GetConfigParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDistrictListParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostAuthParser;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.data.storable.DriverDataStorageController;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.AuthorizationFailException;
import hk.renronor.smv.androidlibrary.bg.exceptions.remote.SignatureIncorrectException;
import hk.renronor.smv.androidlibrary.bg.models.data.CommonDataModel;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostAuthDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.enums.local.DataStorageItem;
import hk.renronor.smv.androidlibrary.main.BaseApplication;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The backend stand-in as the app meets it: through the app's own callers, parsers and models.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BackendServerTest {

    private BackendServer server;
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void startServer() {
        server = BackendServer.start(0);
        Bundle bundle = new Bundle();
        GetConfigCaller caller = new GetConfigCaller(bundle);
        GetConfigParser parser = new GetConfigParser(bundle);
        caller.setCallerCallback(thenParse(parser));
        parser.setCallback(new GetConfigParser.Callback() {
            @Override public void onSuccess(ServerConfigDTO dto) { result.set(dto); }
            @Override public void onFailure(Exception e) { result.set(e); }
        });
        caller.fetch(server.configUrl());
        ServerConfiguration.setServerConfigDTO((ServerConfigDTO) await());
    }

    @After
    public void stopServer() {
        server.stop();
        TokenCenter.gotLoggedOut();
    }

    private RequestCaller.CallerCallback thenParse(ResponseParser parser) {
        return new RequestCaller.CallerCallback() {
            @Override public void onSuccess(RequestCaller caller) { parser.parseLast(); }
            @Override public void onFailure(RequestCaller caller, Exception e) { result.set(e); }
        };
    }

    /** Runs the main looper until a callback has put its result. */
    private Object await() {
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result.getAndSet(null);
    }

    private Object logIn(String password) {
        Bundle bundle = new Bundle();
        PostAuthCaller caller = new PostAuthCaller(bundle);
        PostAuthParser parser = new PostAuthParser(bundle);
        caller.setCallerCallback(thenParse(parser));
        parser.setCallback(new PostAuthParser.Callback() {
            @Override public void onSuccess(PostAuthDTO dto) { result.set(dto); }
            @Override public void onFailure(Exception e) { result.set(e); }
        });
        caller.fetch(UserRole.Driver.toString(), "driver1", password);
        Object answer = await();
        if (answer instanceof PostAuthDTO) {
            PostAuthDTO dto = (PostAuthDTO) answer;
            TokenCenter.gotAuthenticated(dto.token, dto.refreshToken, dto.representId);
        }
        return answer;
    }

    @Test
    public void logInRightAndWrong() {
        PostAuthDTO dto = (PostAuthDTO) logIn("password1");
        assertEquals(1, dto.representId);
        assertTrue(server.state.tokens.containsKey(dto.token));

        assertTrue(logIn("password2") instanceof AuthorizationFailException);
    }

    @Test
    public void requestSignedWithAnotherKeyIsRefused() throws Exception {
        File keys = File.createTempFile("keys", ".xml");
        Files.write(keys.toPath(), "<resources><string name=\"_smv_signature_key_11\">other</string></resources>".getBytes());
        System.setProperty("backend.keys", keys.getPath());
        try {
            GetDriverRegistrationCaller caller = new GetDriverRegistrationCaller(new Bundle());
            caller.setCallerCallback(thenParse(null));
            caller.fetch(1);
            assertTrue(await() instanceof SignatureIncorrectException);
            assertTrue(server.state.registrationTokens.isEmpty());
        } finally {
            System.clearProperty("backend.keys");
        }
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRepeated() throws Exception {
        PostAuthDTO login = (PostAuthDTO) logIn("password1");
        server.state.tokens.get(login.token).expiresAt = 0;

        Bundle bundle = new Bundle();
        GetDistrictListCaller caller = new GetDistrictListCaller(bundle);
        GetDistrictListParser parser = new GetDistrictListParser(bundle);
        caller.setCallerCallback(thenParse(parser));
        parser.setCallback(new GetDistrictListParser.Callback() {
            @Override public void onSuccess(GetDistrictListDTO dto) { result.set(dto); }
            @Override public void onFailure(Exception e) { result.set(e); }
        });
        caller.fetch(3);

        assertEquals(3, ((GetDistrictListDTO) await()).areas.size());
        assertNotEquals(login.token, TokenCenter.getToken());
        assertFalse(server.state.refreshTokens.containsKey(login.refreshToken));
    }

    @Test
    public void commonDataModelLoadsTheReferenceData() {
        logIn("password1");
        IRuntimeDataCommon common = RuntimeData.getCommon(RuntimeData.DEFAULT_SPACE_DRIVER);
        CommonDataModel model = new CommonDataModel(new DriverDataStorageController(RuntimeEnvironment.getApplication()), common);
        model.setCallback(new CommonDataModel.Callback() {
            @Override public void onDataProgress(CommonDataModel.Mode mode, DataStorageItem item) { }
            @Override public void onDataFinish(CommonDataModel.Mode mode, List<DataStorageItem> items) { result.set(items); }
            @Override public void onDataFailure(CommonDataModel.Mode mode, Exception e) { result.set(e); }
        });
        model.checkUpdate(CommonDataModel.Mode.Full);

        assertEquals(DataStorageItem.values().length, ((List<?>) await()).size());
        assertEquals("Mong Kok", common.getDistrict(202).name.get("ENG"));
        assertEquals(4, common.getDistrict(202).polygon.coordinates.size());
        assertEquals(21, common.getRegion(common.getDistrict(202).regionId).regionId);
        assertEquals("客貨車", common.getEnumTranslate("VehicleType", "Van", Language.CHT));
        assertEquals(2, common.getQueueDirection(2).regions.size());
    }
}
