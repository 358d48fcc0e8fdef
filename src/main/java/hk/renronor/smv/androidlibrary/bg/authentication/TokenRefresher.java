/*
 * Runs one refresh-token request at a time and reports the result to TokenCenter. The single
 * instance owns a PostAuthRefreshCaller and a PostAuthRefreshParser built on one shared Bundle.
 * When the caller succeeds, it triggers the parser's parseLast. Any caller or parser failure,
 * including a wrong refresh token, goes to refreshFailure. Both outcomes clear the in-progress
 * flag before notifying TokenCenter, so a later refresh can start.
 */
package hk.renronor.smv.androidlibrary.bg.authentication;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostAuthRefreshCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostAuthRefreshParser;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostAuthRefreshDTO;

public class TokenRefresher {

    private static TokenRefresher sInstance;
    public synchronized static TokenRefresher getInstance() {
        if (sInstance == null) {
            return sInstance = new TokenRefresher();
        } else {
            return sInstance;
        }
    }

    /**
     * True while a refresh is under way, so the expired-token answers of parallel requests share it.
     */
    private boolean mRefreshing; private Bundle mBundle; private PostAuthRefreshCaller mPostAuthRefreshCaller; private PostAuthRefreshParser mPostAuthRefreshParser;

    private TokenRefresher() {
        mRefreshing = false;
        mBundle = new Bundle();
        mPostAuthRefreshCaller = new PostAuthRefreshCaller(mBundle);
        mPostAuthRefreshCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mPostAuthRefreshParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception ex) {
                refreshFailure(ex);
            }
        });
        mPostAuthRefreshParser = new PostAuthRefreshParser(mBundle);
        mPostAuthRefreshParser.setCallback(new PostAuthRefreshParser.Callback() {
            @Override
            public void onSuccess(PostAuthRefreshDTO data) {
                refreshSuccess(data.token, data.refreshToken);
            }

            @Override
            public void onWrongRefreshToken(Exception ex) {
                refreshFailure(ex);
            }

            @Override
            public void onFailure(Exception ex) {
                refreshFailure(ex);
            }
        });
    }

    /**
     * A call made while a request is outstanding is dropped, not queued, and its token is not
     * used.
     */
    void refresh(String token) {
        if (!mRefreshing) {
            mRefreshing = true;
            mPostAuthRefreshCaller.fetch(token);
        }
    }

    private void refreshSuccess(String newToken, String newRefreshToken) {
        mRefreshing = false;
        TokenCenter.gotRefreshed(newToken, newRefreshToken);
    }

    private void refreshFailure(Exception ex) {
        // Every kind of failure ends the same way: TokenCenter clears all tokens and posts
        // InvalidTokenEvent.
        ex.printStackTrace();
        mRefreshing = false;
        TokenCenter.failRefreshToken();
    }
}
