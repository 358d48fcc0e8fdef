/*
 * Loads a client's vehicle types and client information through two API requests and stores the
 * results in a runtime data container. fetch obtains a granted session, then starts both callers.
 * When a caller succeeds, onSuccess tells the matching parser to parse its last response, and the
 * parser's callback stores the DTO and marks that half ready. The Callback hears of completion
 * only after both halves are ready, while a failure from either caller or either parser is passed
 * on at once.
 */
package hk.renronor.smv.androidlibrary.bg.models.data;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetClientInformationCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetClientVehicleTypeCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetClientInformationParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetClientVehicleTypeParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataClientInput;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientVehicleTypeDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

public class ClientDataModel implements RequestCaller.CallerCallback {

    /**
     * Each caller and each parser is constructed with this same Bundle instance.
     */
    private Bundle mBundle = new Bundle();
    private boolean mVehicleTypeReady = false;
    private boolean mInformationReady = false;
    private IRuntimeDataClientInput mClientContainrer;
    private GetClientVehicleTypeCaller mGetClientVehicleTypeCaller;
    private GetClientVehicleTypeParser mGetClientVehicleTypeParser;
    private GetClientInformationCaller mGetClientInformationCaller;
    private GetClientInformationParser mGetClientInformationParser;
    private Callback mCallback;

    public ClientDataModel(IRuntimeDataClientInput inputer){
        mClientContainrer = inputer;

        setupApi();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Dispatches by comparing against the two caller fields; a caller that matches neither is
     * ignored.
     */
    public void onSuccess(RequestCaller caller){
        if (caller.equals(mGetClientVehicleTypeCaller)) {
            mGetClientVehicleTypeParser.parseLast();
        } else if (caller.equals(mGetClientInformationCaller)) {
            mGetClientInformationParser.parseLast();
        }
    }

    public void onFailure(RequestCaller caller, Exception e){
        if (caller.equals(mGetClientVehicleTypeCaller)) {
            vehicleTypeFailure(e);
        } else if (caller.equals(mGetClientInformationCaller)) {
            informationFailure(e);
        }
    }

    /**
     * Must run before fetch, since fetch and the callbacks use these fields; the constructor runs
     * it.
     */
    private void setupApi() {
        mGetClientVehicleTypeCaller = new GetClientVehicleTypeCaller(mBundle);
        mGetClientVehicleTypeCaller.setCallerCallback(this);
        mGetClientInformationCaller = new GetClientInformationCaller(mBundle);
        mGetClientInformationCaller.setCallerCallback(this);

        mGetClientVehicleTypeParser = new GetClientVehicleTypeParser(mBundle);
        mGetClientVehicleTypeParser.setCallback(new GetClientVehicleTypeParser.Callback(){
            public void onSuccess(GetClientVehicleTypeDTO response) {
                vehicleTypeSuccess(response);
            }

            public void onFailure(Exception e) {
                vehicleTypeFailure(e);
            }
        });

        mGetClientInformationParser = new GetClientInformationParser(mBundle);
        mGetClientInformationParser.setCallback(new GetClientInformationParser.Callback(){
            public void onSuccess(GetClientInformationDTO response) {
                informationSuccess(response);
            }

            public void onFailure(Exception e) {
                informationFailure(e);
            }
        });
    }

    /**
     * Both requests start only inside the session callback, so nothing is sent until the
     * SessionProvider supplies a session, and both use the same session id.
     */
    public void fetch(UserRole userRole, SessionProvider sessionProvider) {
        sessionProvider.getSessionGranted(userRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mGetClientVehicleTypeCaller.fetch(session.sessionId);
                mGetClientInformationCaller.fetch(session.sessionId);
            }
        });

    }

    private void vehicleTypeSuccess(GetClientVehicleTypeDTO data) {
        mClientContainrer.setClientVehicleTypes(data);
        // The ready flags are never cleared, so once both halves have succeeded, every later
        // success of either request calls onClientDataFinish again by itself.
        mVehicleTypeReady = true;

        if (mInformationReady && mCallback != null) {
            mCallback.onClientDataFinish();
        }
    }

    /**
     * Failures are not counted or merged, so if both requests fail the Callback receives
     * onClientDataFailure twice, and nothing here cancels the other request.
     */
    private void vehicleTypeFailure(Exception e) {
        if (mCallback != null) {
            mCallback.onClientDataFailure(e);
        }
    }

    private void informationSuccess(GetClientInformationDTO data) {
        mClientContainrer.setClientInformation(data);
        mInformationReady = true;

        if (mVehicleTypeReady && mCallback != null) {
            mCallback.onClientDataFinish();
        }
    }

    private void informationFailure(Exception e) {
        if (mCallback != null) {
            mCallback.onClientDataFailure(e);
        }
    }

    public interface Callback {

        void onClientDataFinish();
        void onClientDataFailure(Exception e);
    }
}
