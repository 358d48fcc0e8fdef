package hk.renronor.smv.androiddriver.ui.helpers;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import hk.renronor.smv.androidlibrary.bg.models.geolocation.GooglePlaceModel;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper to make delivery location complicated input management reusable, include:
 * - Handling focus/unfocus to default
 * - Handling speech to text input
 */
public class NewOrderWhereInputController implements Parcelable,
    GooglePlaceModel.GeocodeQueryCallback, GooglePlaceModel.PlaceDetailsCallback {
    /**
     * The codes are not consecutive. They are saved to a parcel, so changing them breaks restored
     * instances.
     */
    public static final int STATE_INPUT = 1000;
    public static final int STATE_LOCATION = 1002;
    public static final int STATE_PENDING = 1003;
    public static final int STATE_COMPLETE = 1004;
    public static final int STATE_ERROR = 1005;

    public static final Parcelable.Creator<NewOrderWhereInputController> CREATOR = new Parcelable.Creator<NewOrderWhereInputController>() {
        public NewOrderWhereInputController createFromParcel(Parcel source) {
            return new NewOrderWhereInputController(source);
        }

        public NewOrderWhereInputController[] newArray(int size) {
            return new NewOrderWhereInputController[size];
        }
    };

    private EditText mEditText;
    private View mMicView;
    private Callback mCallback;
    /**
     * Created on the constructing thread, which therefore needs a Looper; the debounce runs on
     * that thread.
     */
    private Handler mHandler = new Handler();

    private String mDisplayName;
    private String mTargetPlaceId;
    private double mTargetLatitude;
    private double mTargetLongitude;
    private int mState;
    private boolean mAwaitingSpeechResult;

    // Resolved place details
    private int mDistrictId;
    private String mName;
    private String mAddress;
    private double mLatitude;
    private double mLongitude;

    /**
     * Creates an empty controller.
     */
    public NewOrderWhereInputController() {
    }

    /**
     * Constructor for an already completed place.
     */
    public NewOrderWhereInputController(int districtId, String name, String address, double latitude, double longitude) {
        mDistrictId = districtId;
        mName = name;
        mAddress = address;
        mLatitude = latitude;
        mLongitude = longitude;

        // If this created, update the flags
        mDisplayName = mName;
        // A completed place has no target place id or coordinate, so resetError on it would fall
        // through to setEmpty.
        mState = STATE_COMPLETE;
    }

    /**
     * The read order must match writeToParcel exactly; the views and the callback are not saved
     * and must be set again.
     */
    private NewOrderWhereInputController(Parcel source) {
        mDisplayName = source.readString();
        mTargetPlaceId = source.readString();
        mTargetLatitude = source.readDouble();
        mTargetLongitude = source.readDouble();
        mState = source.readInt();
        mName = source.readString();
        mAddress = source.readString();
        mDistrictId = source.readInt();
        mLatitude = source.readDouble();
        mLongitude = source.readDouble();
        mAwaitingSpeechResult = source.readInt() == 1;
    }

    //region MANAGEMENT

    /**
     * Must call right after construction.
     * @param callback For handling the event outside.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setEditText(EditText editText) {
        mEditText = editText;

        // Forward focus changes to the callback
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                NewOrderWhereInputController.this.focusChanged(focused);
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Text equal to mDisplayName comes from syncDisplay or matches what is shown, so
                // it does not count as user input.
                if (s.toString().equals(mDisplayName)) {
                    // This is the syncDisplay(), omitted
                    return;
                }

                inputChanged();
            }
        });

        // Sync display it
        syncDisplay();
    }

    public void setMicView(View micView, boolean show) {
        mMicView = micView;

        if (show) {
            // Trigger the voice recognition
            mMicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewOrderWhereInputController.this.focusChanged(true);
                    NewOrderWhereInputController.this.speechRecognition();
                }
            });
        } else {
            // Fully turned off, so the mic view can never trigger speech.
            mMicView.setFocusable(false);
            mMicView.setClickable(false);
            mMicView.setEnabled(false);
        }
    }

    // endregion


    //region USER INPUT HANDLING

    /**
     * Clear everything to empty.
     */
    public void setEmpty() {
        mDisplayName = "";
        mTargetPlaceId = "";
        // -1 marks no district; latitude and longitude of the target are left as they were.
        mDistrictId = -1;
        mState = STATE_INPUT;

        syncDisplay();
    }

    /**
     * Set by click on map.
     * @param districtId District Id.
     * @param coordinate Must have coordinate coordinate.
     * @param displayName Simple name for display.
     */
    public void setLocation(int districtId, Coordinate coordinate, String displayName) {
        mDisplayName = displayName;
        // An empty place id together with STATE_LOCATION means the caller geocodes the coordinate,
        // and onGeocodeQuerySuccess then fills in the id.
        mTargetPlaceId = "";
        mTargetLatitude = coordinate.latitude;
        mTargetLongitude = coordinate.longitude;
        mDistrictId = districtId;
        mState = STATE_LOCATION;

        syncDisplay();
    }

    /**
     *
     * @param districtId Valid Id.
     * @param targetPlaceId Target place Id.
     * @param displayName Simple name for display.
     */
    public void setPlace(int districtId, String targetPlaceId, String displayName) {
        mDisplayName = displayName;
        mTargetPlaceId = targetPlaceId;
        // Zeroed so resetError uses the place id and not an old coordinate.
        mTargetLatitude = 0;
        mTargetLongitude = 0;
        mDistrictId = districtId;
        mState = STATE_PENDING;

        syncDisplay();
    }

    public String getInputText() {
        return mEditText == null ? "" : mEditText.getText().toString();
    }

    public String getTargetPlaceId() {
        return mTargetPlaceId;
    }

    public Coordinate getTargetCoordinate() {
        return new Coordinate(mTargetLatitude, mTargetLongitude);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getDistrictId() {
        return mDistrictId;
    }

    public int getState() {
        return mState;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public boolean hasFocus() {
        return mEditText != null && mEditText.hasFocus();
    }

    public void requestFocus() {
        if (mEditText != null) {
            mEditText.requestFocus();
        }
    }

    public void disableKeyboard() {
        // Both keyboard methods throw if setEditText was never called.
        mEditText.setInputType(InputType.TYPE_NULL);
    }

    public void enableKeyboard() {
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    public void resetError() {
        if (mState != STATE_ERROR) {
            return;
        }

        if (StringUtils.isNotBlank(mTargetPlaceId)) {
            mState = STATE_PENDING;
        } else if ((mTargetLatitude != 0) && (mTargetLongitude != 0)) {
            mState = STATE_LOCATION;
        } else {
            setEmpty();
        }
    }

    /**
     * Debounces the input: the delay is 2000 ms divided by the text length, doubled for plain
     * alphanumeric text, and at least 250 ms.
     */
    private void inputChanged() {
        mState = STATE_INPUT;

        String target = mEditText.getText().toString();
        int len = StringUtils.length(target);
        // Only spaces, ASCII letters and digits count as plain text; any other character skips the
        // doubling.
        Pattern pattern = Pattern.compile("^[ a-zA-Z0-9]+$");
        boolean isEnglish = pattern.matcher(StringUtils.defaultString(target, "")).matches();
        int fine = 2000;
        // Integer division is done before the doubling. For example, 5 letters give 2000/5*2 = 800
        // ms, and 20 CJK characters give 100, raised to 250 ms.
        int control =  fine / ((len < 1) ? 1 : len) * (isEnglish ? 2 : 1);
        control = control < 250 ? 250 : control;

        // Only follow the last input
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This handler should follow the entering input string
                String now = mEditText.getText().toString();
                if (now.equals(mDisplayName)) {
                    // This is the syncDisplay(), omitted
                } else if (mState != STATE_INPUT) {
                    // State changed since the input, skip
                } else if (StringUtils.isNotBlank(now)) {
                    // Unlike the other call sites, this does not check for null, so the callback
                    // must be set before the user types.
                    mCallback.keywordChanged(now);
                } else {
                    // Go back to empty
                    setEmpty();
                }
            }
        }, control);
    }

    private void focusChanged(boolean hasFocus) {
        if (!hasFocus) {
            // Restore the display text when focus is lost
            syncDisplay();
        }

        if (mCallback != null) {
            mCallback.focusChanged(hasFocus);
        }
    }

    /**
     * Overwrite edit text as mDisplayName stored, will not trigger input change.
     */
    private void syncDisplay() {
        // Normalizes null so the text-watcher comparison with equals works.
        if (mDisplayName == null) {
            mDisplayName = "";
        }

        // setText fires afterTextChanged, but the equality check there stops it from being treated
        // as input.
        mEditText.setText(mDisplayName);
    }

    // endregion


    //region SPEECH RECOGNITION

    private void speechRecognition() {
        if (mCallback != null) {
            // With no callback the flag keeps its old value, which may be restored from a parcel.
            mAwaitingSpeechResult = mCallback.requestSpeechRecognition();
        }

        // Clear the current input while waiting for the speech result
        if (mAwaitingSpeechResult) {
            setEmpty();
        }
    }

    /**
     * For controller to decide if it is a restored input or something to process.
     * @return true if awaiting.
     */
    public boolean isAwaitingSpeechResult() {
        return mAwaitingSpeechResult;
    }

    /**
     * Call when outside has a string from speech to text result.
     * @param text String to display in the edit text.
     */
    public void fulfillSpeechResult(final String text) {
        mAwaitingSpeechResult = false;
        // Empty or null text only clears the awaiting flag and leaves the field as it is.
        if (StringUtils.isNoneEmpty(text)) {
            // Update the edit text through its message queue
            mEditText.post(new Runnable() {
                @Override
                public void run() {
                    mEditText.setText(text);
                    mEditText.setSelection(text.length());
                    mEditText.requestFocus();
                }
            });
        }
    }

    // endregion

    //region GEOCODE

    @Override
    public void onGeocodeQuerySuccess(Coordinate coordinate,
                                      List<GooglePlaceModel.GeocodeQueryResult> placeList) {
        // Results that arrive after the state has left STATE_LOCATION, or for another coordinate,
        // are ignored; only the first result's place id is used.
        if (mState != STATE_LOCATION
                || coordinate.latitude != mTargetLatitude
                || coordinate.longitude != mTargetLongitude) {
            // Already changed by outside, no further process.
        } else if (placeList.size() > 0) {
            mTargetPlaceId = placeList.get(0).placeId;
            mState = STATE_PENDING;

            if (mCallback != null) {
                // Place id resolved, continue with the place details request
                mCallback.processRequest();
            }
        } else {
            mState = STATE_ERROR;

            if (mCallback != null) {
                mCallback.placeInvalid();
            }
        }
    }

    @Override
    public void onGeocodeQueryFailure(Coordinate coordinate, Exception e) {
        // REPORT ANY STATE
        mState = STATE_ERROR;

        if (mCallback != null) {
            mCallback.placeException(e);
        }
    }

    @Override
    public void onPlaceDetailsSuccess(String placeId, GooglePlaceModel.PlaceDetailsResult value) {
        if (mState != STATE_PENDING) {
            // No longer pending for place details
            return;
        }

        // Throws when mTargetPlaceId is null, for example after parcel restore of a controller
        // that was never set.
        if (!mTargetPlaceId.equals(placeId)) {
            // place details request does not match current place id
            return;
        }

        if (value != null) {
            // Default to name as displayName
            mDisplayName = value.name;
            // The display name is set before syncDisplay so the resulting text change is ignored.
            mState = STATE_COMPLETE;

            mName = value.name;
            mAddress =value.formattedAddress;
            mLatitude = value.coordinate.latitude;
            mLongitude = value.coordinate.longitude;

            syncDisplay();
            if (mCallback != null) {
                mCallback.placeCompleted();
            }
        } else {
            mState = STATE_ERROR;

            if (mCallback != null) {
                mCallback.placeInvalid();
            }
        }
    }

    @Override
    public void onPlaceDetailsFailure(String placeId, Exception e) {
        // REPORT ANY STATE
        mState = STATE_ERROR;

        if (mCallback != null) {
            mCallback.placeException(e);
        }
    }

    // endregion


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be matched in the Parcel constructor.
        dest.writeString(mDisplayName);
        dest.writeString(mTargetPlaceId);
        dest.writeDouble(mTargetLatitude);
        dest.writeDouble(mTargetLongitude);
        dest.writeInt(mState);
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeInt(mDistrictId);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mAwaitingSpeechResult ? 1 : 0);
    }

    /**
     * This callback design informing UI and back request for further process on key input changed.
     *
     * - Dealing with the voice recognition or not
     * - Update UI differently based upon each status
     */
    public interface Callback {
        /**
         * Place id resolved from the location; request its place details.
         */
        public void processRequest();

        /**
         * User keyed involves in place autocomplete request
         * @param keyword Validated keyword.
         */
        public void keywordChanged(String keyword);

        /**
         * Place details resolved.
         */
        public void placeCompleted();

        /**
         * User input result in status to be not found.
         */
        public void placeInvalid();

        /**
         * Error with exception caught up.
         * @param e Exception object.
         */
        public void placeException(Exception e);

        /**
         * User hit on the mic.
         *
         * When true returned, the input is cleared while awaiting the speech result.
         *
         * @return true if awaiting a speech result; otherwise, false.
         */
        public boolean requestSpeechRecognition();

        /**
         * Setup focus and input
         * @param focused Whether the input has focus.
         */
        public void focusChanged(boolean focused);
    }

}
