/*
 * Fetches client orders (used for Guest and Member roles) by wiring a GetClientOrderCaller and a
 * GetClientOrderParser to one shared Bundle. When the request succeeds the parser parses the
 * latest response and its result is passed to resultSuccess; a request failure goes to the base
 * class's delayed retry, while a parse failure ends the fetch without retrying.
 */
package hk.renronor.smv.androidlibrary.bg.models.order.fetcher;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetClientOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetClientOrderParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.GetOrderDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;

import java.util.List;

public class ClientOrderFetcher extends OrderFetcher {

    private GetClientOrderCaller mGetClientOrderCaller;
    private GetClientOrderParser mGetClientOrderParser;
    private Bundle mBundle;

    public ClientOrderFetcher(UserRole userRole, SessionProvider sessionProvider,
                              FetcherCallback fetcherCallback) {
        super(userRole, sessionProvider, fetcherCallback);
    }

    /**
     * Called from the OrderFetcher constructor before this class's constructor body runs, so these
     * fields must keep having no initializers or they would overwrite what is assigned here.
     */
    @Override
    void setupApi() {
        // Create a shared bundle for caller and parser
        mBundle = new Bundle();

        // Setup caller
        mGetClientOrderCaller = new GetClientOrderCaller(mBundle);
        mGetClientOrderCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                // The parser is created later in this method, but this callback only runs after a
                // request has been started, by which time the field is set.
                mGetClientOrderParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception exception) {
                // Network-level failures are retried by the base class with a delay.
                callerFailure();
            }
        });

        // Setup parser
        mGetClientOrderParser = new GetClientOrderParser(mBundle);
        mGetClientOrderParser.setCallback(new GetClientOrderParser.Callback() {
            @Override
            public void onSuccess(GetOrderDTO data) {
                resultSuccess(data.orders);
            }

            @Override
            public void onFailure(Exception exception) {
                // A parse failure reports the whole batch as failed at once, with no retry.
                resultFailure();
            }
        });
    }

    /**
     * Called by the base class each time a session is granted, including on every retry, with the
     * same batch of ids.
     */
    @Override
    void start(long sessionId, List<Long> orderIds) {
        mGetClientOrderCaller.fetch(sessionId, orderIds);
    }
}
