/*
 * Wraps an EditText with a hint label above and an underline below, styled from XML attributes
 * read once in init. A text watcher keeps mText equal to the typed text, and focus changes on the
 * edit text and calls to toggleError both feed toggleUi, which sets the hint text, hint color and
 * line color. The typed text and error flag are saved and restored through SaveState, with the
 * inner EditText's own saving turned off.
 */
package hk.renronor.smv.androidlibrary.ui.views.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.renronor.smv.androidlibrary.R;

public class InputText extends LinearLayout {
	//views
	private EditText mInputEditText;
	private View mLineView;
	private TextView mHintTextView;

	//attr - editText
	private int mInputType;
	/**
	 * 0, the default, means no length limit; only positive values install a filter.
	 */
	private int mMaxLength;
	private String mText;
	private int mTextSize;
	private int mTextColor;

	//attr - hint text
	private String mHintText;
	private String mHintErrorText;
	private int mHintTextSize;
	private int mHintTextColor;
	private int mHintErrorTextColor;

	//attr - line
	private int mLineColor;
	private int mLineErrorColor;

	//attr - focus
	private int mFocusColor;

	//attr - error
	private boolean mError;

	//attr - focus
	private boolean mFocus;

	public InputText(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public InputText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	/**
	 * Only this constructor supplies R.style.InputText as the fallback default style.
	 */
	public InputText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, R.style.InputText);
	}

	public InputText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// In the layout preview nothing is inflated, so the view fields stay null.
		if (isInEditMode()) {
			return;
		}

		//inflate
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.view_input_text, this, true);

		//views
		mHintTextView = (TextView) v.findViewById(R.id.tvHint);
		mInputEditText = (EditText) v.findViewById(R.id.etInput);
		mLineView = v.findViewById(R.id.vLine);

		//obtain the attributes set in xml layout
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputText, defStyleAttr, defStyleRes);

		//default text size
		int defTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());

		//default hint text size
		int defHintTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());

		//editText
		mInputType = a.getInt(R.styleable.InputText_android_inputType, InputType.TYPE_NULL);
		mMaxLength = a.getInt(R.styleable.InputText_android_maxLength, 0);
		mText = a.getString(R.styleable.InputText_text);
		mTextSize = a.getDimensionPixelSize(R.styleable.InputText_textSize, defTextSize);
		mTextColor = a.getColor(R.styleable.InputText_textColor, Color.DKGRAY);

		//hint text
		mHintText = a.getString(R.styleable.InputText_hintText);
		mHintErrorText = a.getString(R.styleable.InputText_hintErrorText);
		mHintTextSize = a.getDimensionPixelSize(R.styleable.InputText_hintTextSize, defHintTextSize);
		mHintTextColor = a.getColor(R.styleable.InputText_hintTextColor, Color.DKGRAY);
		mHintErrorTextColor = a.getColor(R.styleable.InputText_hintErrorTextColor, Color.DKGRAY);

		//line
		mLineColor = a.getColor(R.styleable.InputText_lineColor, Color.DKGRAY);
		mLineErrorColor = a.getColor(R.styleable.InputText_lineErrorColor, Color.DKGRAY);

		//focus color
		mFocusColor = a.getColor(R.styleable.InputText_focusColor, Color.DKGRAY);

		//recycle
		a.recycle();

		//attr - error & focus
		mError = false;
		mFocus = false;

		//apply the attributes
		if (mMaxLength > 0) {
			// setFilters replaces any filters already on the edit text, e.g. maxLength 10 leaves a
			// single LengthFilter capping input at 10 characters.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(mMaxLength);
			mInputEditText.setFilters(FilterArray);
		}
		mInputEditText.setInputType(mInputType);
		mInputEditText.setText(mText);
		// The inner EditText shares its id with other InputText views; this view saves the text.
		mInputEditText.setSaveEnabled(false);
		mInputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		mInputEditText.setTextColor(mTextColor);
		mHintTextView.setText(mHintText);
		mHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHintTextSize);
		mHintTextView.setTextColor(mHintTextColor);
		mLineView.setBackgroundColor(mLineColor);

		//event
		mInputEditText.setContentDescription(String.valueOf(getId()));
		mInputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				toggleFocus(hasFocus);
			}
		});
		mInputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps mText in step with every edit, so onSaveInstanceState saves what is on
				// screen rather than the attribute text.
				mText = s.toString();
			}
		});
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only text and error are saved; focus is not kept.
		SaveState ss = new SaveState(super.onSaveInstanceState());
		ss.text = mText;
		ss.error = mError;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SaveState) {
			final SaveState ss = (SaveState) state;
			final String text = ss.text;
			final boolean error = ss.error;
			// setText runs the text watcher, which updates mText to the restored text; toggleError
			// then repaints the hint and line for the restored error.
			getEditText().setText(text);
			toggleError(error);
			super.onRestoreInstanceState(ss.getSuperState());
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public boolean isError() {
		return mError;
	}

	/**
	 * Returns the inner edit text itself, so callers read or change the text directly; changes
	 * still reach mText through the watcher.
	 */
	public EditText getEditText() {
		return mInputEditText;
	}

	/**
	 * Shows or clears the error state; the error hint only appears while the field is not focused.
	 */
	public void toggleError(boolean error) {
		this.mError = error;
		toggleUi();
	}

	private void toggleFocus(boolean focus) {
		this.mFocus = focus;
		toggleUi();
	}

	private void toggleUi() {
		// The underline doubles its height over 50ms on focus and returns to normal otherwise.
		if (mFocus) {
			mLineView.clearAnimation();
			mLineView.animate()
					.scaleY(2)
					.setDuration(50)
					.start();
		} else {
			mLineView.clearAnimation();
			mLineView.animate()
					.scaleY(1)
					.setDuration(50)
					.start();
		}

		// Focus wins over error: while focused, the normal hint and focus color show even if
		// mError is set. The edit text's own color is never changed here.
		if (mFocus) {
			mHintTextView.setText(mHintText);
			mHintTextView.setTextColor(mFocusColor);
			mLineView.setBackgroundColor(mFocusColor);
		} else if (mError) {
			mHintTextView.setText(mHintErrorText);
			mHintTextView.setTextColor(mHintErrorTextColor);
			mLineView.setBackgroundColor(mLineErrorColor);
		} else {
			mHintTextView.setText(mHintText);
			mHintTextView.setTextColor(mHintTextColor);
			mLineView.setBackgroundColor(mLineColor);
		}
	}

	/**
	 * Parcelable state; the Parcel constructor reads the string and then the int flag, in the
	 * order writeToParcel writes them, after the superclass part.
	 */
	static class SaveState extends View.BaseSavedState {

		String text;
		boolean error;

		SaveState(Parcelable superState) {
			super(superState);
		}

		private SaveState(Parcel in) {
			super(in);
			text = in.readString();
			// 1 means error; any other value reads as false.
			error = in.readInt() == 1 ? true : false;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(text);
			out.writeInt(error ? 1 : 0);
		}

		public static final Parcelable.Creator<SaveState> CREATOR = new Parcelable.Creator<SaveState>() {
			@Override
			public SaveState createFromParcel(Parcel in) {
				return new SaveState(in);
			}


			@Override
			public SaveState[] newArray(int size) {
				return new SaveState[size];
			}
		};
	}
}
