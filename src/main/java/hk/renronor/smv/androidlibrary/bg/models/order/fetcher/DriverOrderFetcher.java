/*
 * Fetches orders for the Driver role by wiring a GetDriverOrderCaller and a GetDriverOrderParser
 * to one shared Bundle. After a successful request the parser parses the latest response and its
 * orders go to resultSuccess; request failures are retried with a delay by the base class, while
 * parse failures report the batch as failed right away.
 */
package hk.renronor.smv.androidlibrary.bg.models.order.fetcher;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverOrderParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.GetOrderDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;

import java.util.List;

public class DriverOrderFetcher extends OrderFetcher {

    private GetDriverOrderCaller mGetDriverOrderCaller;
    private GetDriverOrderParser mGetDriverOrderParser;
    private Bundle mBundle;

    public DriverOrderFetcher(UserRole userRole, SessionProvider sessionProvider,
                              FetcherCallback fetcherCallback) {
        super(userRole, sessionProvider, fetcherCallback);
    }

    /**
     * Runs inside the OrderFetcher constructor, before this subclass's own constructor body, so
     * the fields set here must stay free of initializers.
     */
    @Override
    void setupApi() {
        // Create a shared bundle for caller and parser
        mBundle = new Bundle();

        // Setup caller
        mGetDriverOrderCaller = new GetDriverOrderCaller(mBundle);
        mGetDriverOrderCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                // Safe to reference the parser here because the callback fires only after a
                // request is started, after setupApi has finished.
                mGetDriverOrderParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                // Hands the failure to the base class, which may restart the request after a
                // delay.
                callerFailure();
            }
        });

        // Setup parser
        mGetDriverOrderParser = new GetDriverOrderParser(mBundle);
        mGetDriverOrderParser.setCallback(new GetDriverOrderParser.Callback() {
            @Override
            public void onSuccess(GetOrderDTO data) {
                resultSuccess(data.orders);
            }

            @Override
            public void onFailure(Exception exception) {
                // Parse errors skip the retry path and end the fetch immediately.
                resultFailure();
            }
        });

    }

    /**
     * Invoked once per granted session; retries reuse the same order ids.
     */
    @Override
    void start(long sessionId, List<Long> orderIds) {
        mGetDriverOrderCaller.fetch(sessionId, orderIds);
    }
}
