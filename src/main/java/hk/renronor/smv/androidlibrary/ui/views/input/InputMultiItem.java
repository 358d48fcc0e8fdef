/*
 * Builds a selection field from an inflated layout: a hint label, a text showing the current
 * choice, a "more" icon and an underline, all styled from XML attributes read once in init. A
 * finger lifting on the text is reported to the click listener; the host then calls select to show
 * a choice and notify the selected listener. Focus changes on the text and calls to toggleError
 * both feed toogleUi, which repaints every part. Selection and error survive save and restore
 * through SaveState, while focus does not.
 */
package hk.renronor.smv.androidlibrary.ui.views.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.renronor.smv.androidlibrary.R;

public class InputMultiItem extends LinearLayout {

	//views
	private TextView mHintTextView;
	private TextView mCurrentTextView;
	private ImageView mMoreImage;
	private View mLineView;

	//attr - text
	private String mText;
	private int mTextSize;
	private int mTextColor;
	private int mErrorTextColor;

	//attr - hint text
	private String mHintText;
	private String mHintErrorText;
	private int mHintTextSize;
	private int mHintTextColor;
	private int mHintErrorTextColor;

	//attr - more
	private int mMoreColor;
	private int mMoreErrorColor;

	//attr - line
	private int mLineColor;
	private int mLineErrorColor;

	//attr - focus
	private int mFocusColor;

	//attr - selected
	private String mSelectedText;
	/**
	 * -1 means nothing chosen; init and reset both set it, and the shown text then falls back to
	 * the attribute text.
	 */
	private int mSelectedIndex;

	//attr - error & focus
	private boolean mError;
	private boolean mFocus;

	private OnSelectedListener mOnSelectedListener;
	private OnClickListener mOnClickListener;

	public InputMultiItem(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public InputMultiItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public InputMultiItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Unlike the two shorter constructors, this one supplies R.style.InputText as the fallback
		// default style for attributes the XML leaves unset.
		init(context, attrs, defStyle, R.style.InputText);
	}


	public InputMultiItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// In the layout preview nothing is inflated and every view field stays null, so the
		// methods that use them are not usable in that mode.
		if (isInEditMode()) {
			return;
		}

		//inflate
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.view_input_multi_item, this, true);

		//views
		mHintTextView = (TextView) v.findViewById(R.id.tvHint);
		mCurrentTextView = (TextView) v.findViewById(R.id.tvCurrent);
		mMoreImage = (ImageView) v.findViewById(R.id.ivMore);
		mLineView = v.findViewById(R.id.vLine);

		//obtain the attributes set in xml layout
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputMultiItem, defStyleAttr, defStyleRes);

		//default text size
		int defTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());

		//default hint text size
		int defHintTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());

		//text
		mText = a.getString(R.styleable.InputMultiItem_text);
		mTextSize = a.getDimensionPixelSize(R.styleable.InputMultiItem_textSize, defTextSize);
		mTextColor = a.getColor(R.styleable.InputMultiItem_textColor, Color.DKGRAY);
		mErrorTextColor = a.getColor(R.styleable.InputMultiItem_errorTextColor, Color.DKGRAY);

		//hint text
		mHintText = a.getString(R.styleable.InputMultiItem_hintText);
		mHintErrorText = a.getString(R.styleable.InputMultiItem_hintErrorText);
		mHintTextSize = a.getDimensionPixelSize(R.styleable.InputMultiItem_hintTextSize, defHintTextSize);
		mHintTextColor = a.getColor(R.styleable.InputMultiItem_hintTextColor, Color.DKGRAY);
		mHintErrorTextColor = a.getColor(R.styleable.InputMultiItem_hintErrorTextColor, Color.DKGRAY);

		//more
		mMoreColor = a.getColor(R.styleable.InputMultiItem_moreColor, Color.DKGRAY);
		mMoreErrorColor = a.getColor(R.styleable.InputMultiItem_moreErrorColor, Color.DKGRAY);

		//line
		mLineColor = a.getColor(R.styleable.InputMultiItem_lineColor, Color.DKGRAY);
		mLineErrorColor = a.getColor(R.styleable.InputMultiItem_lineErrorColor, Color.DKGRAY);

		//focus color
		mFocusColor = a.getColor(R.styleable.InputMultiItem_focusColor, Color.DKGRAY);

		//recycle
		a.recycle();

		//attr - selected
		mSelectedText = mText;
		mSelectedIndex = -1;

		//attr - error & focus
		mError = false;
		mFocus = false;

		//apply the attributes
		mCurrentTextView.setText(mText);
		mCurrentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		mCurrentTextView.setTextColor(mTextColor);
		mHintTextView.setText(mHintText);
		mHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHintTextSize);
		mHintTextView.setTextColor(mHintTextColor);
		mMoreImage.setImageResource(R.drawable.ic_more_horiz_black_18dp);
		mMoreImage.setColorFilter(new PorterDuffColorFilter(mMoreColor, PorterDuff.Mode.SRC_ATOP));
		mLineView.setBackgroundColor(mLineColor);

		//event
		mCurrentTextView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lifting counts as a click; returning false leaves the event to
				// the text view so it can still take focus and handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mOnClickListener != null) {
						mOnClickListener.onClick(InputMultiItem.this);
					}
				}
				return false;
			}
		});
		mCurrentTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				toggleFocus(hasFocus);
			}
		});
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only selection and error go into the state; focus is not kept.
		SaveState ss = new SaveState(super.onSaveInstanceState());
		ss.selectedIndex = mSelectedIndex;
		ss.selectedText = mSelectedText;
		ss.error = mError;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof SaveState) {
			final SaveState ss = (SaveState) state;
			final int selectedIndex = ss.selectedIndex;
			final String selectedText = ss.selectedText;
			final boolean error = ss.error;
			// selectInternal is used instead of select so restoring does not fire the selected
			// listener; toggleError then repaints the error colors and hint text.
			selectInternal(selectedIndex, selectedText);
			toggleError(error);
			super.onRestoreInstanceState(ss.getSuperState());
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public void clearFocus() {
		// Clearing the inner text view fires its focus listener, which repaints the unfocused
		// style.
		mCurrentTextView.clearFocus();
		super.clearFocus();
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Stored rather than passed to super, so the layout itself is not made clickable; the
		// listener is only called from the text view's touch handler set up in init.
		mOnClickListener = l;
	}

	public void setOnSelectedListener(OnSelectedListener l) {
		mOnSelectedListener = l;
	}

	/**
	 * The flag changes only through toggleError; select and reset leave it as it is.
	 */
	public boolean isError() {
		return mError;
	}

	public int getSelected() {
		return mSelectedIndex;
	}

	/**
	 * Shows the text and records the index, then notifies the selected listener with the index
	 * only; the caller must pass text that matches the index.
	 */
	public void select(int index, String text) {
		selectInternal(index, text);

		if (mOnSelectedListener != null) {
			mOnSelectedListener.onSelected(index);
		}
	}

	private void selectInternal(int index, String text) {
		mSelectedIndex = index;
		mSelectedText = text;
		mCurrentTextView.setText(text);
	}

	/**
	 * Returns to the no-selection state without notifying the listener and without touching the
	 * error state.
	 */
	public void reset() {
		mSelectedIndex = -1;
		mSelectedText = mText;
		mCurrentTextView.setText(mSelectedText);
	}

	public void toggleError(boolean error) {
		this.mError = error;
		toogleUi();
	}

	private void toggleFocus(boolean focus) {
		this.mFocus = focus;
		toogleUi();
	}

	/**
	 * The underline grows to double height over 50ms while focused and shrinks back otherwise.
	 * Focus wins over error: a focused field with an error still shows focus colors and the normal
	 * hint, and the error hint and colors return once focus is lost.
	 */
	private void toogleUi() {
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

		if (mFocus) {
			mHintTextView.setText(mHintText);
			mHintTextView.setTextColor(mFocusColor);
			mCurrentTextView.setTextColor(mFocusColor);
			mLineView.setBackgroundColor(mFocusColor);
			mMoreImage.setColorFilter(new PorterDuffColorFilter(mFocusColor, PorterDuff.Mode.SRC_ATOP));
		} else if (mError) {
			mHintTextView.setText(mHintErrorText);
			mHintTextView.setTextColor(mHintErrorTextColor);
			mCurrentTextView.setTextColor(mErrorTextColor);
			mLineView.setBackgroundColor(mLineErrorColor);
			mMoreImage.setColorFilter(new PorterDuffColorFilter(mMoreErrorColor, PorterDuff.Mode.SRC_ATOP));
		} else {
			mHintTextView.setText(mHintText);
			mHintTextView.setTextColor(mHintTextColor);
			mCurrentTextView.setTextColor(mTextColor);
			mLineView.setBackgroundColor(mLineColor);
			mMoreImage.setColorFilter(new PorterDuffColorFilter(mMoreColor, PorterDuff.Mode.SRC_ATOP));
		}
	}

	public interface OnSelectedListener {

		public void onSelected(int index);
	}

	/**
	 * Parcelable state for selection and error; the Parcel constructor must read fields in the
	 * same order writeToParcel writes them (int, string, int), after the superclass part.
	 */
	static class SaveState extends BaseSavedState {

		int selectedIndex;
		String selectedText;
		boolean error;

		SaveState(Parcelable superState) {
			super(superState);
		}

		private SaveState(Parcel in) {
			super(in);
			selectedIndex = in.readInt();
			selectedText = in.readString();
			// The boolean travels as an int, 1 for true and 0 for false.
			error = in.readInt() == 1 ? true : false;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(selectedIndex);
			out.writeString(selectedText);
			out.writeInt(error ? 1 : 0);
		}

		/**
		 * Parcelable requires this public static CREATOR to rebuild the state from a parcel.
		 */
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
