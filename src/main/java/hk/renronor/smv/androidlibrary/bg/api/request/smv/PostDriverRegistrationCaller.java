/*
 * Sends a driver registration as a POST of form name-value pairs to the configured
 * driverRegistration endpoint. It asks TokenCenter for nothing and adds no bearer header; instead
 * it signs the fields. fetch builds the twelve caller fields, computes a signature over them,
 * appends KeyIndex and Signature, and posts with a plain HttpRequest. A successful response string
 * is stored through addResponseToBundle before successCallback runs. Error responses and any
 * exception thrown inside fetch both end in failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.security.smv.SignatureCalculator;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostDriverRegistrationCaller extends RequestCaller {

    public PostDriverRegistrationCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * Parameters are final because the anonymous list initializer below reads them. The three ints
     * become decimal strings, so a vehicleModelId of 7 travels as "7". String arguments are added
     * as given, null included.
     */
    public void fetch(final int appId, final String idmToken, final String username, final String password,
                      final String hkid, final String fullname, final String nickname, final String phoneNumber,
                      final String vehicleType, final int vehicleModelId, final String license, final int manufactureYear) {

        try {

            final String endpoint = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverRegistration);

            // The double-brace form creates an anonymous ArrayList subclass whose initializer adds
            // the pairs in this order. That is also the order handed to the signature calculation.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{

                add(new BasicNameValuePair("AppId", String.valueOf(appId)));
                add(new BasicNameValuePair("IdmToken", idmToken));
                add(new BasicNameValuePair("Username", username));
                add(new BasicNameValuePair("Password", password));
                add(new BasicNameValuePair("HKID", hkid));
                add(new BasicNameValuePair("Fullname", fullname));
                add(new BasicNameValuePair("Nickname", nickname));
                add(new BasicNameValuePair("PhoneNumber", phoneNumber));
                add(new BasicNameValuePair("VehicleType", vehicleType));
                add(new BasicNameValuePair("VehicleModelId", String.valueOf(vehicleModelId)));
                add(new BasicNameValuePair("License", license));
                add(new BasicNameValuePair("ManufactureYear", String.valueOf(manufactureYear)));

            }};

            // The signature covers only the fields above; key index and signature are appended afterwards
            String signature = SignatureCalculator.generateSingture(nameValuePairs);
            // KeyIndex carries the literal 11 on every call, independent of appId or any other
            // argument, so the finished list holds fourteen pairs.
            nameValuePairs.add(new BasicNameValuePair("KeyIndex", String.valueOf(11)));
            nameValuePairs.add(new BasicNameValuePair("Signature", signature));

            LogUtil.v(TAG, endpoint);
            HttpRequest httpRequest = new HttpRequest(new HttpRequest.Listener() {
                @Override
                public void onSuccess(ResponseNetworkEntity resp) {
                    addResponseToBundle(resp.getString());
                    successCallback();
                }

                @Override
                public void onException(ResponseNetworkEntity resp) {
                    // Unlike the token-based callers, no refresh or authorization handler is
                    // attached, because no token was sent. Errors the helper reads from the
                    // response go straight to failureCallback.
                    SMVExceptionHelper.read(resp)
                            .handleOthers(new SMVExceptionHelper.Callback() {
                                @Override
                                public void run(Exception e) {
                                    failureCallback(e);
                                }
                            });
                }
            }, true);
            httpRequest.post(endpoint, nameValuePairs);

        } catch (Exception e) {
            failureCallback(e);
        }
    }

    @Override
    protected boolean addReplace() {
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTDRIVERREGISTRATION";
    }

}
