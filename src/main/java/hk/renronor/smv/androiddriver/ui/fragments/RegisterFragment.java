/*
 * Runs a four-stage driver sign-up screen: stage 0 shows while loading, stage 1 takes personal
 * details, stage 2 takes vehicle details and stage 3 takes account credentials. The stages are
 * cards that slide by animating their xFraction property. On view creation prepareData shows stage
 * 0, starts a 1200 ms timer, and gets the registration data (a token and the vehicle types) by
 * fetching it or by re-parsing a stored result. dataComplete then opens the restored stage, once
 * the timer has fired. Vehicle type, maker and model pickers form a chain in which each pick
 * rebuilds the next list from runtime data and resets the later picks. submit rechecks every
 * stage, sends everything in one request, maps any server fail reason to a message and the stage
 * holding the bad field, or on success asks the host Callback to sign in and then reacts through
 * the AuthenticateHandler methods.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SignUpEvent;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.interfaces.AuthenticateHandler;
import hk.renronor.smv.androiddriver.ui.utils.DialogUtils;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverRegistrationCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostDriverRegistrationCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverRegistrationParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostDriverRegistrationParser;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.models.InputValidationModel;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverRegistrationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetVehicleInformationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostDriverRegistrationDTO;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.ArrayUtil;
import hk.renronor.smv.androidlibrary.ui.helper.EnumTranslator;
import hk.renronor.smv.androidlibrary.ui.utils.KeyboardUtils;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;
import hk.renronor.smv.androidlibrary.ui.views.input.InputMultiItem;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements AuthenticateHandler so the host can report progress of the sign-in that follows a
 * successful registration, and RequestCaller.CallerCallback so both API callers report their raw
 * outcome back here.
 */
public class RegisterFragment extends BaseFragment implements AuthenticateHandler, RequestCaller.CallerCallback
{
    // Key of the step the fragment should show initially
    private static final String TAG_INITIALSTEP = "registerfragment:initialstep";

    // Step shown by default
    private static final int DEFAULT_INITIAL_STEP = 1;

    /**
     * Bundle key under which mBundle, the bundle shared by all callers and parsers, is saved and
     * read back on recreation.
     */
    private static final String TAG_BUNDLE = "registerfragment:bundle";

    /**
     * Milliseconds the stage 0 card stays before dataComplete may move on; prepareData schedules
     * its timer with this delay.
     */
    private static final int STEPZERO_MINIMUM_APPEARS_MS = 1200;

    /**
     * Key for the maker list. It is saved because it is derived from an earlier type pick and
     * nothing rebuilds it on recreation. The vehicle types are instead re-parsed or refetched, and
     * the years are regenerated.
     */
    private static final String TAG_VEHICLEMAKERS = "registerfragment:vehiclemakers";

    /**
     * Key for the model list, saved for the same reason as the maker list, since it is derived
     * from the type and maker picks.
     */
    private static final String TAG_VEHICLEMODELS = "registerfragment:vehiclemodels";

    /**
     * Fetches the registration data. Its result goes to onSuccess or onFailure, and onSuccess
     * passes success on to the matching parser's parseLast.
     */
    private GetDriverRegistrationCaller mGetDriverRegistrationCaller;

    /**
     * Its callback, set in setupApi, delivers the parsed data to dataReady or a parse error to
     * dataFail.
     */
    private GetDriverRegistrationParser mGetDriverRegistrationParser;

    /**
     * Sends the completed form. It is called only from submit, after all three stage checks and
     * the vehicle lookups have passed.
     */
    private PostDriverRegistrationCaller mPostDriverRegistrationCaller;

    /**
     * Its callback hands a parsed reply, which may still carry success false, to submitSuccess and
     * a parse error to submitFail.
     */
    private PostDriverRegistrationParser mPostDriverRegistrationParser;

    /**
     * Runtime data under the "DRIVER" key. It supplies the type information and the full vehicle
     * model list that the maker and model lists are filtered from.
     */
    private IRuntimeDataCommon mRuntimeDataCommon;

    /**
     * Host receiver for sign-in, login and continue requests. Every use is null-checked, so the
     * flow still runs without it but then nothing navigates or signs in.
     */
    private Callback mCallback;

    /**
     * Passed to all four callers and parsers when setupApi builds them, and saved under
     * TAG_BUNDLE. It must be non-null before setupApi runs, which the check after restoring
     * guarantees.
     */
    private Bundle mBundle;

    private View mContentLayout;

    /**
     * Cards for stages 0 to 3. animateScene indexes them in that order, and each is kept GONE
     * except while sliding or while it is the current stage.
     */
    private View mStep0Layout;

    private View mStep1Layout;

    private View mStep2Layout;

    private View mStep3Layout;

    /**
     * Stage now on screen, from 0 to 3. It starts at 0 as the field default and is changed only by
     * the goStep methods after they start the slide. onSaveInstanceState stores it as the next
     * initial stage.
     */
    private int mStep;

    /**
     * Stage that dataComplete opens after loading. 3 and 2 are honoured and any other value opens
     * stage 1. It is set only from saved state, so a fresh fragment holds 0 and goes to stage 1.
     */
    private int mInitialStep;

    private InputText mFullnameInputText;

    private InputText mNicknameInputText;

    private InputText mHKIDInputText;

    private InputText mPhoneNumberInputText;

    private InputMultiItem mVehicleTypeInputMultiItem;

    private InputMultiItem mVehicleMakerInputMultiItem;

    private InputMultiItem mManufactureYearInputMultiItem;

    private InputMultiItem mVehicleModelInputMultiItem;

    private InputText mLicenseInputText;

    private InputText mUsernameInputText;

    private InputText mPasswordInputText;

    private InputText mRePasswordInputText;

    /**
     * The running slide, kept so that the next transition can cancel it before starting its own.
     */
    private AnimatorSet mStageAnimatorSet;

    private Button mNext1Button;

    private Button mBack2Button;

    private Button mNext2Button;

    private Button mBack3Button;

    private Button mNext3Button;

    private Dialog mLoadingDialog;

    private Dialog mRequestAuthenticateDialog;

    private Dialog mWelcomeDialog;

    private Dialog mWelcomeManuallyDialog;

    private Dialog mRegistrationDataFailDialog;

    /**
     * Rebuilt by each submit. The success runnable captures that submit's username and password
     * for doAuthenticate, and both runnables log the sign-up outcome.
     */
    private Runnable mRegistrationSuccessRunnable;

    private Runnable mRegistrationFailRunnable;

    /**
     * Outer vehicle section, shown only while the type index is in range. The sub layout below it
     * also needs an in-range maker index.
     */
    private View mVehicleInfoLayout;

    private View mVehicleInfoSubLayout;

    private TextView mLoginTextView;

    /**
     * Set true by the prepareData timer and never cleared in this class. dataComplete returns
     * early while it is false.
     */
    private boolean mStepZeroMinimumAppearsExceed;

    /**
     * Token taken from the registration data response and sent unchanged with the submission.
     */
    private String mIdmToken;

    /**
     * Vehicle type codes from the registration data. The type dialog lists translated labels in
     * this same order, so a dialog index is also an index into this list.
     */
    private List<String> mVehicleTypes;

    /**
     * Distinct maker names for the selected type's model class, built by vehicleTypeSelected or
     * restored from saved state.
     */
    private List<String> mVehicleMakers;

    /**
     * Model names for the selected type class and maker, built by vehicleMakerSelected or restored
     * from saved state.
     */
    private List<String> mVehicleModels;

    /**
     * Year strings, newest first, built by generateManufactureYears each time prepareData runs.
     */
    private List<String> mManufactureYears;

    /**
     * The fragment does not require this to be set. Anything it would have received while unset is
     * skipped by the null checks.
     */
    public void setCallback(Callback callback)
    {
        mCallback = callback;
    }

    /**
     * Restores the bundle, initial stage and maker/model lists, finds the views, builds the shared
     * dialogs and wires the API objects. The dialogs and setupApi must be ready here because
     * onViewCreated ends with prepareData, which may fetch or show the data failure dialog.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate view
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        // Get runtime common
        mRuntimeDataCommon = RuntimeData.getCommon("DRIVER");

        // Restore previous status if the fragment is being recreated
        if (savedInstanceState != null)
        {
            // This may still be null if the saved state has no bundle under the key. The check
            // below then replaces it with an empty one.
            mBundle = savedInstanceState.getBundle(TAG_BUNDLE);
            // The key holds the mStep value saved on the way out, so a recreated fragment heads
            // back to the stage it showed.
            mInitialStep = savedInstanceState.getInt(TAG_INITIALSTEP, DEFAULT_INITIAL_STEP);

            // Restore vehicle makers and models lists
            mVehicleMakers = savedInstanceState.getStringArrayList(TAG_VEHICLEMAKERS);
            mVehicleModels = savedInstanceState.getStringArrayList(TAG_VEHICLEMODELS);
        }

        // This branch runs on a fresh start, or when saved state lacked TAG_BUNDLE.
        if (mBundle == null)
        {
            mBundle = new Bundle();
        }

        // Get view
        mContentLayout = view.findViewById(R.id.llContent);
        mStep0Layout = view.findViewById(R.id.cvStep0);
        mStep1Layout = view.findViewById(R.id.cvStep1);
        mStep2Layout = view.findViewById(R.id.cvStep2);
        mStep3Layout = view.findViewById(R.id.cvStep3);
        mVehicleInfoLayout = view.findViewById(R.id.llVehicleInfo);
        mVehicleInfoSubLayout = view.findViewById(R.id.llVehicleSubInfo);

        mFullnameInputText = view.findViewById(R.id.itFullname);
        mNicknameInputText = view.findViewById(R.id.itNickname);
        mHKIDInputText = view.findViewById(R.id.itHKID);
        mPhoneNumberInputText = view.findViewById(R.id.itPhoneNumber);
        mVehicleTypeInputMultiItem = view.findViewById(R.id.imVehicleType);
        mVehicleMakerInputMultiItem = view.findViewById(R.id.imVehicleMaker);
        mManufactureYearInputMultiItem = view.findViewById(R.id.imManufactureYear);
        mVehicleModelInputMultiItem = view.findViewById(R.id.imVehicleModel);
        mLicenseInputText = view.findViewById(R.id.itLicense);
        mUsernameInputText = view.findViewById(R.id.itUsername);
        mPasswordInputText = view.findViewById(R.id.itPassword);
        mRePasswordInputText = view.findViewById(R.id.itRePassword);

        mNext1Button = view.findViewById(R.id.btnNext1);

        mBack2Button = view.findViewById(R.id.btnBack2);
        mNext2Button = view.findViewById(R.id.btnNext2);

        mBack3Button = view.findViewById(R.id.btnBack3);
        mNext3Button = view.findViewById(R.id.btnNext3);

        mLoginTextView = view.findViewById(R.id.tvLogin);

        // Non-cancelable, so a back press or an outside tap cannot close it while a fetch,
        // submission or sign-in is pending. The result handlers dismiss it.
        mLoadingDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.common_please_wait, null, null)
                .cancelable(false);

        // Opened by the login link as a confirmation. OK hands over to the host's login screen and
        // Cancel only closes the dialog.
        mRequestAuthenticateDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_register_login_confirm_title, null)
                .message(R.string.fragment_register_login_confirm_message, null, null)
                .positiveButton(R.string.common_control_button_ok, null, inputDialog -> {
                    if (mCallback != null)
                    {
                        mCallback.requestAuthenticate();
                    }

                    inputDialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, nullableDialog -> {
                    nullableDialog.dismiss();
                    return null;
                })
                .cancelable(false);

        // Shown by dataFail. Retry reruns prepareData, which returns to stage 0 and re-parses or
        // refetches. Cancel also clears the loading dialog and asks the host for login.
        mRegistrationDataFailDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(R.string.fragment_register_data_fail, null, null)
                .positiveButton(R.string.common_control_button_retry, null, inputDialog -> {
                    prepareData();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, inputDialog -> {
                    mLoadingDialog.dismiss();

                    if (mCallback != null)
                    {
                        mCallback.requestAuthenticate();
                    }

                    return null;
                })
                .cancelable(false);

        // Shown by onAuthenticateSuccess. Its single button lets the host move past registration
        // through requestContinue.
        mWelcomeDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_register_success_title, null)
                .message(R.string.fragment_register_success_content, null, null)
                .positiveButton(R.string.fragment_register_success_begin_button, null, inputDialog -> {
                    if (mCallback != null)
                    {
                        mCallback.requestContinue();
                    }

                    inputDialog.dismiss();
                    return null;
                })
                .cancelable(true);

        // Same title and text as the welcome dialog, but its button leads to login through
        // requestAuthenticate.
        mWelcomeManuallyDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_register_success_title, null)
                .message(R.string.fragment_register_success_content, null, null)
                .positiveButton(R.string.fragment_register_success_login_button, null, inputDialog -> {
                    if (mCallback != null)
                    {
                        mCallback.requestAuthenticate();
                    }

                    inputDialog.dismiss();
                    return null;
                })
                .cancelable(true);

        // Make dialogs safe
        ensureDialogSafe(mLoadingDialog);
        ensureDialogSafe(mRequestAuthenticateDialog);
        ensureDialogSafe(mRegistrationDataFailDialog);
        ensureDialogSafe(mWelcomeDialog);
        ensureDialogSafe(mWelcomeManuallyDialog);

        // Must come after mBundle is settled above, because every caller and parser is constructed
        // around that bundle instance.
        setupApi();

        // Return
        return view;
    }

    /**
     * Attaches every listener, input filter and error-clearing watcher before prepareData runs at
     * the end. Any stage change or data callback therefore meets a fully wired screen.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Stage slides and submit call requestFocus on this layout. Gaining focus here is what
        // hides the soft keyboard.
        mContentLayout.setOnFocusChangeListener((view1, b) -> {
            // View focus change
            if (b)
            {
                // Hide keyboard
                KeyboardUtils.hideSoftKeyboard(RegisterFragment.this);
            }
        });

        // Done on the last field of a stage acts like that stage's forward button: here goStep2,
        // with the same stage 1 check. Unlike the button, it skips the click gate and the
        // analytics event.
        mPhoneNumberInputText.getEditText().setOnEditorActionListener((view12, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                goStep2();
                return true;
            }

            return false;
        });

        // Tapping opens the picker. The selected listener below is what rebuilds the maker list
        // and resets the later picks.
        mVehicleTypeInputMultiItem.setOnClickListener(view1 -> {
            showVehicleTypeDialog();
        });

        mVehicleTypeInputMultiItem.setOnSelectedListener(position -> {
            vehicleTypeSelected();
        });

        mVehicleMakerInputMultiItem.setOnClickListener(view1 -> {
            showVehicleMakerDialog();
        });

        // A maker pick rebuilds the model list and resets year and model.
        mVehicleMakerInputMultiItem.setOnSelectedListener(position -> {
            vehicleMakerSelected();
        });

        mManufactureYearInputMultiItem.setOnClickListener(view1 -> {
            showManufactureYearDialog();
        });

        // Year and model end the chain, so picking either changes no other field.
        mManufactureYearInputMultiItem.setOnSelectedListener(position -> {
            // Do nothing
        });

        mVehicleModelInputMultiItem.setOnClickListener(view1 -> {
            showVehicleModelDialog();
        });

        mVehicleModelInputMultiItem.setOnSelectedListener(position -> {
            // Do nothing
        });

        // Done on the licence field acts like the stage 2 forward button, running goStep3 with the
        // stage 2 check.
        mLicenseInputText.getEditText().setOnEditorActionListener((view12, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                goStep3();
                return true;
            }

            return false;
        });

        // Done on the repeat-password field submits directly, and submit rechecks all three
        // stages.
        mRePasswordInputText.getEditText().setOnEditorActionListener((view12, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                submit();
                return true;
            }

            return false;
        });

        // All buttons and the login link share one SClick key. When check returns false the tap is
        // dropped before any navigation or logging.
        mNext1Button.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) return;

            // goStep2 runs checkStep1 itself and stays put with a toast on failure. The click
            // event is logged either way.
            goStep2();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Register-Button", "Next 1"));
        });

        mBack2Button.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) return;

            // Going back needs no check, since goStep1 always moves.
            goStep1();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Register-Button", "Back 2"));
        });

        mNext2Button.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) return;

            goStep3();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Register-Button", "Next 2"));
        });

        mBack3Button.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) return;

            // Back from stage 3 goes through goStep2, so stage 1 is checked again on the way.
            goStep2();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Register-Button", "Back 3"));
        });

        mNext3Button.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) return;

            // submit validates all three stages, not just this one, and jumps to the first that
            // fails.
            submit();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Register-Button", "Submit"));
        });

        mLoginTextView.setOnClickListener(view1 -> {
            if (!SClick.check("sclick:button-click")) return;

            // Asks for confirmation before leaving registration for the login screen.
            mRequestAuthenticateDialog.show();

            Answers.getInstance().logCustom(new CustomEvent("click")
                    .putCustomAttribute("Register-Button", "Login"));
        });

        // EditText input limitation
        InputValidationModel.setHKIDInputFilter(mHKIDInputText.getEditText());
        InputValidationModel.setLicenseInputFilter(mLicenseInputText.getEditText());
        InputValidationModel.setPhoneNumberInputFilter(mPhoneNumberInputText.getEditText());

        // Auto error cleaning
        inputTextAutoErrorCleaning(mFullnameInputText);
        inputTextAutoErrorCleaning(mNicknameInputText);
        inputTextAutoErrorCleaning(mHKIDInputText);
        inputTextAutoErrorCleaning(mPhoneNumberInputText);
        inputTextAutoErrorCleaning(mLicenseInputText);
        inputTextAutoErrorCleaning(mUsernameInputText);
        inputTextAutoErrorCleaning(mPasswordInputText);
        inputTextAutoErrorCleaning(mRePasswordInputText);

        // Prepare data
        prepareData();
    }

    /**
     * Saves what cannot be rebuilt: the shared bundle, the current stage as the next initial
     * stage, and the maker and model lists derived from picks.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Ensure previous state not lost
        if (mBundle != null)
        {
            outState.putBundle(TAG_BUNDLE, mBundle);
        }

        // If this is saved while stage 0 is showing, the value is 0, which dataComplete treats
        // like stage 1.
        outState.putInt(TAG_INITIALSTEP, mStep);
        // The casts hold because both lists are only ever assigned ArrayList instances, either
        // built in the pick handlers or read back by getStringArrayList. A null list is stored as
        // null.
        outState.putStringArrayList(TAG_VEHICLEMAKERS, (ArrayList<String>) mVehicleMakers);
        outState.putStringArrayList(TAG_VEHICLEMODELS, (ArrayList<String>) mVehicleModels);

        super.onSaveInstanceState(outState);
    }

    /**
     * Each time the fragment starts, the vehicle sections' visibility is synced with the current
     * selections. dataReady repeats this once the types arrive.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        toggleVehicleInfo();
        toggleVehicleModelInfo();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Hide keyboard
        KeyboardUtils.hideSoftKeyboard(this);
    }

    /**
     * Back moves one stage toward stage 1 and reports the press as handled. On stage 1 or 0 it
     * returns false, so the host handles Back. Moving from 3 to 2 re-runs checkStep1 inside
     * goStep2.
     */
    @Override
    public boolean onBackPressed()
    {
        if (mStep == 3)
        {
            goStep2();
            return true;
        }
        else if (mStep == 2)
        {
            goStep1();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A finished request only triggers parsing. The data reaches the fragment through the parser
     * callbacks set in setupApi. Callers are told apart with equals against the two stored
     * instances.
     */
    @Override
    public void onSuccess(RequestCaller caller)
    {
        // Get driver data
        if (caller.equals(mGetDriverRegistrationCaller))
        {
            mGetDriverRegistrationParser.parseLast();
        }
        // Submit
        else if (caller.equals(mPostDriverRegistrationCaller))
        {
            mPostDriverRegistrationParser.parseLast();
        }
    }

    /**
     * Request-level failures skip parsing and go straight to the same handlers that a parse
     * failure reaches.
     */
    @Override
    public void onFailure(RequestCaller caller, Exception e)
    {
        // Get driver data
        if (caller.equals(mGetDriverRegistrationCaller))
        {
            dataFail(e);
        }
        // Submit
        else if (caller.equals(mPostDriverRegistrationCaller))
        {
            submitFail(e);
        }
    }

    // ----------
    // Methods
    // ----------

    private void setupApi()
    {
        // Get driver data
        mGetDriverRegistrationCaller = new GetDriverRegistrationCaller(mBundle);
        // Both callers report to this fragment's onSuccess and onFailure, which route by caller.
        mGetDriverRegistrationCaller.setCallerCallback(this);

        // Submit
        mPostDriverRegistrationCaller = new PostDriverRegistrationCaller(mBundle);
        mPostDriverRegistrationCaller.setCallerCallback(this);

        // Get driver data
        mGetDriverRegistrationParser = new GetDriverRegistrationParser(mBundle);
        // Parse outcome of the registration data fetch. Success stores the token and types, and
        // failure shows the retry dialog.
        mGetDriverRegistrationParser.setCallback(new GetDriverRegistrationParser.Callback()
        {
            @Override
            public void onSuccess(@NonNull GetDriverRegistrationDTO result)
            {
                dataReady(result);
            }

            @Override
            public void onFailure(@NonNull Exception e)
            {
                dataFail(e);
            }
        });

        // Submit
        mPostDriverRegistrationParser = new PostDriverRegistrationParser(mBundle);
        // Parse outcome of the submission. A reply that parsed but reports success false is still
        // handled in submitSuccess.
        mPostDriverRegistrationParser.setCallback(new PostDriverRegistrationParser.Callback()
        {
            @Override
            public void onSuccess(@NonNull PostDriverRegistrationDTO result)
            {
                submitSuccess(result);
            }

            @Override
            public void onFailure(@NonNull Exception e)
            {
                submitFail(e);
            }
        });
    }

    /**
     * This will do followings:
     * 1) Set minimum step 0 shows 1.2 second for gracefully show animation.
     * 2) Start call get API on background.
     * 3) Generate manufacture years.
     */
    private void prepareData()
    {
        // Show step 0 first; the target step is shown in dataComplete() at last.
        goStep0();

        // On the first run dataComplete waits for this timer. When it fires, the target stage
        // opens whether or not data has arrived, and a later dataReady calls dataComplete again.
        // On a retry the flag is already true, so data that arrives first moves on at once and the
        // timer later targets the same stage with no movement.
        UIApplication.runOnMainThread(() -> {
            mStepZeroMinimumAppearsExceed = true;
            dataComplete();
        }, STEPZERO_MINIMUM_APPEARS_MS);

        // Init load data
        // Use the last parsed result if it exists
        if (mGetDriverRegistrationParser.exist())
        {
            mGetDriverRegistrationParser.parseLast();
        }
        else
        {
            mGetDriverRegistrationCaller.fetch(UIResource.getAppId(RegisterFragment.this));
        }

        // Years do not depend on the fetch, so they are built at once from server time.
        generateManufactureYears();
    }

    /**
     * Stores the token and types, then re-syncs the vehicle sections, since a restored type
     * selection may now be in range. Finally it asks dataComplete to leave stage 0.
     */
    private void dataReady(@NonNull GetDriverRegistrationDTO result)
    {
        mIdmToken = result.idmToken;
        mVehicleTypes = result.availableVehicleTypes;

        // Refresh vehicle info layout again
        toggleVehicleInfo();
        toggleVehicleModelInfo();

        dataComplete();
    }

    /**
     * Reached from a failed request or a failed parse. The dialog's Retry reruns prepareData.
     */
    private void dataFail(@NonNull Exception e)
    {
        e.printStackTrace();

        mRegistrationDataFailDialog.show();
    }

    /**
     * Leaves stage 0 for mInitialStep. goStep2 and goStep3 check the earlier stage first, so a
     * target whose check fails leaves stage 0 showing with a toast. For example, restoring to
     * stage 3 before the types load fails checkStep2 until dataReady's call tries again.
     */
    private void dataComplete()
    {
        if (!mStepZeroMinimumAppearsExceed) return;

        if (mInitialStep == 3)
        {
            goStep3();
        }
        else if (mInitialStep == 2)
        {
            goStep2();
        }
        else
        {
            goStep1();
        }
    }

    /**
     * Maps the type field's index to a code in mVehicleTypes and looks up that code's information
     * in runtime data. It returns null when the index is out of range, the code is empty or the
     * lookup itself returns null.
     */
    @Nullable
    private GetVehicleInformationDTO.VehicleTypeInformation getSelectedVehicleTypeInfo()
    {
        int selected = mVehicleTypeInputMultiItem.getSelected();

        if (ArrayUtil.inRange(mVehicleTypes, selected))
        {
            String vehicleType = mVehicleTypes.get(selected);

            if (!StringUtils.isEmpty(vehicleType))
            {
                return mRuntimeDataCommon.getVehicleTypeInformation(vehicleType);
            }
        }

        return null;
    }

    /**
     * The pickers hold only names, while submission needs a vehicleModelId. This method resolves
     * the picked type, maker and model by scanning a copy of the runtime model list for the first
     * entry whose model, maker and model class all match. It returns null if any index is out of
     * range, the type has no information or no entry matches.
     */
    @Nullable
    private GetVehicleInformationDTO.VehicleModelInformation getSelectedVehicleModelInfo()
    {
        int vehicleTypeIndex = mVehicleTypeInputMultiItem.getSelected();
        int vehicleMakerIndex = mVehicleMakerInputMultiItem.getSelected();
        int vehicleModelIndex = mVehicleModelInputMultiItem.getSelected();

        if (ArrayUtil.inRange(mVehicleTypes, vehicleTypeIndex)
                && ArrayUtil.inRange(mVehicleMakers, vehicleMakerIndex)
                && ArrayUtil.inRange(mVehicleModels, vehicleModelIndex))
        {
            String vehicleType = mVehicleTypes.get(vehicleTypeIndex);
            String vehicleMaker = mVehicleMakers.get(vehicleMakerIndex);
            String vehicleModel = mVehicleModels.get(vehicleModelIndex);

            GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo = mRuntimeDataCommon.getVehicleTypeInformation(vehicleType);

            if (vehicleTypeInfo != null)
            {
                List<GetVehicleInformationDTO.VehicleModelInformation> vehicleModels = new ArrayList<>(mRuntimeDataCommon.listVehicleModelInformation());

                for (GetVehicleInformationDTO.VehicleModelInformation e : vehicleModels)
                {
                    if (e.model.equals(vehicleModel) && e.vehicleMakerName.equals(vehicleMaker) && e.vehicleModelClass.equals(vehicleTypeInfo.vehicleModelClass))
                    {
                        return e;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Turns the picked year string back into an int. The strings come from String.valueOf, so
     * parsing normally succeeds. A parse error is printed and gives null, the same as no
     * selection.
     */
    @Nullable
    private Integer getSelectedManufactureYear()
    {
        int selected = mManufactureYearInputMultiItem.getSelected();

        if (ArrayUtil.inRange(mManufactureYears, selected))
        {
            try
            {
                return Integer.parseInt(mManufactureYears.get(selected));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Generate manufacture ranges (from current year to last X years)
     */
    private void generateManufactureYears()
    {
        // Uses server time, not the device clock, to find the current year, so the device's own
        // date setting does not shift the list.
        Calendar serverTime = Calendar.getInstance();
        serverTime.setTime(ServerTime.getServerTimeInDate());

        int thisYear = serverTime.get(Calendar.YEAR);

        int range = UIResource.getInteger(this, R.integer.setting_register_manufacture_year_range);

        List<String> manufactureYears = new ArrayList<>();

        // Counts down inclusively, giving range + 1 entries. With range 2 and server year Y, the
        // list is Y, Y-1, Y-2. A negative range gives an empty list, so no year can ever be
        // selected.
        for (int i = thisYear; i >= thisYear - range; i--)
        {
            manufactureYears.add(String.valueOf(i));
        }

        mManufactureYears = manufactureYears;
    }

    /**
     * Rebuilds the maker list for the selected type's model class and clears the maker, year and
     * model picks, which may not exist under the new type. It does nothing if the type cannot be
     * resolved.
     */
    private void vehicleTypeSelected()
    {
        GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo = getSelectedVehicleTypeInfo();

        if (vehicleTypeInfo != null)
        {
            // When vehicle type selected:
            // 1) Display vehicle model info layout
            // 2) Reset following info and back to unselected
            //    vehicle maker, vehicle year, vehicle model
            mVehicleMakerInputMultiItem.reset();
            mManufactureYearInputMultiItem.reset();
            mVehicleModelInputMultiItem.reset();

            // Set vehicle makers
            Set<String> uniqueMakers = new HashSet<>();
            List<GetVehicleInformationDTO.VehicleModelInformation> vehicleTypeInformation = new ArrayList<>(mRuntimeDataCommon.listVehicleModelInformation());
            for (int i = 0; i < vehicleTypeInformation.size(); i++)
            {
                GetVehicleInformationDTO.VehicleModelInformation e = vehicleTypeInformation.get(i);
                if (e.vehicleModelClass.equals(vehicleTypeInfo.vehicleModelClass))
                {
                    uniqueMakers.add(e.vehicleMakerName);
                }
            }

            mVehicleMakers = new ArrayList<>(uniqueMakers);

            // Automatic selected if only specified one vehicle maker
            if (mVehicleMakers.size() == 1)
            {
                // Clearing the mark first removes any error left from an earlier failed stage 2
                // check on this field.
                mVehicleMakerInputMultiItem.toggleError(false);
                mVehicleMakerInputMultiItem.select(0, mVehicleMakers.get(0));
            }

            // Toggle info layout
            toggleVehicleInfo();
            toggleVehicleModelInfo();
        }
    }

    /**
     * Filters the runtime model list by both the type's model class and the chosen maker, after
     * resetting year and model. It needs a resolvable type and an in-range maker index, and
     * otherwise leaves everything as is.
     */
    private void vehicleMakerSelected()
    {
        GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo = getSelectedVehicleTypeInfo();
        int selected = mVehicleMakerInputMultiItem.getSelected();

        if (vehicleTypeInfo != null && ArrayUtil.inRange(mVehicleMakers, selected))
        {
            // When vehicle maker selected:
            // 1) Display vehicle model info layout
            // 2) Reset following info and back to unselected
            //    vehicle year, vehicle model
            mManufactureYearInputMultiItem.reset();
            mVehicleModelInputMultiItem.reset();

            String vehicleMaker = mVehicleMakers.get(selected);

            // Set vehicle models
            List<String> uniqueModels = new ArrayList<>();
            List<GetVehicleInformationDTO.VehicleModelInformation> vehicleModelInformation = new ArrayList<>(mRuntimeDataCommon.listVehicleModelInformation());
            for (int i = 0; i < vehicleModelInformation.size(); i++)
            {
                GetVehicleInformationDTO.VehicleModelInformation e = vehicleModelInformation.get(i);
                if (e.vehicleModelClass.equals(vehicleTypeInfo.vehicleModelClass) &&
                        e.vehicleMakerName.equals(vehicleMaker))
                {
                    uniqueModels.add(e.model);
                }
            }

            mVehicleModels = uniqueModels;

            // Automatic selected if only specified one vehicle model
            if (mVehicleModels.size() == 1)
            {
                // As with the maker, this clears an old error mark before auto-selecting the only
                // model.
                mVehicleModelInputMultiItem.toggleError(false);
                mVehicleModelInputMultiItem.select(0, mVehicleModels.get(0));
            }

            // Refresh vehicle info layout display
            toggleVehicleModelInfo();
        }
    }

    /**
     * Shows type labels translated for the current language. Because they are built in the same
     * order as mVehicleTypes, the picked index is stored directly as the index into that list. It
     * returns quietly before the types load or when the fragment has no activity.
     */
    private void showVehicleTypeDialog()
    {
        if (mVehicleTypes == null) return;

        Activity activity = getActivity();

        if (activity == null) return;

        // Translate vehicle type
        List<String> vehicleTypes = new ArrayList<>();
        for (String vehicleType : mVehicleTypes)
        {
            vehicleTypes.add(EnumTranslator.translate(mRuntimeDataCommon, "VehicleType", vehicleType, UIResource.getCurrentLanguage(RegisterFragment.this)));
        }

        // Initial index
        int initialIndex = mVehicleTypeInputMultiItem.getSelected();

        // A stored index at or past the end, for example one left from a longer list, becomes -1,
        // so the list opens with nothing preselected.
        if (initialIndex >= vehicleTypes.size())
        {
            initialIndex = -1;
        }

        // Create dialog
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.common_control_please_select, null)
                .cancelable(true);

        // Clearing focus on every kind of dismissal stops the field from staying focused after the
        // dialog closes.
        dialog.setOnDismissListener(dialog1 -> mVehicleTypeInputMultiItem.clearFocus());

        // Passing false means the callback fires as soon as an item is tapped, with no positive
        // button to confirm. The index is range-checked before the field is updated.
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, vehicleTypes, null, initialIndex, false, (dialog1, index, text) -> {
            // Focus item
            if (ArrayUtil.inRange(vehicleTypes, index))
            {
                mVehicleTypeInputMultiItem.toggleError(false);
                // The field shows the translated label, while the rest of the code reads the
                // stored index.
                mVehicleTypeInputMultiItem.select(index, vehicleTypes.get(index));
            }

            return null;
        });

        dialog.show();

        ensureDialogSafe(dialog);
    }

    /**
     * Follows the type dialog's pattern but lists the maker names untranslated. It returns early
     * while no type has been picked, because the list is still null.
     */
    private void showVehicleMakerDialog()
    {
        if (mVehicleMakers == null) return;

        Activity activity = getActivity();

        if (activity == null) return;

        // Link index
        int initialIndex = mVehicleMakerInputMultiItem.getSelected();

        if (initialIndex >= mVehicleMakers.size())
        {
            initialIndex = -1;
        }

        // Create dialog
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.common_control_please_select, null)
                .cancelable(true);

        dialog.setOnDismissListener(dialog1 -> mVehicleMakerInputMultiItem.clearFocus());

        // The callback reads mVehicleMakers when the item is tapped, so it always indexes the list
        // currently held in the field.
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, mVehicleMakers, null, initialIndex, false, (dialog1, index, text) -> {
            // Focus item
            if (ArrayUtil.inRange(mVehicleMakers, index))
            {
                mVehicleMakerInputMultiItem.toggleError(false);
                mVehicleMakerInputMultiItem.select(index, mVehicleMakers.get(index));
            }

            return null;
        });

        dialog.show();

        ensureDialogSafe(dialog);
    }

    /**
     * The year list exists from prepareData on, so this picker works even before the fetch
     * completes.
     */
    private void showManufactureYearDialog()
    {
        if (mManufactureYears == null) return;

        Activity activity = getActivity();

        if (activity == null) return;

        // Link index
        int initialIndex = mManufactureYearInputMultiItem.getSelected();

        if (initialIndex >= mManufactureYears.size())
        {
            initialIndex = -1;
        }

        // Create dialog
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.common_control_please_select, null)
                .cancelable(true);

        dialog.setOnDismissListener(dialog1 -> mManufactureYearInputMultiItem.clearFocus());

        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, mManufactureYears, null, initialIndex, false, (dialog1, index, text) -> {
            // Focus item
            if (ArrayUtil.inRange(mManufactureYears, index))
            {
                mManufactureYearInputMultiItem.toggleError(false);
                // The element is already a String, so String.valueOf just passes its text through
                // as the label.
                mManufactureYearInputMultiItem.select(index, String.valueOf(mManufactureYears.get(index)));
            }

            return null;
        });

        dialog.show();

        ensureDialogSafe(dialog);
    }

    /**
     * Lists models for the current type and maker. It returns early until a maker has been picked
     * or the list restored, because the list is null until then.
     */
    private void showVehicleModelDialog()
    {
        if (mVehicleModels == null) return;

        Activity activity = getActivity();

        if (activity == null) return;

        // Link index
        int initialIndex = mVehicleModelInputMultiItem.getSelected();

        if (initialIndex >= mVehicleModels.size())
        {
            initialIndex = -1;
        }

        // Create dialog
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.common_control_please_select, null)
                .cancelable(true);

        dialog.setOnDismissListener(dialog1 -> mVehicleModelInputMultiItem.clearFocus());

        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, mVehicleModels, null, initialIndex, false, (dialog1, index, text) -> {
            // Focus item
            if (ArrayUtil.inRange(mVehicleModels, index))
            {
                mVehicleModelInputMultiItem.toggleError(false);
                mVehicleModelInputMultiItem.select(index, mVehicleModels.get(index));
            }

            return null;
        });

        dialog.show();

        ensureDialogSafe(dialog);
    }

    /**
     * Attaches a watcher that removes the field's error mark on the first edit after a failed
     * check. Only onTextChanged acts, and it checks isError first so that fields with no error are
     * not touched.
     */
    private void inputTextAutoErrorCleaning(InputText inputText)
    {
        inputText.getEditText().addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                if (inputText.isError())
                {
                    inputText.toggleError(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Do nothing.
            }
        });
    }

    /**
     * Stage 0 is reached only by sliding backwards, because a prevStep below 0 never occurs. When
     * already on stage 0 the range is 0 and no card moves.
     */
    private void goStep0()
    {
        int prevStep = mStep;
        int currentStep = 0;
        boolean forward = prevStep < currentStep;

        animateScene(prevStep, currentStep, forward);

        mStep = currentStep;
    }

    /**
     * No check runs, so stage 1 is always reachable. Back, submit failures and server errors for
     * stage 1 fields all land here.
     */
    private void goStep1()
    {
        int prevStep = mStep;
        int currentStep = 1;
        boolean forward = prevStep < currentStep;

        animateScene(prevStep, currentStep, forward);

        mStep = currentStep;
    }

    /**
     * Refuses to move unless checkStep1 passes. On failure the bad field is already flagged,
     * focused and reported, and mStep keeps its old value.
     */
    private void goStep2()
    {
        // Check step 1 before proceed
        if (!checkStep1()) return;

        int prevStep = mStep;
        int currentStep = 2;
        boolean forward = prevStep < currentStep;

        animateScene(prevStep, currentStep, forward);

        mStep = currentStep;
    }

    /**
     * Only stage 2 is checked here. Stage 1 was checked on the way through goStep2, and submit
     * rechecks every stage anyway.
     */
    private void goStep3()
    {
        // Check step 2 before proceed
        if (!checkStep2()) return;

        int prevStep = mStep;
        int currentStep = 3;
        boolean forward = prevStep < currentStep;

        animateScene(prevStep, currentStep, forward);

        mStep = currentStep;
    }

    /**
     * Slides all four cards together so that card i ends at xFraction i - currentIndex: the
     * current card at 0, earlier cards at negative values and later ones at positive values. Each
     * card starts at i - prevIndex, which is where the previous transition left it.
     */
    private void animateScene(int prevIndex, int currentIndex, boolean forward)
    {
        View[] scenes = new View[]
                {
                        mStep0Layout,
                        mStep1Layout,
                        mStep2Layout,
                        mStep3Layout
                };

        // Calculate range
        int range = Math.abs(currentIndex - prevIndex);

        int initial0XFraction = 0 - prevIndex;
        int initial1XFraction = 1 - prevIndex;
        int initial2XFraction = 2 - prevIndex;
        int initial3XFraction = 3 - prevIndex;
        // Forward from 1 to 2: range 1, starts -1, 0, 1, 2 and ends -2, -1, 0, 1, so card 2
        // arrives at 0. Backward from 3 to 1: range 2, starts -3, -2, -1, 0 and ends -1, 0, 1, 2.
        // In both cases the end value is i - currentIndex.
        int animate0XFraction = forward ? initial0XFraction - range : initial0XFraction + range;
        int animate1XFraction = forward ? initial1XFraction - range : initial1XFraction + range;
        int animate2XFraction = forward ? initial2XFraction - range : initial2XFraction + range;
        int animate3XFraction = forward ? initial3XFraction - range : initial3XFraction + range;

        // Set animator
        ObjectAnimator animator0 = ObjectAnimator.ofFloat(scenes[0], "xFraction", initial0XFraction, animate0XFraction);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(scenes[1], "xFraction", initial1XFraction, animate1XFraction);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(scenes[2], "xFraction", initial2XFraction, animate2XFraction);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(scenes[3], "xFraction", initial3XFraction, animate3XFraction);

        // AnimatorSet.cancel also sends onAnimationEnd to the old listener, which hides every card
        // but the old target. The new set's onAnimationStart makes all cards visible again, and
        // its start values come from prevIndex, not from where the cancelled slide stopped.
        if (mStageAnimatorSet != null)
        {
            mStageAnimatorSet.cancel();
        }

        mStageAnimatorSet = new AnimatorSet();
        mStageAnimatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                // Before start, set all scenes visible.
                for (View scene : scenes)
                {
                    // Every card must be visible while sliding, because the previous end left only
                    // one card visible.
                    if (scene.getVisibility() != View.VISIBLE)
                    {
                        scene.setVisibility(View.VISIBLE);
                    }
                }

                // Focus hack and hide keyboard
                mContentLayout.requestFocus();
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // After stop, keep only the current scene visible.
                for (int i = 0; i < scenes.length; i++)
                {
                    // Cards set to GONE take no layout space and cannot receive focus while off
                    // screen.
                    int visibility = (currentIndex == i) ? View.VISIBLE : View.GONE;

                    if (scenes[i].getVisibility() != visibility)
                    {
                        scenes[i].setVisibility(visibility);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                // Do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
                // Do nothing
            }
        });
        // The set's duration and interpolator apply to all four animators, so the cards move in
        // lockstep.
        mStageAnimatorSet.setDuration(UIResource.getStandardAnimationDuration(RegisterFragment.this));
        mStageAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mStageAnimatorSet.playTogether(animator0, animator1, animator2, animator3);

        // Start
        mStageAnimatorSet.start();
    }

    /**
     * Checks the four personal fields in three passes: emptiness, then length bounds from integer
     * resources, then HKID and phone format. It stops at the first problem, which is flagged,
     * focused and reported by toast. For example, with an empty nickname and an over-long full
     * name, the nickname's empty error is the one shown.
     */
    private boolean checkStep1()
    {
        String fullname = mFullnameInputText.getEditText().getText().toString();
        String nickname = mNicknameInputText.getEditText().getText().toString();

        String hkid = mHKIDInputText.getEditText().getText().toString();
        String phoneNumber = mPhoneNumberInputText.getEditText().getText().toString();

        // The bounds are read from resources on each call and passed to the length message as its
        // format arguments.
        int fullnameMinLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_fullname_min_length);
        int fullnameMaxLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_fullname_max_length);

        int nicknameMinLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_nickname_min_length);
        int nicknameMaxLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_nickname_max_length);

        int hkidMinLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_hkid_min_length);
        int hkidMaxLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_hkid_max_length);

        int phoneNumberMinLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_phonenumber_min_length);
        int phoneNumberMaxLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_phonenumber_max_length);

        if (StringUtils.isEmpty(fullname))
        {
            mFullnameInputText.toggleError(true);
            mFullnameInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_empty),
                    getStringSafety(R.string.fragment_register_step1_fullname)));
            return false;
        }
        else if (StringUtils.isEmpty(nickname))
        {
            mNicknameInputText.toggleError(true);
            mNicknameInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_empty),
                    getStringSafety(R.string.fragment_register_step1_nickname)));
            return false;
        }
        else if (StringUtils.isEmpty(hkid))
        {
            mHKIDInputText.toggleError(true);
            mHKIDInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_empty),
                    getStringSafety(R.string.fragment_register_step1_hkid)));
            return false;
        }
        else if (StringUtils.isEmpty(phoneNumber))
        {
            mPhoneNumberInputText.toggleError(true);
            mPhoneNumberInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_empty),
                    getStringSafety(R.string.fragment_register_step1_phonenumber)));
            return false;
        }
        else if (!InputValidationModel.lengthInRange(fullname, fullnameMinLen, fullnameMaxLen))
        {
            mFullnameInputText.toggleError(true);
            mFullnameInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_length),
                    getStringSafety(R.string.fragment_register_step1_fullname), fullnameMinLen, fullnameMaxLen));
            return false;
        }
        else if (!InputValidationModel.lengthInRange(nickname, nicknameMinLen, nicknameMaxLen))
        {
            mNicknameInputText.toggleError(true);
            mNicknameInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_length),
                    getStringSafety(R.string.fragment_register_step1_nickname), nicknameMinLen, nicknameMaxLen));
            return false;
        }
        else if (!InputValidationModel.lengthInRange(hkid, hkidMinLen, hkidMaxLen))
        {
            mHKIDInputText.toggleError(true);
            mHKIDInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_length),
                    getStringSafety(R.string.fragment_register_step1_hkid), hkidMinLen, hkidMaxLen));
            return false;
        }
        else if (!InputValidationModel.lengthInRange(phoneNumber, phoneNumberMinLen, phoneNumberMaxLen))
        {
            mPhoneNumberInputText.toggleError(true);
            mPhoneNumberInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_length),
                    getStringSafety(R.string.fragment_register_step1_phonenumber), phoneNumberMinLen, phoneNumberMaxLen));
            return false;
        }
        else if (!InputValidationModel.isValidHKID(hkid))
        {
            mHKIDInputText.toggleError(true);
            mHKIDInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_invalid),
                    getStringSafety(R.string.fragment_register_step1_hkid)));
            return false;
        }
        else if (!InputValidationModel.isValidPhoneNumber(phoneNumber))
        {
            mPhoneNumberInputText.toggleError(true);
            mPhoneNumberInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_invalid),
                    getStringSafety(R.string.fragment_register_step1_phonenumber)));
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Requires type, maker, model and year each to hold an in-range index, checked in that order,
     * and then the licence length. Only after that does it resolve the model record and year and
     * check the licence format, so selection problems are reported first.
     */
    private boolean checkStep2()
    {
        int vehicleTypeIndex = mVehicleTypeInputMultiItem.getSelected();
        int vehicleMakerIndex = mVehicleMakerInputMultiItem.getSelected();
        int vehicleModelIndex = mVehicleModelInputMultiItem.getSelected();
        int manufactureYearIndex = mManufactureYearInputMultiItem.getSelected();

        String license = mLicenseInputText.getEditText().getText().toString();

        int licenseMinLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_license_min_length);
        int licenseMaxLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_license_max_length);

        // A null list counts as nothing selected, for example the maker list before any type has
        // been picked.
        if (mVehicleTypes == null || !ArrayUtil.inRange(mVehicleTypes, vehicleTypeIndex))
        {
            mVehicleTypeInputMultiItem.toggleError(true);
            mVehicleTypeInputMultiItem.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_select),
                    getStringSafety(R.string.fragment_register_step2_vehicletype)));
            return false;
        }
        else if (mVehicleMakers == null || !ArrayUtil.inRange(mVehicleMakers, vehicleMakerIndex))
        {
            mVehicleMakerInputMultiItem.toggleError(true);
            mVehicleMakerInputMultiItem.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_select),
                    getStringSafety(R.string.fragment_register_step2_vehiclemaker)));
            return false;
        }
        else if (mVehicleModels == null || !ArrayUtil.inRange(mVehicleModels, vehicleModelIndex))
        {
            mVehicleModelInputMultiItem.toggleError(true);
            mVehicleModelInputMultiItem.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_select),
                    getStringSafety(R.string.fragment_register_step2_vehiclemodel)));
            return false;
        }
        else if (mManufactureYears == null || !ArrayUtil.inRange(mManufactureYears, manufactureYearIndex))
        {
            mManufactureYearInputMultiItem.toggleError(true);
            mManufactureYearInputMultiItem.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_select),
                    getStringSafety(R.string.fragment_register_step2_year)));
            return false;
        }
        else if (!InputValidationModel.lengthInRange(license, licenseMinLen, licenseMaxLen))
        {
            mLicenseInputText.toggleError(true);
            mLicenseInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_length),
                    getStringSafety(R.string.fragment_register_step2_license), licenseMinLen, licenseMaxLen));
            return false;
        }
        else
        {
            // Check again of vehicle info, for safety only
            if (getSelectedVehicleModelInfo() == null)
            {
                // When the picked names no longer resolve to a model record, the type field is
                // flagged, because it starts the type-maker-model chain.
                mVehicleTypeInputMultiItem.toggleError(true);
                mVehicleTypeInputMultiItem.requestFocus();
                ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_select),
                        getStringSafety(R.string.fragment_register_step2_vehicletype)));
                return false;
            }

            // Check again of manufacture year, for safety only
            if (getSelectedManufactureYear() == null)
            {
                mManufactureYearInputMultiItem.toggleError(true);
                mManufactureYearInputMultiItem.requestFocus();
                ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_select),
                        getStringSafety(R.string.fragment_register_step2_year)));
                return false;
            }

            // The licence format check comes last, once both selections have resolved.
            if (!InputValidationModel.isValidLicense(license))
            {
                mLicenseInputText.toggleError(true);
                mLicenseInputText.requestFocus();
                ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_invalid),
                        getStringSafety(R.string.fragment_register_step2_license)));
                return false;
            }

            return true;
        }
    }

    /**
     * Checks emptiness for all three fields, then length bounds for username and password, then
     * that the two passwords match. The repeat has no length bounds of its own, since it must
     * equal the password. With password abc and repeat abd, equality fails and the repeat field is
     * flagged.
     */
    private boolean checkStep3()
    {
        String username = mUsernameInputText.getEditText().getText().toString();
        String password = mPasswordInputText.getEditText().getText().toString();
        String rePassword = mRePasswordInputText.getEditText().getText().toString();

        int usernameMinLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_username_min_length);
        int usernameMaxLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_username_max_length);

        int passwordMinLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_password_min_length);
        int passwordMaxLen = UIResource.getInteger(RegisterFragment.this, R.integer.setting_register_password_max_length);

        if (StringUtils.isEmpty(username))
        {
            mUsernameInputText.toggleError(true);
            mUsernameInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_empty),
                    getStringSafety(R.string.fragment_register_step3_username)));
            return false;
        }
        else if (StringUtils.isEmpty(password))
        {
            mPasswordInputText.toggleError(true);
            mPasswordInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_empty),
                    getStringSafety(R.string.fragment_register_step3_password)));
            return false;
        }
        else if (StringUtils.isEmpty(rePassword))
        {
            mRePasswordInputText.toggleError(true);
            mRePasswordInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_empty),
                    getStringSafety(R.string.fragment_register_step3_repassword)));
            return false;
        }
        else if (!InputValidationModel.lengthInRange(username, usernameMinLen, usernameMaxLen))
        {
            mUsernameInputText.toggleError(true);
            mUsernameInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_length),
                    getStringSafety(R.string.fragment_register_step3_username), usernameMinLen, usernameMaxLen));
            return false;
        }
        else if (!InputValidationModel.lengthInRange(password, passwordMinLen, passwordMaxLen))
        {
            mPasswordInputText.toggleError(true);
            mPasswordInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_length),
                    getStringSafety(R.string.fragment_register_step3_password), passwordMinLen, passwordMaxLen));
            return false;
        }
        else if (!StringUtils.equals(password, rePassword))
        {
            mRePasswordInputText.toggleError(true);
            mRePasswordInputText.requestFocus();
            ToastUtils.show(RegisterFragment.this, String.format(getStringSafety(R.string.common_field_validation_same),
                    getStringSafety(R.string.fragment_register_step3_password), getStringSafety(R.string.fragment_register_step3_repassword)));
            return false;
        }
        else
        {
            return true;
        }
    }

    private void submit()
    {
        // Lost focus of keyboard
        mContentLayout.requestFocus();

        // Focus moves to the content layout before hiding the keyboard, so no text field keeps
        // input focus while the request runs.
        KeyboardUtils.hideSoftKeyboard(RegisterFragment.this);

        // Checks every stage again in order and jumps to the first that fails. goStep2 and goStep3
        // then re-run their own checks, which pass, because the earlier stages just passed here.
        if (!checkStep1())
        {
            goStep1();
            return;
        }
        else if (!checkStep2())
        {
            goStep2();
            return;
        }
        else if (!checkStep3())
        {
            goStep3();
            return;
        }

        GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo = getSelectedVehicleTypeInfo();
        GetVehicleInformationDTO.VehicleModelInformation vehicleModelInfo = getSelectedVehicleModelInfo();
        Integer manufactureYear = getSelectedManufactureYear();

        // Although every check passed, the lookups are repeated here. Any null result stops with a
        // general error dialog, and no partial request is sent.
        if (vehicleTypeInfo == null || vehicleModelInfo == null || manufactureYear == null)
        {
            DialogUtils.generalErrorDialog(this, new NullPointerException("Unexcepted null object")).show();
            return;
        }

        // Prepare data
        int appId = UIResource.getAppId(RegisterFragment.this);

        // The values are read now and captured by the runnables, so later edits do not change the
        // credentials used to sign in.
        String username = mUsernameInputText.getEditText().getText().toString();
        String password = mPasswordInputText.getEditText().getText().toString();
        String hkid = mHKIDInputText.getEditText().getText().toString();
        String fullname = mFullnameInputText.getEditText().getText().toString();
        String nickname = mNicknameInputText.getEditText().getText().toString();
        String phoneNumber = mPhoneNumberInputText.getEditText().getText().toString();

        String vehicleType = vehicleTypeInfo.type;
        int vehicleModelId = vehicleModelInfo.vehicleModelId;
        String vehicleLicense = mLicenseInputText.getEditText().getText().toString();

        // submitSuccess runs this only when the server reports success. The sign-in itself is left
        // to the host through doAuthenticate.
        mRegistrationSuccessRunnable = () -> {
            // After successful register, sign in now
            if (mCallback != null)
            {
                mCallback.doAuthenticate(username, password);
            }

            // Alert Fabric
            Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Form").putSuccess(true));
        };

        mRegistrationFailRunnable = () -> {
            // Alert Fabric
            Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Form").putSuccess(false));
        };

        // Submission API
        mPostDriverRegistrationCaller.fetch(appId, mIdmToken, username, password, hkid, fullname, nickname, phoneNumber,
                vehicleType, vehicleModelId, vehicleLicense, manufactureYear);

        // The loading dialog stays up until submitSuccess or submitFail dismisses it, and sign-in
        // afterwards may show it again through onAuthenticating.
        mLoadingDialog.show();
    }

    /**
     * Handles a parsed reply. Success runs the sign-in runnable. Otherwise it maps failReason to a
     * message and to the stage holding the offending field, moves there, shows the error and logs
     * a failed sign-up. If the fragment has no activity, it returns before touching any dialog.
     */
    private void submitSuccess(@NonNull PostDriverRegistrationDTO result)
    {
        Activity activity = getActivity();

        if (activity == null) return;

        mLoadingDialog.dismiss();

        if (result.success)
        {
            if (mRegistrationSuccessRunnable != null)
            {
                mRegistrationSuccessRunnable.run();
            }
        }
        else
        {
            // Stage 1 is the starting value, though every branch below sets its own stage.
            int showStep = 1;
            String message;

            switch (result.failReason)
            {
                case UsernameTooLong:
                    message = getStringSafety(R.string.fragment_register_submit_error_username_too_long);
                    showStep = 3;
                    break;

                case FullnameTooLong:
                    message = getStringSafety(R.string.fragment_register_submit_error_fullname_too_long);
                    showStep = 1;
                    break;

                case NicknameTooLong:
                    message = getStringSafety(R.string.fragment_register_submit_error_nickname_too_long);
                    showStep = 1;
                    break;

                case PasswordTooShort:
                    message = getStringSafety(R.string.fragment_register_submit_error_password_too_short);
                    showStep = 3;
                    break;

                case InvalidHKID:
                    message = getStringSafety(R.string.fragment_register_submit_error_invalid_hkid);
                    showStep = 1;
                    break;

                case InvalidPhoneNumber:
                    message = getStringSafety(R.string.fragment_register_submit_error_invalid_phonenumber);
                    showStep = 1;
                    break;

                case InvalidManufactureYear:
                    message = getStringSafety(R.string.fragment_register_submit_error_invalid_manufacture_year);
                    showStep = 2;
                    break;

                case DuplicatedUsername:
                    message = getStringSafety(R.string.fragment_register_submit_error_duplicated_username);
                    showStep = 3;
                    break;

                case DuplicatedHKID:
                    message = getStringSafety(R.string.fragment_register_submit_error_duplicated_hkid);
                    showStep = 1;
                    break;

                case DuplicatedVehicleLicense:
                    message = getStringSafety(R.string.fragment_register_submit_error_duplicated_vehicle_license);
                    showStep = 2;
                    break;

                // Any other reason shows the generic message filled with the reason's name and
                // lands on stage 3.
                default:
                    message = String.format(getStringSafety(R.string.error_dialog_common_message), result.failReason.toString());
                    showStep = 3;
                    break;
            }

            // The goStep methods recheck the earlier stages before moving. Those fields passed at
            // submit, so the move normally goes through.
            if (showStep == 3)
            {
                goStep3();
            }
            else if (showStep == 2)
            {
                goStep2();
            }
            else
            {
                goStep1();
            }

            MaterialDialog errorDialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.fragment_register_submit_error_title, null)
                    .message(null, message, null)
                    .positiveButton(R.string.common_control_button_ok, null, inputDialog -> {
                        inputDialog.dismiss();
                        return null;
                    })
                    .cancelable(false);
            ensureDialogSafe(errorDialog);
            errorDialog.show();

            // Call fail clause
            if (mRegistrationFailRunnable != null)
            {
                mRegistrationFailRunnable.run();
            }
        }
    }

    /**
     * Reached for request failures and for replies that fail to parse. Retry runs submit again,
     * which rechecks, rebuilds the runnables and resends. The failed sign-up is logged each time
     * this runs.
     */
    private void submitFail(@NonNull Exception e)
    {
        Activity activity = getActivity();

        if (activity == null) return;

        mLoadingDialog.dismiss();

        MaterialDialog failDialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.fragment_register_submit_error_title, null)
                .message(null, String.format(getStringSafety(R.string.error_dialog_common_message), e.toString()), null)
                .positiveButton(R.string.common_control_button_retry, null, inputDialog -> {
                    submit();
                    inputDialog.dismiss();
                    return null;
                })
                .negativeButton(R.string.common_control_button_cancel, null, nullableDialog -> {
                    nullableDialog.dismiss();
                    return null;
                })
                .cancelable(false);
        ensureDialogSafe(failDialog);
        failDialog.show();

        // Call fail clause
        if (mRegistrationFailRunnable != null)
        {
            mRegistrationFailRunnable.run();
        }
    }

    /* Vehicle info layout hide and show
     * Vehicle type did not select == hidden
     * Vehicle type selected (had vehicle type) == display
     */
    private void toggleVehicleInfo()
    {
        int vehicleTypeSelected = mVehicleTypeInputMultiItem.getSelected();

        // Called from onStart, dataReady and vehicleTypeSelected. A selected index that no longer
        // fits the current type list hides the section.
        if (ArrayUtil.inRange(mVehicleTypes, vehicleTypeSelected))
        {
            // Display
            mVehicleInfoLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hide
            mVehicleInfoLayout.setVisibility(View.GONE);
        }
    }

    /* Vehicle model info layout hide and show
     * Vehicle type did not select then hidden
     * Vehicle type selected then check vehicle maker:
     * 1) Vehicle maker did not select == hidden
     * 2) Vehicle maker selected (=has vehicle maker) == display
     */
    private void toggleVehicleModelInfo()
    {
        int vehicleTypeSelected = mVehicleTypeInputMultiItem.getSelected();
        int vehicleMakerSelected = mVehicleMakerInputMultiItem.getSelected();

        // Both indexes must be in range. Resetting the maker in vehicleTypeSelected therefore
        // hides the model section until a maker is picked again, unless one was auto-selected.
        if (ArrayUtil.inRange(mVehicleTypes, vehicleTypeSelected) && ArrayUtil.inRange(mVehicleMakers, vehicleMakerSelected))
        {
            // Display
            mVehicleInfoSubLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hide
            mVehicleInfoSubLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the shared loading dialog while the host signs in. The null check covers calls that
     * come before onCreateView has built it.
     */
    @Override
    public void onAuthenticating()
    {
        if (mLoadingDialog != null)
        {
            mLoadingDialog.show();
        }
    }

    /**
     * The welcome dialog's button then calls requestContinue on the host.
     */
    @Override
    public void onAuthenticateSuccess()
    {
        if (mLoadingDialog != null)
        {
            mLoadingDialog.dismiss();
        }

        // Show success dialog
        mWelcomeDialog.show();
    }

    /**
     * A rejected sign-in dismisses the loading dialog and sends the user to the host's login
     * screen.
     */
    @Override
    public void onAuthenticateIncorrect()
    {
        if (mLoadingDialog != null)
        {
            mLoadingDialog.dismiss();
        }

        // Go to login again
        if (mCallback != null)
        {
            mCallback.requestAuthenticate();
        }
    }

    /**
     * A failed sign-in is handled like a rejected one. The exception is not shown here.
     */
    @Override
    public void onAuthenticateFailed(@NonNull Exception e)
    {
        if (mLoadingDialog != null)
        {
            mLoadingDialog.dismiss();
        }

        // Go to login again
        if (mCallback != null)
        {
            mCallback.requestAuthenticate();
        }
    }

    // ----------
    // Interface
    // ----------

    public interface Callback
    {
        /**
         * Called from the success runnable with the username and password that were just
         * submitted.
         */
        void doAuthenticate(String username, String password);

        /**
         * Asks the host to show login. It is called from the login confirmation, from cancelling
         * after a data failure, and after a sign-in is rejected or fails.
         */
        void requestAuthenticate();

        /**
         * Called from the welcome dialog once the sign-in after registration has succeeded.
         */
        void requestContinue();
    }
}
