/*
 * Lets a driver view and edit their own profile, then sends only the fields that changed.
 * onCreateView builds the dialogs, wires the GET and PUT callers and parsers in setupApi, and
 * starts the first fetch. A successful GET is turned by fetchDriverProfileSuccess into
 * mGetDriverProfileDTO plus a filtered carrier list, and renderView fills the form from them. That
 * DTO is the baseline for isSubmittable and submit, which compare the form against it before
 * issuing the PUT. The PUT result either asks the host to restart, refetches to refresh the
 * baseline, or shows a reason dialog.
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
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.utils.DateTimeUtils;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverProfileCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutDriverProfileCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverProfileParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PutDriverProfileParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.models.InputValidationModel;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverProfileDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PutDriverProfileDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.bg.utils.ArrayUtil;
import hk.renronor.smv.androidlibrary.ui.helper.EnumTranslator;
import hk.renronor.smv.androidlibrary.ui.utils.DateTimeFormatter;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;
import hk.renronor.smv.androidlibrary.ui.views.input.InputMultiItem;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the CallerCallback for both the GET and PUT callers, and as the TextWatcher for all four
 * text inputs, so each keystroke re-evaluates the submit button.
 */
public class ProfileFragment extends BaseFragment implements RequestCaller.CallerCallback, TextWatcher {
    private Dialog mLoadingDialog;
    private Dialog mErrorDialog;
    /**
     * One Bundle is shared by both callers and both parsers, created once in setupApi.
     */
    private Bundle mBundle;
    private GetDriverProfileCaller mGetDriverProfileCaller;
    private GetDriverProfileParser mGetDriverProfileParser;
    private PutDriverProfileCaller mPutDriverProfileCaller;
    private PutDriverProfileParser mPutDriverProfileParser;
    /**
     * Last fetched profile; null until the first GET succeeds, and every render, change check and
     * submit returns early while it is null.
     */
    private GetDriverProfileDTO mGetDriverProfileDTO;
    /**
     * Carriers the driver may pick as client carrier; list positions match the dialog rows and the
     * index held by mClientCarrierInputMultiItem.
     */
    private List<CarrierContainer> mClientCarriers;

    private View mScrollView;
    private InputText mNicknameInputText;
    private TextView mFullnameTextView;
    private TextView mPhoneNumberTextView;
    private InputText mUsernameInputText;
    private InputText mPasswordInputText;
    private InputText mRePasswordInputText;
    private InputMultiItem mClientCarrierInputMultiItem;
    private ViewGroup mRelationsLayout;
    private Button mSubmitButton;
    private Callback mCallback;
    /**
     * Set in submit just before the PUT and read when its response arrives, to decide between
     * asking the host to restart and simply refetching.
     */
    private boolean mPendingRestart;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        mScrollView = rootView.findViewById(R.id.svMain);
        mNicknameInputText = rootView.findViewById(R.id.itNickname);
        mFullnameTextView = rootView.findViewById(R.id.tvFullname);
        mPhoneNumberTextView = rootView.findViewById(R.id.tvPhoneNumber);
        mUsernameInputText = rootView.findViewById(R.id.itUsername);
        mPasswordInputText = rootView.findViewById(R.id.itPassword);
        mRePasswordInputText = rootView.findViewById(R.id.itRePassword);
        mClientCarrierInputMultiItem = rootView.findViewById(R.id.imClientCarrier);
        mRelationsLayout = rootView.findViewById(R.id.llRelations);
        mSubmitButton = rootView.findViewById(R.id.btnSubmit);

        // Password moves on to the confirmation field with NEXT; the other inputs close the
        // keyboard with DONE.
        mNicknameInputText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mUsernameInputText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mPasswordInputText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mRePasswordInputText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Non-cancelable so the user cannot interact with the form while a PUT is in flight; it is
        // dismissed by both PUT outcome handlers.
        mLoadingDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.common_please_wait, null, null)
                .cancelable(false);

        // Shown when loading the profile fails: Cancel hands control back to the host through
        // onRequestDismiss, and Retry repeats the whole fetch.
        mErrorDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(R.string.fragment_profile_error_unable_fetch_data, null, null)
                .negativeButton(R.string.common_control_button_cancel, null, dialog -> {
                    if (mCallback != null)
                        mCallback.onRequestDismiss();
                    dialog.dismiss();
                    return null;
                })
                .positiveButton(R.string.common_control_button_retry, null, dialog -> {
                    fetchDriverProfile();
                    dialog.dismiss();
                    return null;
                })
                .cancelable(false);

        ensureDialogSafe(mLoadingDialog);
        ensureDialogSafe(mErrorDialog);

        // Must run before fetchDriverProfile, which uses mGetDriverProfileCaller; the fetch starts
        // here, before onViewCreated attaches listeners.
        setupApi();
        fetchDriverProfile();

        return rootView;
    }

    @Override
    public boolean canBack() {
        // Always false, so back navigation is not handled by this screen.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup events
        mNicknameInputText.getEditText().addTextChangedListener(this);
        mUsernameInputText.getEditText().addTextChangedListener(this);
        mPasswordInputText.getEditText().addTextChangedListener(this);
        mRePasswordInputText.getEditText().addTextChangedListener(this);
        mClientCarrierInputMultiItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is dropped entirely, logging included, when the SClick check does not
                // pass.
                if (!SClick.check("sclick:button-click"))
                    return;

                showClientCarrierDialog();

                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("Profile-Field", "ClientCarrier"));
            }
        });
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SClick.check("sclick:button-click"))
                    return;

                submit();

                Answers.getInstance().logCustom(new CustomEvent("click")
                        .putCustomAttribute("Profile-Button", "Submit"));
            }
        });
    }

    @Override
    public void onSuccess(RequestCaller caller) {
        // Both requests share this callback, so the caller instance decides which parser handles
        // the response; the parser's own callback then routes to the success or failure handler.
        if (caller.equals(mGetDriverProfileCaller))
            mGetDriverProfileParser.parseLast();
        else if (caller.equals(mPutDriverProfileCaller))
            mPutDriverProfileParser.parseLast();
    }

    @Override
    public void onFailure(RequestCaller caller, Exception e) {
        // Transport failures go straight to the same handlers that the parsers use for parse
        // failures.
        if (caller.equals(mGetDriverProfileCaller))
            fetchDriverProfileFail(e);
        else if (caller.equals(mPutDriverProfileCaller))
            updateDriverProfileFail(e);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only this hook is used; the other two TextWatcher methods are intentionally empty.
        toggleSubmit();
    }

    private void setupApi() {
        mBundle = new Bundle();

        mGetDriverProfileCaller = new GetDriverProfileCaller(mBundle);
        mGetDriverProfileCaller.setCallerCallback(this);

        mPutDriverProfileCaller = new PutDriverProfileCaller(mBundle);
        mPutDriverProfileCaller.setCallerCallback(this);

        mGetDriverProfileParser = new GetDriverProfileParser(mBundle);
        // A parsed GET goes to fetchDriverProfileSuccess; a parse error is treated like a request
        // failure and shows the retry dialog.
        mGetDriverProfileParser.setCallback(new GetDriverProfileParser.Callback() {
            @Override
            public void onSuccess(GetDriverProfileDTO dto) {
                fetchDriverProfileSuccess(dto);
            }

            @Override
            public void onFailure(Exception e) {
                fetchDriverProfileFail(e);
            }
        });

        mPutDriverProfileParser = new PutDriverProfileParser(mBundle);
        // A parsed PUT, successful or rejected, goes to updateDriverProfileSuccess, which inspects
        // dto.success itself.
        mPutDriverProfileParser.setCallback(new PutDriverProfileParser.Callback() {
            @Override
            public void onSuccess(PutDriverProfileDTO dto) {
                updateDriverProfileSuccess(dto);
            }

            @Override
            public void onFailure(Exception e) {
                updateDriverProfileFail(e);
            }
        });
    }

    private void fetchDriverProfile() {
        // Hides the form and shows the progress bar until a response arrives; the GET is sent only
        // once a driver session is provided.
        toggleView(false);
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mGetDriverProfileCaller.fetch(session.sessionId);
            }
        });
    }

    private void fetchDriverProfileSuccess(GetDriverProfileDTO dto) {
        // Keeps only relations whose carrier exists in dto.carriers and has clientCarrierAvailable
        // set; for example, relations to carriers 3 and 5 where 5 is unavailable yield a one-item
        // list holding 3, named in the current UI language.
        List<CarrierContainer> carrierContainers = new ArrayList<>();

        for (GetDriverProfileDTO.CarrierRelation rel : dto.carrierRelations) {
            GetDriverProfileDTO.Carrier carrier = getCarrier(rel.carrierId, dto.carriers);
            if (carrier == null || !carrier.clientCarrierAvailable) continue;

            carrierContainers.add(new CarrierContainer(carrier.carrierId, carrier.name.get(UIResource.getCurrentLanguageString(this))));
        }

        // Both fields are stored before renderView, which reads them.
        mGetDriverProfileDTO = dto;
        mClientCarriers = carrierContainers;

        toggleView(true);
        renderView();
    }

    private void fetchDriverProfileFail(Exception e) {
        // The dialog's Retry button calls fetchDriverProfile again, so failures loop until the
        // user cancels.
        mErrorDialog.show();
        e.printStackTrace();
    }

    private void updateDriverProfileSuccess(PutDriverProfileDTO dto) {
        Activity activity = getActivity();
        // Nothing is shown if the fragment has been detached while the request was running.
        if (activity == null)
            return;

        mLoadingDialog.dismiss();
        if (dto.success) {
            // A restart is requested only when the username, password or client carrier changed; a
            // nickname-only edit just refetches, which also resets the form and its baseline.
            if (mPendingRestart) {
                ToastUtils.show(this, R.string.fragment_profile_submit_restart_apply);
                if (mCallback != null)
                    mCallback.onRequestRestart();
            } else {
                fetchDriverProfile();
            }
        } else {
            String reason;
            // Known rejection reasons map to dedicated messages; any other reason is shown by its
            // enum name inside the generic error message.
            switch (dto.failReason) {
                case UsernameTooLong:
                    reason = getStringSafety(R.string.fragment_profile_submit_error_username_too_long);
                    break;
                case NicknameTooLong:
                    reason = getStringSafety(R.string.fragment_profile_submit_error_nickname_too_long);
                    break;
                case PasswordTooShort:
                    reason = getStringSafety(R.string.fragment_profile_submit_error_password_too_short);
                    break;
                case DuplicatedUsername:
                    reason = getStringSafety(R.string.fragment_profile_submit_error_duplicated_username);
                    break;
                case InvalidClientCarrier:
                    reason = getStringSafety(R.string.fragment_profile_submit_error_invalid_cliendcarrier);
                    break;
                default:
                    reason = String.format(getStringSafety(R.string.error_dialog_common_message), dto.failReason.toString());
                    break;
            }

            // Rejections leave the form contents as typed, so the user can correct them and submit
            // again.
            Dialog errorDialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.fragment_register_submit_error_title, null)
                    .message(null, reason, null)
                    .positiveButton(R.string.common_control_button_ok, null, dialog -> {
                        dialog.dismiss();
                        return null;
                    })
                    .cancelable(false);

            errorDialog.show();
            ensureDialogSafe(errorDialog);
        }
    }

    private void updateDriverProfileFail(Exception e) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // Dismisses the loading dialog before offering Retry, which calls submit again with
        // whatever the fields contain at that moment.
        mLoadingDialog.dismiss();

        Dialog failDialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(null, String.format(getStringSafety(R.string.error_dialog_common_message), e.toString()), null)
                .positiveButton(R.string.common_control_button_retry, null, dialog -> {
                    submit();
                    dialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .cancelable(false);

        failDialog.show();
        ensureDialogSafe(failDialog);
    }

    private void toggleView(boolean status) {
        // The progress bar is shown exactly when the scroll view is hidden.
        setProgressBar(!status);
        mScrollView.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    private void renderView() {
        // Guards against responses that arrive after detachment or before any profile is loaded.
        if (!isAdded())
            return;

        if (mGetDriverProfileDTO == null)
            return;

        // Clears error markers left over from earlier failed validation.
        mNicknameInputText.toggleError(false);
        mUsernameInputText.toggleError(false);
        mPasswordInputText.toggleError(false);
        mRePasswordInputText.toggleError(false);

        mNicknameInputText.getEditText().setText(mGetDriverProfileDTO.nickName);
        mFullnameTextView.setText(mGetDriverProfileDTO.fullName);
        mPhoneNumberTextView.setText(mGetDriverProfileDTO.phoneNumber);
        mUsernameInputText.getEditText().setText(mGetDriverProfileDTO.username);
        // Password fields are always emptied, because the profile data carries no password and any
        // text there counts as a change.
        mPasswordInputText.getEditText().setText("");
        mRePasswordInputText.getEditText().setText("");

        // Finds the list position of the stored carrier id; for example, with carriers 3 and 7
        // listed and clientCarrier 7, index 1 is selected, while an id not in the list leaves the
        // current selection unchanged.
        if (mGetDriverProfileDTO.clientCarrier != null && mClientCarriers != null) {
            int index = -1;
            for (int i = 0; i < mClientCarriers.size(); i++) {
                if (mClientCarriers.get(i).carrierId == mGetDriverProfileDTO.clientCarrier) {
                    index = i;
                    break;
                }
            }
            if (index > -1)
                mClientCarrierInputMultiItem.select(index, mClientCarriers.get(index).toString());
        }

        // Relation cards are rebuilt on every render.
        renderRelation();
    }

    private void renderRelation() {
        if (!isAdded())
            return;

        if (mGetDriverProfileDTO == null)
            return;

        Activity activity = getActivity();
        if (activity == null)
            return;

        final IRuntimeDataCommon common = RuntimeData.getCommon("DRIVER");
        final DateTimeFormatter dateTimeFormatter = DateTimeUtils.getFormatter(activity);

        // Clearing first prevents duplicate cards when the profile is refetched after an update.
        mRelationsLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(activity);
        int index = 0;
        // Relations whose carrier is missing are skipped and do not consume a card number, so
        // titles stay consecutive.
        for (GetDriverProfileDTO.CarrierRelation rel : mGetDriverProfileDTO.carrierRelations) {
            GetDriverProfileDTO.Carrier carrier = getCarrier(rel.carrierId, mGetDriverProfileDTO.carriers);
            if (carrier == null)
                continue;

            // Timestamps beyond 9999999999 seconds are treated as never expiring
            String typeValidTo = rel.typeValidTo > 9999999999L
                    ? getStringSafety(R.string.fragment_profile_relation_detail_always)
                    : dateTimeFormatter.getDateFriendly("dd/MM/yyyy", new Date(rel.typeValidTo * 1000L));

            String type = EnumTranslator.translate(common, "DriverType", rel.type, UIResource.getCurrentLanguage(this));
            String carrierName = carrier.name.get(UIResource.getCurrentLanguageString(this));

            View relationView = inflater.inflate(R.layout.element_profile_releation, mRelationsLayout, false);
            TextView titleTextView = relationView.findViewById(R.id.tvTitle);
            TextView nameTextView = relationView.findViewById(R.id.tvName);
            TextView detailTextView = relationView.findViewById(R.id.tvDetail);

            // Pre-increment makes the numbering start at 1.
            titleTextView.setText(String.format(getStringSafety(R.string.fragment_profile_relation_title), ++index));
            // A non-empty sign is appended in parentheses, for example "Name (A1)"; otherwise only
            // the carrier name is shown.
            nameTextView.setText(StringUtils.isEmpty(rel.sign) ? carrierName : String.format("%s (%s)", carrierName, rel.sign));
            detailTextView.setText(String.format(getStringSafety(R.string.fragment_profile_relation_detail), type, typeValidTo));

            mRelationsLayout.addView(relationView);
        }
    }

    private void toggleSubmit() {
        if (!isAdded())
            return;

        // The button is enabled only while isSubmittable reports at least one change.
        mSubmitButton.setEnabled(isSubmittable());
    }

    private void showClientCarrierDialog() {
        // No dialog before the first successful fetch, since there is nothing to choose from.
        if (mClientCarriers == null)
            return;

        Activity activity = getActivity();
        if (activity == null)
            return;

        // An out-of-range stored index becomes -1 so the dialog opens with nothing preselected.
        int carrierSelectedIndex = mClientCarrierInputMultiItem.getSelected();
        if (!ArrayUtil.inRange(mClientCarriers, carrierSelectedIndex))
            carrierSelectedIndex = -1;

        List<String> carrierName = new ArrayList<>();
        for (CarrierContainer carrierContainer : mClientCarriers)
            carrierName.add(carrierContainer.name);

        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.common_control_please_select, null)
                .positiveButton(R.string.common_control_button_ok, null, null);

        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, carrierName, null, carrierSelectedIndex, true,
                (dialog1, which, text) -> {
                    if (ArrayUtil.inRange(mClientCarriers, which)) {
                        mClientCarrierInputMultiItem.toggleError(false);
                        mClientCarrierInputMultiItem.select(which, mClientCarriers.get(which).toString());
                        toggleSubmit();
                    }
                    return null;
                }).show();

        ensureDialogSafe(dialog);
    }

    /**
     * True when anything differs from the fetched profile: changed nickname or username, any text
     * in either password field, or a selected carrier whose id differs from the stored one.
     */
    private boolean isSubmittable() {
        if (mGetDriverProfileDTO == null)
            return false;

        String nickname = mNicknameInputText.getEditText().getText().toString();
        String username = mUsernameInputText.getEditText().getText().toString();
        String password = mPasswordInputText.getEditText().getText().toString();
        String rePassword = mRePasswordInputText.getEditText().getText().toString();
        // Null when no carrier is selected or the stored index is outside the list, and a null
        // selection is never treated as a change.
        Integer clientCarrierSelected = mClientCarriers != null && ArrayUtil.inRange(mClientCarriers, mClientCarrierInputMultiItem.getSelected())
                ? mClientCarriers.get(mClientCarrierInputMultiItem.getSelected()).carrierId
                : null;
        Integer clientCarrier = mGetDriverProfileDTO.clientCarrier;

        boolean changed = false;

        // If the fetched nickname or username is null, edits to that field are not detected at
        // all.
        if (mGetDriverProfileDTO.nickName != null && !mGetDriverProfileDTO.nickName.equals(nickname))
            changed = true;

        if (mGetDriverProfileDTO.username != null && !mGetDriverProfileDTO.username.equals(username))
            changed = true;

        if (StringUtils.isNotEmpty(password))
            changed = true;

        if (StringUtils.isNotEmpty(rePassword))
            changed = true;

        if (clientCarrierSelected != null && !clientCarrierSelected.equals(clientCarrier))
            changed = true;

        return changed;
    }

    private void submit() {
        // Validation runs in order nickname, username, password; the first failure marks its
        // field, focuses it, shows a toast and returns without sending anything.
        if (!isSubmittable())
            return;

        if (mGetDriverProfileDTO == null)
            return;

        final String nickname = mNicknameInputText.getEditText().getText().toString();
        final String username = mUsernameInputText.getEditText().getText().toString();
        final String password = mPasswordInputText.getEditText().getText().toString();
        final String rePassword = mRePasswordInputText.getEditText().getText().toString();
        final Integer clientCarrierSelected = mClientCarriers != null && ArrayUtil.inRange(mClientCarriers, mClientCarrierInputMultiItem.getSelected())
                ? mClientCarriers.get(mClientCarrierInputMultiItem.getSelected()).carrierId
                : null;
        final Integer clientCarrier = mGetDriverProfileDTO.clientCarrier;

        // Length limits come from integer resources, with the same bounds used by registration.
        final int nicknameMinLength = UIResource.getInteger(this, R.integer.setting_register_nickname_min_length);
        final int nicknameMaxLength = UIResource.getInteger(this, R.integer.setting_register_nickname_max_length);
        final int usernameMinLength = UIResource.getInteger(this, R.integer.setting_register_username_min_length);
        final int usernameMaxLength = UIResource.getInteger(this, R.integer.setting_register_username_max_length);
        final int passwordMinLength = UIResource.getInteger(this, R.integer.setting_register_password_min_length);
        final int passwordMaxLength = UIResource.getInteger(this, R.integer.setting_register_password_max_length);

        boolean alterNickname = false;
        boolean alterUsername = false;
        boolean alterPassword = false;

        if (mGetDriverProfileDTO.nickName != null && !mGetDriverProfileDTO.nickName.equals(nickname)) {
            if (StringUtils.isEmpty(nickname)) {
                mNicknameInputText.toggleError(true);
                mNicknameInputText.requestFocus();
                ToastUtils.show(this, String.format(getStringSafety(R.string.common_field_validation_empty), getStringSafety(R.string.fragment_profile_nickname)));
                return;
            }
            if (!InputValidationModel.lengthInRange(nickname, nicknameMinLength, nicknameMaxLength)) {
                mNicknameInputText.toggleError(true);
                mNicknameInputText.requestFocus();
                ToastUtils.show(this, String.format(getStringSafety(R.string.common_field_validation_length), getStringSafety(R.string.fragment_profile_nickname), nicknameMinLength, nicknameMaxLength));
                return;
            }
            alterNickname = true;
        }

        if (mGetDriverProfileDTO.username != null && !mGetDriverProfileDTO.username.equals(username)) {
            if (StringUtils.isEmpty(username)) {
                mUsernameInputText.toggleError(true);
                mUsernameInputText.requestFocus();
                ToastUtils.show(this, String.format(getStringSafety(R.string.common_field_validation_empty), getStringSafety(R.string.fragment_profile_username)));
                return;
            }
            if (!InputValidationModel.lengthInRange(username, usernameMinLength, usernameMaxLength)) {
                mUsernameInputText.toggleError(true);
                mUsernameInputText.requestFocus();
                ToastUtils.show(this, String.format(getStringSafety(R.string.common_field_validation_length), getStringSafety(R.string.fragment_profile_username), usernameMinLength, usernameMaxLength));
                return;
            }
            alterUsername = true;
        }

        // Entered when either password field has text; the length of the password is checked
        // first, then that the two fields match exactly.
        if (StringUtils.isNotEmpty(password) || StringUtils.isNotEmpty(rePassword)) {
            if (!InputValidationModel.lengthInRange(password, passwordMinLength, passwordMaxLength)) {
                mPasswordInputText.toggleError(true);
                mPasswordInputText.requestFocus();
                ToastUtils.show(this, String.format(getStringSafety(R.string.common_field_validation_length), getStringSafety(R.string.fragment_register_step3_password), passwordMinLength, passwordMaxLength));
                return;
            }
            if (!StringUtils.equals(password, rePassword)) {
                mRePasswordInputText.toggleError(true);
                mRePasswordInputText.requestFocus();
                ToastUtils.show(this, String.format(getStringSafety(R.string.common_field_validation_same), getStringSafety(R.string.fragment_profile_password), getStringSafety(R.string.fragment_profile_repassword)));
                return;
            }
            alterPassword = true;
        }

        // The final copies let the values be captured by the session callback below.
        final boolean fAlterClientCarrier = clientCarrierSelected != null && !clientCarrierSelected.equals(clientCarrier);
        final boolean fAlterNickname = alterNickname;
        final boolean fAlterUsername = alterUsername;
        final boolean fAlterPassword = alterPassword;

        // Recorded before sending so updateDriverProfileSuccess can read it; a nickname-only
        // change does not require a restart.
        mPendingRestart = fAlterClientCarrier || fAlterUsername || fAlterPassword;
        mLoadingDialog.show();

        // Each field is sent with its change flag, so fields sent with a false flag carry their
        // current text but are marked as unchanged.
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mPutDriverProfileCaller.fetch(
                        session.sessionId,
                        fAlterUsername, username, false, null,
                        fAlterNickname, nickname, false, null,
                        fAlterPassword, password,
                        fAlterClientCarrier, clientCarrierSelected, false, null
                );
            }
        });
    }

    /**
     * Linear search by id that returns null when the id is absent; every caller skips relations
     * for which it returns null.
     */
    private GetDriverProfileDTO.Carrier getCarrier(int carrierId, Collection<GetDriverProfileDTO.Carrier> carriers) {
        for (GetDriverProfileDTO.Carrier carrier : carriers)
            if (carrier.carrierId == carrierId)
                return carrier;
        return null;
    }

    /**
     * Implemented by the host to restart after credential or carrier changes, or to dismiss this
     * screen when loading is abandoned.
     */
    public interface Callback {
        void onRequestRestart();
        void onRequestDismiss();
    }

    /**
     * Pairs a carrier id with its localized name; toString returns the name, which becomes the
     * label shown by mClientCarrierInputMultiItem.
     */
    private static class CarrierContainer {
        final int carrierId;
        final String name;

        CarrierContainer(int carrierId, String name) {
            this.carrierId = carrierId;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
