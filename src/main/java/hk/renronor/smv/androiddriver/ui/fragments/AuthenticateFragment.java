/*
 * Login screen that collects a username and password, checks that neither is empty, and hands them
 * to the Callback. It then reacts to the AuthenticateHandler methods the host calls with the
 * result. The host must call setCallback before the user submits, and must call onAuthenticating
 * and then one of the success, incorrect or failed handlers to move the dialogs along. submit
 * stores two analytics runnables that the success and incorrect handlers later run. A remembered
 * username from TokenStorage is filled in on each start and is cleared when the user deletes
 * characters from it.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.interfaces.AuthenticateHandler;
import hk.renronor.smv.androiddriver.ui.utils.DialogUtils;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenStorage;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;
import hk.renronor.smv.androidlibrary.ui.utils.KeyboardUtils;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

public class AuthenticateFragment extends BaseFragment implements AuthenticateHandler {

    /**
     * Implemented by the host. doAuthenticate starts the login, and the request methods ask the
     * host to move on after success, show help, or open registration.
     */
    public interface Callback {
        void doAuthenticate(String username, String password);
        void requestContinue();
        void requestAssist();
        void requestRegister();
    }

    private View mContentLayout;
    private InputText mUsernameInputText;
    private InputText mPasswordInputText;
    private Button mLoginButton;
    private TextView mHelpTextView;
    private TextView mRegisterTextView;

    private Callback mCallback;
    /**
     * Both dialogs are built in onCreateView and kept until onDestroy dismisses them.
     */
    private Dialog mAuthenticateLoadingDialog;
    /**
     * Set by submit and run by the matching result handler. Each is null until the first submit,
     * so a result arriving earlier logs nothing.
     */
    private Runnable mAuthenticateSuccessRunnable;
    private Dialog mAuthenticateIncorrectDialog;
    private Runnable mAuthenticateIncorrectRunnable;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authenticate, container, false);

        mContentLayout = view.findViewById(R.id.llContent);
        mUsernameInputText = (InputText) view.findViewById(R.id.itUsername);
        mPasswordInputText = (InputText) view.findViewById(R.id.itPassword);
        mLoginButton = (Button) view.findViewById(R.id.btnLogin);
        mHelpTextView = (TextView) view.findViewById(R.id.tvHelp);
        mRegisterTextView = (TextView) view.findViewById(R.id.tvRegister);

        // Not cancelable, so the user cannot close the wait message while a request is in flight.
        // Only a result handler closes it.
        mAuthenticateLoadingDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.common_please_wait, null, null)
                .cancelable(false);

        mAuthenticateIncorrectDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_authenticate_result_incorrect_title, null)
                .message(R.string.fragment_authenticate_result_incorrect_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .cancelable(true);

        ensureDialogSafe(mAuthenticateLoadingDialog);
        ensureDialogSafe(mAuthenticateIncorrectDialog);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The registration link shows only when the server configuration allows drivers to
        // register.
        if (ServerConfiguration.getServerConfigDTO().driver.canRegister){
            mRegisterTextView.setVisibility(View.VISIBLE);
        }else{
            mRegisterTextView.setVisibility(View.GONE);
        }

        // submit moves focus onto the content layout, and gaining focus there hides the keyboard.
        mContentLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                KeyboardUtils.hideSoftKeyboard(this);
            }
        });

        mUsernameInputText.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher can fire after the fragment detaches, when there is no activity to
                // read storage from.
                Activity activity = getActivity();

                if (activity == null) {
                    return;
                }

                // Typing clears any error mark that submit set on the field.
                if (mUsernameInputText.isError()) {
                    mUsernameInputText.toggleError(false);
                }

                // Removing characters discards the remembered username
                if (count == 0) {
                    // Text set by fillPersistentUsername inserts characters, so count is above
                    // zero and the stored name survives. A backspace gives count 0 and erases it.
                    if (TokenStorage.hasPersistentUsername(activity)) {
                        TokenStorage.clearPersistentUsername(activity);
                    }
                }
            }
        });

        mPasswordInputText.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mPasswordInputText.isError()) {
                    mPasswordInputText.toggleError(false);
                }
            }
        });

        // The keyboard Done action on the password field submits, just as the login button does.
        mPasswordInputText.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });

        mLoginButton.setOnClickListener(v -> {

            // Clicks that SClick.check rejects for this key are dropped. All three click handlers
            // share the same key.
            if (!SClick.check("sclick:button-click")) {
                return;
            }

            submit();
        });

        mHelpTextView.setOnClickListener(v -> {

            if (!SClick.check("sclick:button-click")) {
                return;
            }

            if (mCallback != null) {
                mCallback.requestAssist();
            }
        });

        mRegisterTextView.setOnClickListener(v -> {

            if (!SClick.check("sclick:button-click")) {
                return;
            }

            if (mCallback != null) {
                mCallback.requestRegister();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refilled on every start, so returning to the screen restores a remembered username.
        fillPersistentUsername();
    }

    @Override
    public void onStop() {
        super.onStop();

        KeyboardUtils.hideSoftKeyboard(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed here so a dialog that is still showing does not outlive the fragment.
        if (mAuthenticateLoadingDialog != null) {
            mAuthenticateLoadingDialog.dismiss();
        }

        if (mAuthenticateIncorrectDialog != null) {
            mAuthenticateIncorrectDialog.dismiss();
        }
    }

    private void submit() {
        // Focus moves off both fields first. This also hides the keyboard through the content
        // layout's focus listener.
        mContentLayout.requestFocus();
        KeyboardUtils.hideSoftKeyboard(this);

        String username = mUsernameInputText.getEditText().getText().toString();
        String password = mPasswordInputText.getEditText().getText().toString();

        // Only emptiness is checked. The username is tested first, so when both fields are empty
        // only the username error and toast show.
        if (username.length() == 0) {
            mUsernameInputText.toggleError(true);
            ToastUtils.show(this, R.string.fragment_authenticate_submit_username_empty);
            return;
        }

        if (password.length() == 0) {
            mPasswordInputText.toggleError(true);
            ToastUtils.show(this, R.string.fragment_authenticate_submit_password_empty);
            return;
        }

        // Analytics events are prepared now and run only when the host reports success or an
        // incorrect login for this attempt.
        mAuthenticateSuccessRunnable = () -> Answers.getInstance().logLogin(new LoginEvent().putMethod("Username").putSuccess(true));
        mAuthenticateIncorrectRunnable = () -> Answers.getInstance().logLogin(new LoginEvent().putMethod("Username").putSuccess(false));

        mCallback.doAuthenticate(username, password);
    }

    private void fillPersistentUsername() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (TokenStorage.hasPersistentUsername(activity)) {
            // Leaves any text already in the field when nothing is stored.
            mUsernameInputText.getEditText().setText(TokenStorage.getPersistentUsername(activity));
        }
    }

    @Override
    public void onAuthenticating() {
        if (mAuthenticateLoadingDialog != null) {
            mAuthenticateLoadingDialog.show();
        }
    }

    @Override
    public void onAuthenticateSuccess()
    {
        // Closes the wait dialog, logs the success event, then asks the host to continue.
        if (mAuthenticateLoadingDialog != null) {
            mAuthenticateLoadingDialog.dismiss();
        }

        if (mAuthenticateSuccessRunnable != null) {
            mAuthenticateSuccessRunnable.run();
        }

        if (mCallback != null) {
            mCallback.requestContinue();
        }
    }

    @Override
    public void onAuthenticateIncorrect()
    {
        if (mAuthenticateLoadingDialog != null) {
            mAuthenticateLoadingDialog.dismiss();
        }

        // The OK button of this dialog only dismisses it, leaving both fields filled for another
        // try.
        if (mAuthenticateIncorrectDialog != null) {
            mAuthenticateIncorrectDialog.show();
        }
        if (mAuthenticateIncorrectRunnable != null) {
            mAuthenticateIncorrectRunnable.run();
        }
    }

    @Override
    public void onAuthenticateFailed(Exception e)
    {
        // Failures other than wrong credentials get a general error dialog built from the
        // exception, and no analytics event is logged.
        if (mAuthenticateLoadingDialog != null) {
            mAuthenticateLoadingDialog.dismiss();
        }
        DialogUtils.generalErrorDialog(this, e).show();
    }
}
