/*
 * Fetches the current driver validation status for the session's driver, shows upload controls for
 * each of the HKID, license and body photos the server has not yet marked as submitted, and posts
 * the chosen photos back. A photo is picked through ImageRequest by camera or gallery. The slot
 * code and request id stay in fields, and are saved across recreation, until onImageResult or
 * onCreateView calls imageSelected to store the resulting Uri. Each change to the picks re-runs
 * renderView and toggleSubmit, which both read the last fetched DTO. On submit the picked images
 * are shrunk to JPEG and Base64-encoded on a worker thread, then posted from the main thread;
 * success triggers a fresh fetch, and success or failure clears the picks and the temporary image
 * files.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androiddriver.ui.helpers.imagerequest.ImageRequest;
import hk.renronor.smv.androiddriver.ui.helpers.imagerequest.ImageRequestCallback;
import hk.renronor.smv.androiddriver.ui.utils.ImageUtil;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverValidationCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostDriverValidationCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverValidationParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostDriverValidationParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverValidationDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.ui.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Receives both network callbacks and image picker results. onSuccess and onFailure tell the two
 * requests apart by comparing the caller against the two stored caller instances.
 */
public class ValidationFragment extends BaseFragment implements RequestCaller.CallerCallback, ImageRequestCallback {

    /**
     * Bundle keys used by onSaveInstanceState and onCreateView. The pending picker request and the
     * three picked Uris survive recreation. The Base64 data and the fetched DTO are not saved;
     * submit and the fetch in onCreateView rebuild them.
     */
    private final static String BUNDLETAG_RESOURCEREQUESTER = "validationfragment:resourcerequester";
    private final static String BUNDLETAG_RESOURCEREQUESTID = "validationfragment:resourcerequestid";
    private final static String BUNDLETAG_HKIDIMAGEURI = "validationfragment:hkidimageuri";
    private final static String BUNDLETAG_LICENSEIMAGEURI = "validationfragment:licenseimageuri";
    private final static String BUNDLETAG_BODYIMAGEURI = "validationfragment:bodyimageuri";

    /**
     * Identifies which slot a pending camera or gallery pick belongs to. REQUEST_NONE means
     * nothing is pending, and the other three codes only need to differ from it and from each
     * other.
     */
    private final static int REQUEST_NONE = 0;
    private final static int REQUEST_HKID = 0x03E8;
    private final static int REQUEST_License = 0x03E9;
    private final static int REQUEST_Body = 0x03EA;

    /**
     * Lets the host react when the user chooses cancel on the fetch error dialog. Setting it is
     * optional, since the call is skipped while no callback is set.
     */
    public interface Callback {
        void onRequestDismiss();
    }

    /**
     * Limits passed to ImageUtil.compress and to the size check in imageCompressAndConvert. The
     * picture is scaled to fit 1920 by 1920 and must end up no larger than 1048576 bytes (1 MiB)
     * before it is encoded.
     */
    private static final int UPLOAD_IMAGE_MAX_WIDTH = 1920;
    private static final int UPLOAD_IMAGE_MAX_HEIGHT = 1920;
    private static final int UPLOAD_IMAGE_MAX_BYTE = 1048576;



    /**
     * One Bundle created in setupApi and shared by both callers and both parsers.
     */
    private Bundle mBundle;
    private Callback mCallback;
    private GetDriverValidationCaller mGetDriverValidationCaller;
    private PostDriverValidationCaller mPostDriverValidationCaller;
    private GetDriverValidationParser mGetDriverValidationParser;
    private PostDriverValidationParser mPostDriverValidationParser;

    private View mScrollView;

    private View mHKIDUploadedLayout;
    private View mHKIDUploadLayout;
    private View mHKIDCameraView;
    private View mHKIDGalleryView;
    private View mHKIDRemoveView;
    private ImageView mHKIDEmptyImageView;
    private ImageView mHKIDUploadedImageView;
    private ImageView mHKIDImageView;

    private View mLicenseUploadedLayout;
    private View mLicenseUploadLayout;
    private View mLicenseCameraView;
    private View mLicenseGalleryView;
    private View mLicenseRemoveView;
    private ImageView mLicenseEmptyImageView;
    private ImageView mLicenseUploadedImageView;
    private ImageView mLicenseImageView;

    private View mBodyUploadedLayout;
    private View mBodyUploadLayout;
    private View mBodyCameraView;
    private View mBodyGalleryView;
    private View mBodyRemoveView;
    private ImageView mBodyEmptyImageView;
    private ImageView mBodyUploadedImageView;
    private ImageView mBodyImageView;

    private Button mSubmitButton;

    private Dialog mLoadingDialog;
    private Dialog mFetchErrorDialog;
    private Dialog mUpdateErrorDialog;

    /**
     * Set together with mResourceRequester when a picker is launched, and cleared by imageSelected
     * once the result is consumed. A result is applied only while this is non-null and the
     * requester is not REQUEST_NONE.
     */
    private String mResourceRequestId;
    /**
     * Guards the pair of steps in the camera and gallery click listeners, so that setting the slot
     * code and launching the picker happen as one unit.
     */
    private final Object mResourceRequestLock = new Object();
    private int mResourceRequester = REQUEST_NONE;
    /**
     * Last status from the server, null until the first fetch succeeds. While it is null,
     * renderView draws nothing and isSubmittable returns false.
     */
    private GetDriverValidationDTO mGetDriverValidationDTO;

    /**
     * The Uris are the user's current picks and drive both the UI and the submit rules. The Data
     * strings hold the Base64 payloads that submit builds, and only submitCompressed reads them.
     */
    private Uri mHKIDImageUri;
    private Uri mLicenseImageUri;
    private Uri mBodyImageUri;
    private String mHKIDImageData;
    private String mLicenseImageData;
    private String mBodyImageData;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View vgRoot = inflater.inflate(R.layout.fragment_validation, container, false);

        /* ViewFinds */
        mScrollView = vgRoot.findViewById(R.id.svMain);

        mHKIDUploadedLayout = vgRoot.findViewById(R.id.llHKIDUploaded);
        mHKIDUploadLayout = vgRoot.findViewById(R.id.llHKIDUpload);
        mHKIDCameraView = vgRoot.findViewById(R.id.ivHKIDCamera);
        mHKIDGalleryView = vgRoot.findViewById(R.id.ivHKIDGallery);
        mHKIDRemoveView = vgRoot.findViewById(R.id.ivHKIDRemove);
        mHKIDEmptyImageView = vgRoot.findViewById(R.id.ivHKIDEmpty);
        mHKIDUploadedImageView = vgRoot.findViewById(R.id.ivHKIDUploaded);
        mHKIDImageView = vgRoot.findViewById(R.id.ivHKID);

        mLicenseUploadedLayout = vgRoot.findViewById(R.id.llLicenseUploaded);
        mLicenseUploadLayout = vgRoot.findViewById(R.id.llLicenseUpload);
        mLicenseCameraView = vgRoot.findViewById(R.id.ivLicenseCamera);
        mLicenseGalleryView = vgRoot.findViewById(R.id.ivLicenseGallery);
        mLicenseRemoveView = vgRoot.findViewById(R.id.ivLicenseRemove);
        mLicenseEmptyImageView = vgRoot.findViewById(R.id.ivLicenseEmpty);
        mLicenseUploadedImageView = vgRoot.findViewById(R.id.ivLicenseUploaded);
        mLicenseImageView = vgRoot.findViewById(R.id.ivLicense);

        mBodyUploadedLayout = vgRoot.findViewById(R.id.llBodyUploaded);
        mBodyUploadLayout = vgRoot.findViewById(R.id.llBodyUpload);
        mBodyCameraView = vgRoot.findViewById(R.id.ivBodyCamera);
        mBodyGalleryView = vgRoot.findViewById(R.id.ivBodyGallery);
        mBodyRemoveView = vgRoot.findViewById(R.id.ivBodyRemove);
        mBodyEmptyImageView = vgRoot.findViewById(R.id.ivBodyEmpty);
        mBodyUploadedImageView = vgRoot.findViewById(R.id.ivBodyUploaded);
        mBodyImageView = vgRoot.findViewById(R.id.ivBody);

        mSubmitButton = vgRoot.findViewById(R.id.btnSubmit);

        /* Dialog Init */
        mLoadingDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .message(R.string.common_please_wait, null, null)
                .cancelable(false);
        // Retry re-runs the whole fetch, which hides the content again until it succeeds. Cancel
        // hands control to the host through onRequestDismiss. cancelable(false) on all three
        // dialogs leaves the buttons, or code calling dismiss, as the only ways to close them.
        mFetchErrorDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(R.string.fragment_validation_error_unable_fetch_data, null, null)
                .negativeButton(R.string.common_control_button_cancel, null, dialog -> {
                    if (mCallback != null){
                        mCallback.onRequestDismiss();
                    }
                    dialog.dismiss();
                    return null;
                })
                .positiveButton(R.string.common_control_button_retry, null, dialog -> {
                    fetchDriverValidation();
                    dialog.dismiss();
                    return null;
                })
                .cancelable(false);
        // Shown after a failed post. OK only closes it, because the failure path has already reset
        // the picks and redrawn the view.
        mUpdateErrorDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(R.string.fragment_validation_error_update_data, null, null)
                .positiveButton(R.string.common_control_button_ok, null, dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .cancelable(false);

        /* Safe Dialogs */
        ensureDialogSafe(mLoadingDialog);
        ensureDialogSafe(mFetchErrorDialog);
        ensureDialogSafe(mUpdateErrorDialog);


        // The fetch starts before the saved state is read. The restored Uris are still drawn,
        // because renderView returns early while the DTO is null and draws the Uris once
        // fetchDriverValidationSuccess runs.
        setupApi();
        fetchDriverValidation();

        // The bundle is non-null only on recreation. Restoring the pending slot code and id lets a
        // picker result that arrives across recreation still be matched to its slot.
        if (bundle != null) {
            mResourceRequester = bundle.getInt(BUNDLETAG_RESOURCEREQUESTER, REQUEST_NONE);
            mResourceRequestId = bundle.getString(BUNDLETAG_RESOURCEREQUESTID);
            mHKIDImageUri = bundle.getParcelable(BUNDLETAG_HKIDIMAGEURI);
            mLicenseImageUri = bundle.getParcelable(BUNDLETAG_LICENSEIMAGEURI);
            mBodyImageUri = bundle.getParcelable(BUNDLETAG_BODYIMAGEURI);
        }
        // Applies any picker result already waiting for the restored request id. With no pending
        // request, this only resets the two request fields.
        imageSelected();

        return vgRoot;
    }

    @Override
    public boolean canBack() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every button first passes the same key to SClick.check and does nothing when it returns
        // false, so one shared check gates all buttons on this screen. The camera and gallery
        // listeners record the slot before launching the picker, so imageSelected knows where the
        // result goes.
        mHKIDCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                synchronized (mResourceRequestLock) {
                    mResourceRequester = REQUEST_HKID;
                    requestCamera();
                }
            }
        });
        mHKIDGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                synchronized (mResourceRequestLock) {
                    mResourceRequester = REQUEST_HKID;
                    requestGallery();
                }
            }
        });
        // Removal takes no lock, since it only nulls one Uri and redraws.
        mHKIDRemoveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                imageRemoval(REQUEST_HKID);
            }
        });

        mLicenseCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                synchronized (mResourceRequestLock) {
                    mResourceRequester = REQUEST_License;
                    requestCamera();
                }
            }
        });
        mLicenseGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                synchronized (mResourceRequestLock) {
                    mResourceRequester = REQUEST_License;
                    requestGallery();
                }
            }
        });
        mLicenseRemoveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                imageRemoval(REQUEST_License);
            }
        });

        mBodyCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                synchronized (mResourceRequestLock) {
                    mResourceRequester = REQUEST_Body;
                    requestCamera();
                }
            }
        });
        mBodyGalleryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                synchronized (mResourceRequestLock) {
                    mResourceRequester = REQUEST_Body;
                    requestGallery();
                }
            }
        });
        mBodyRemoveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                imageRemoval(REQUEST_Body);
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SClick.check("sclick:button-click")){
                    return;
                }
                submit();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the pending pick and the current Uris, so both the picker round trip and the
        // user's choices outlast recreation of the fragment.
        outState.putInt(BUNDLETAG_RESOURCEREQUESTER, mResourceRequester);
        outState.putString(BUNDLETAG_RESOURCEREQUESTID, mResourceRequestId);
        outState.putParcelable(BUNDLETAG_HKIDIMAGEURI, mHKIDImageUri);
        outState.putParcelable(BUNDLETAG_LICENSEIMAGEURI, mLicenseImageUri);
        outState.putParcelable(BUNDLETAG_BODYIMAGEURI, mBodyImageUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSuccess(RequestCaller caller) {
        // Parsing decides the outcome. parseLast on the matching parser reports back through the
        // callbacks set in setupApi, so a completed call can still end in the failure path.
        if (caller.equals(mGetDriverValidationCaller)) {
            mGetDriverValidationParser.parseLast();
        } else if (caller.equals(mPostDriverValidationCaller)) {
            mPostDriverValidationParser.parseLast();
        }
    }

    @Override
    public void onFailure(RequestCaller caller, Exception e) {
        // Request failures go to the same handlers as parse failures, so both kinds show the same
        // dialog.
        if (caller.equals(mGetDriverValidationCaller)) {
            fetchDriverValidationFail(e);
        } else if (caller.equals(mPostDriverValidationCaller)) {
            updateDriverValidationFail(e);
        }
    }

    private void setupApi() {
        // Both callers and both parsers are built on this one Bundle instance, and each caller
        // reports to this fragment.
        mBundle = new Bundle();

        mGetDriverValidationCaller = new GetDriverValidationCaller(mBundle);
        mGetDriverValidationCaller.setCallerCallback(this);

        mPostDriverValidationCaller = new PostDriverValidationCaller(mBundle);
        mPostDriverValidationCaller.setCallerCallback(this);

        mGetDriverValidationParser = new GetDriverValidationParser(mBundle);
        mGetDriverValidationParser.setCallback(new GetDriverValidationParser.Callback() {
            @Override
            public void onSuccess(GetDriverValidationDTO getDriverValidationDTO) {
                fetchDriverValidationSuccess(getDriverValidationDTO);
            }

            @Override
            public void onFailure(Exception exception) {
                fetchDriverValidationFail(exception);
            }
        });

        mPostDriverValidationParser = new PostDriverValidationParser(mBundle);
        mPostDriverValidationParser.setCallback(new PostDriverValidationParser.Callback() {
            @Override
            public void onSuccess() {
                updateDriverValidationSuccess();
            }

            @Override
            public void onFailure(Exception exception) {
               updateDriverValidationFail(exception);
            }
        });

    }

    /* Framework Control */
    private void fetchDriverValidation() {
        // Hides the content and shows the progress bar until fetchDriverValidationSuccess reveals
        // the content again. A failure leaves the content hidden and shows the retry dialog
        // instead.
        toggleView(false);
        // The request is sent only when SessionProvideModel supplies a session for the Driver
        // role, and it uses that session's id.
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mGetDriverValidationCaller.fetch(session.sessionId);
            }
        });
    }

    private void fetchDriverValidationSuccess(GetDriverValidationDTO getDriverValidationDTO) {
        // The DTO is stored first, because renderView and toggleSubmit both read it.
        mGetDriverValidationDTO = getDriverValidationDTO;
        toggleView(true);
        renderView();
        toggleSubmit();
    }

    private void fetchDriverValidationFail(Exception exception) {
        // Leaves the progress state unchanged. The dialog's retry button calls
        // fetchDriverValidation again.
        mFetchErrorDialog.show();
        exception.printStackTrace();
    }

    private void updateDriverValidationSuccess() {
        // Refetches so that the server's submitted flags replace the local upload controls. The
        // picks, the payloads and the temporary image files are then cleared, so the next render
        // shows no local previews.
        mLoadingDialog.dismiss();

        fetchDriverValidation();

        mHKIDImageUri = null;
        mLicenseImageUri = null;
        mBodyImageUri = null;
        mHKIDImageData = null;
        mLicenseImageData = null;
        mBodyImageData = null;
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            ImageUtil.clearAllFiles(currentActivity);
        }
    }

    private void updateDriverValidationFail(Exception exception) {
        // Unlike the success path, no refetch is made. The picks are dropped and the view is
        // redrawn with the old DTO, so open slots show empty controls again. Submit stays disabled
        // until new photos are chosen, because with every Uri null both hasHKID and hasAllVehicle
        // are false.
        exception.printStackTrace();

        mLoadingDialog.dismiss();
        mUpdateErrorDialog.show();

        mHKIDImageUri = null;
        mLicenseImageUri = null;
        mBodyImageUri = null;
        mHKIDImageData = null;
        mLicenseImageData = null;
        mBodyImageData = null;
        renderView();
        toggleSubmit();
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            ImageUtil.clearAllFiles(currentActivity);
        }
    }

    private void toggleView(boolean showContent) {
        /* If not showContent, show Progress bar */
        setProgressBar(!showContent);
        // GONE, not INVISIBLE, so the hidden content takes no layout space while the progress bar
        // shows.
        mScrollView.setVisibility(showContent ? View.VISIBLE : View.GONE);
    }

    private void renderView() {
        // Does nothing while the fragment is not attached or no status has been fetched yet. A
        // later fetch success draws everything again.
        if (!isAdded()) {
            return;
        }

        if (mGetDriverValidationDTO == null) {
            return;
        }

        /* HKID */
        if (mGetDriverValidationDTO.driverSubmitted) { /* HKID Submitted */
            mHKIDUploadedLayout.setVisibility(View.VISIBLE);
            mHKIDUploadLayout.setVisibility(View.GONE);

            mHKIDEmptyImageView.setVisibility(View.GONE);
            mHKIDUploadedImageView.setVisibility(View.VISIBLE);
            mHKIDImageView.setVisibility(View.GONE);
        } else { /* HKID Not Submitted */
            mHKIDUploadedLayout.setVisibility(View.GONE);
            mHKIDUploadLayout.setVisibility(View.VISIBLE);

            mHKIDEmptyImageView.setVisibility(View.VISIBLE);
            mHKIDUploadedImageView.setVisibility(View.GONE);
            mHKIDImageView.setVisibility(View.GONE);

            // Within an open slot, the picked Uri decides between two states: camera and gallery
            // buttons, or the preview with a remove button.
            if (mHKIDImageUri == null) { /* No Image */
                mHKIDImageView.setVisibility(View.GONE);
                mHKIDCameraView.setVisibility(View.VISIBLE);
                mHKIDGalleryView.setVisibility(View.VISIBLE);
                mHKIDRemoveView.setVisibility(View.GONE);
            } else { /* With Image */
                mHKIDImageView.setVisibility(View.VISIBLE);
                mHKIDCameraView.setVisibility(View.GONE);
                mHKIDGalleryView.setVisibility(View.GONE);
                mHKIDRemoveView.setVisibility(View.VISIBLE);

                // Glide loads the local Uri into the preview image.
                Glide.with(this).load(mHKIDImageUri).into(mHKIDImageView);
            }
        }


        /* License & Body */
        if (mGetDriverValidationDTO.vehicleSubmitted) { /* Vehicle Submitted */
            mLicenseUploadedLayout.setVisibility(View.VISIBLE);
            mLicenseUploadLayout.setVisibility(View.GONE);
            mBodyUploadedLayout.setVisibility(View.VISIBLE);
            mBodyUploadLayout.setVisibility(View.GONE);

            mLicenseEmptyImageView.setVisibility(View.GONE);
            mLicenseUploadedImageView.setVisibility(View.VISIBLE);
            mLicenseImageView.setVisibility(View.GONE);

            mBodyEmptyImageView.setVisibility(View.GONE);
            mBodyUploadedImageView.setVisibility(View.VISIBLE);
            mBodyImageView.setVisibility(View.GONE);
        } else { /* Vehicle Not Submitted */
            mLicenseUploadedLayout.setVisibility(View.GONE);
            mLicenseUploadLayout.setVisibility(View.VISIBLE);
            mBodyUploadedLayout.setVisibility(View.GONE);
            mBodyUploadLayout.setVisibility(View.VISIBLE);

            mLicenseEmptyImageView.setVisibility(View.VISIBLE);
            mLicenseUploadedImageView.setVisibility(View.GONE);
            mLicenseImageView.setVisibility(View.GONE);

            mBodyEmptyImageView.setVisibility(View.VISIBLE);
            mBodyUploadedImageView.setVisibility(View.GONE);
            mBodyImageView.setVisibility(View.GONE);


            if (mBodyImageUri == null) { /* No Image */
                mBodyImageView.setVisibility(View.GONE);
                mBodyCameraView.setVisibility(View.VISIBLE);
                mBodyGalleryView.setVisibility(View.VISIBLE);
                mBodyRemoveView.setVisibility(View.GONE);
            } else { /* With Image */
                mBodyImageView.setVisibility(View.VISIBLE);
                mBodyCameraView.setVisibility(View.GONE);
                mBodyGalleryView.setVisibility(View.GONE);
                mBodyRemoveView.setVisibility(View.VISIBLE);

                Glide.with(this).load(mBodyImageUri).into(mBodyImageView);
            }

            if (mLicenseImageUri == null) { /* No Image */
                mLicenseImageView.setVisibility(View.GONE);
                mLicenseCameraView.setVisibility(View.VISIBLE);
                mLicenseGalleryView.setVisibility(View.VISIBLE);
                mLicenseRemoveView.setVisibility(View.GONE);
            } else { /* With Image */
                mLicenseImageView.setVisibility(View.VISIBLE);
                mLicenseCameraView.setVisibility(View.GONE);
                mLicenseGalleryView.setVisibility(View.GONE);
                mLicenseRemoveView.setVisibility(View.VISIBLE);

                Glide.with(this).load(mLicenseImageUri).into(mLicenseImageView);
            }
        }
    }

    private void toggleSubmit() {
        if (!isAdded()) {
            return;
        }
        mSubmitButton.setEnabled(isSubmittable());
    }

    /**
     * Example: HKID open with a pick, and vehicle open with only the license picked, gives hasHKID
     * true, hasAllVehicle false and hasPartialVehicle true, so the result is false. Picking the
     * body too makes hasAllVehicle true and hasPartialVehicle false, so the result is true. With
     * both sections already submitted, every flag stays false and the result is false.
     */
    private boolean isSubmittable() {
        if (mGetDriverValidationDTO == null) {
            return false;
        }

        boolean hasHKID = false;
        boolean hasAllVehicle = false;
        boolean hasPartialVehicle = false;

        if (!mGetDriverValidationDTO.driverSubmitted && mHKIDImageUri != null) {
            hasHKID = true;
        }

        if (!mGetDriverValidationDTO.vehicleSubmitted && mBodyImageUri != null && mLicenseImageUri != null) {
            hasAllVehicle = true;
        }

        // True when exactly one of the two vehicle photos is picked while the vehicle section is
        // still open.
        if (!mGetDriverValidationDTO.vehicleSubmitted
                && (mBodyImageUri != null || mLicenseImageUri != null)
                && (mBodyImageUri == null || mLicenseImageUri == null)) {
            hasPartialVehicle = true;
        }


        /* Return False if
         * (No HKID and No All Vehicle)
         * OR (Has Partial Vehicle)
         * */
        return (hasHKID || hasAllVehicle) && (!hasPartialVehicle);
    }

    private void submit() {
        // Returns without doing anything unless the current picks form a valid submission. The
        // loading dialog then stays up until the post succeeds or fails.
        if (!isSubmittable()) {
            return;
        }
        mLoadingDialog.show();

        // Compression re-encodes images and reads files, so it runs on a new thread. Both results
        // and errors are handed back to the main thread before any dialog or view is touched.
        final Runnable imageCompress = new Runnable() {
            @Override
            public void run() {
                try {
                    // A slot without a pick sends null, so a payload left from an earlier attempt
                    // is not posted again.
                    if (mHKIDImageUri != null) {
                        mHKIDImageData = imageCompressAndConvert(mHKIDImageUri);
                    }
                    else {
                        mHKIDImageData = null;
                    }
                    if (mLicenseImageUri != null) {
                        mLicenseImageData = imageCompressAndConvert(mLicenseImageUri);
                    }
                    else {
                        mLicenseImageData = null;
                    }
                    if (mBodyImageUri != null) {
                        mBodyImageData = imageCompressAndConvert(mBodyImageUri);
                    }
                    else {
                        mBodyImageData = null;
                    }

                    UIApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            submitCompressed();
                        }
                    });
                } catch (Exception exception) {
                    // Any exception, including those thrown by imageCompressAndConvert, goes
                    // through updateDriverValidationFail. That method dismisses the loading
                    // dialog, shows the error dialog and resets the picks.
                    UIApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDriverValidationFail(exception);
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(imageCompress);
        thread.start();
    }

    private void submitCompressed() {
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Driver, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                // Payloads are passed in the order HKID, body, license. A slot with no pick passes
                // null.
                mPostDriverValidationCaller.fetch(
                        session.sessionId,
                        mHKIDImageData,
                        mBodyImageData,
                        mLicenseImageData);
            }
        });
    }

    private String imageCompressAndConvert(Uri originalFile) throws Exception {
        // Preconditions are a non-null Uri and an attached activity. Both are reported as
        // NullPointerException, which the catch in submit routes to the update failure path.
        if (originalFile == null) {
            throw new NullPointerException("Path cannot be null");
        }
        Activity currentActivity = getActivity();
        if (currentActivity == null){
            throw new NullPointerException("Activity is null");
        }
        // The compressed copy is written to a temporary file from ImageUtil. The update handlers
        // remove these files with ImageUtil.clearAllFiles after each post.
        File tempFile = ImageUtil.getImageFile(currentActivity,"-resize","jpg");
        if (tempFile == null){
            throw new NullPointerException();
        }

        /* Lower the quality step by step until the file fits the size limit */
        int compressQuality = 100;
        // Quality drops by 5 before each pass, so attempts run at 95, then 90, 85 and so on. The
        // loop stops once the file exists and is at most UPLOAD_IMAGE_MAX_BYTE. Example: a 1.4 MB
        // result at quality 95 triggers another pass at 90.
        while (!tempFile.exists() || tempFile.length() > UPLOAD_IMAGE_MAX_BYTE) {
            compressQuality -= 5;
            ImageUtil.compress(
                    currentActivity,
                    originalFile,
                    tempFile,
                    UPLOAD_IMAGE_MAX_WIDTH,
                    UPLOAD_IMAGE_MAX_HEIGHT,
                    compressQuality,
                    true);
        }

        FileInputStream fileInputStream=new FileInputStream(tempFile);
        //collect the file bytes in memory
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //create a buffer that serves as a temporarily container of data
        byte[] buff = new byte[1024];
        int k = -1;
        //read chunk by chunk until end of stream
        while((k = fileInputStream.read(buff)) != -1) {
            byteArrayOutputStream.write(buff,0, k);
        }
        // The whole JPEG is held in memory and encoded with flag 0, which is Base64.DEFAULT. That
        // flag adds line breaks, and the text comes out about four thirds the size of the file.
        byte[] fbytes = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(fbytes, 0);
    }

    /* Image Requesting */
    @Override
    public void onImageResult() {
        // Invoked through the ImageRequestCallback passed to startCamera and startGallery. The
        // picked image itself is looked up by id inside imageSelected.
        imageSelected();
    }

    private void requestCamera() {
        // The returned id is later used to fetch the result. Null means the picker could not
        // start: the user gets a generic error toast, and mResourceRequester stays set until
        // imageSelected resets it.
        mResourceRequestId = ImageRequest.getInstance().startCamera(this, this);

        if (mResourceRequestId == null) {
            ToastUtils.show(this, R.string.common_exception);
        }
    }

    private void requestGallery() {
        mResourceRequestId = ImageRequest.getInstance().startGallery(this, this);
        if (mResourceRequestId == null) {
            ToastUtils.show(this, R.string.common_exception);
        }
    }

    /**
     * Consumes a pending pick by looking up its Uri under the stored id and storing it in the slot
     * named by the requester code. The request fields are cleared afterwards even when no Uri came
     * back, so a cancelled pick does not linger. Without an activity, it returns early and keeps
     * them for a later call.
     */
    private synchronized void imageSelected() {
        Activity currentActivity = getActivity();
        if (currentActivity == null) {
            return;
        }

        if (mResourceRequester != REQUEST_NONE
                && mResourceRequestId != null) {
            Uri imageUri = ImageRequest.getInstance().getResult(currentActivity, mResourceRequestId);
            if (imageUri != null) {
                switch (mResourceRequester) {
                    case REQUEST_HKID:
                        mHKIDImageUri = imageUri;
                        break;
                    case REQUEST_License:
                        mLicenseImageUri = imageUri;
                        break;
                    case REQUEST_Body:
                        mBodyImageUri = imageUri;
                        break;
                    // An unknown slot code returns before the reset at the end, leaving the
                    // pending fields unchanged.
                    default:
                        return;
                }
                renderView();
                toggleSubmit();
            }
        }
        mResourceRequester = REQUEST_NONE;
        mResourceRequestId = null;
    }

    /**
     * Clears one slot's pick and redraws, which restores that slot's camera and gallery buttons
     * and may disable submit. An unknown code changes nothing.
     */
    private void imageRemoval(int requester) {
        /* Reset the image selection */
        switch (requester) {
            case REQUEST_HKID:
                mHKIDImageUri = null;
                break;
            case REQUEST_License:
                mLicenseImageUri = null;
                break;
            case REQUEST_Body:
                mBodyImageUri = null;
                break;
            default:
                return;
        }
        renderView();
        toggleSubmit();
    }
}
