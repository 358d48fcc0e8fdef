/*
 * Shows a booking date and time as three scroll wheels (day, hour, minute) and converts between
 * the wheel positions and a Date. Construction reads styled attributes, installs default
 * formatters, a current-time source and a minute list of 0 to 59, then styles the wheels and fills
 * them with data. Each wheel holds wrapper objects that keep the raw value for lookups and format
 * it through toString for display. Replacing a formatter, the time source, the day count or the
 * minute list rebuilds all three lists, which can change what each wheel position points to.
 */
package hk.renronor.smv.androidlibrary.ui.views.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.aigestudio.wheelpicker.WheelPicker;

import hk.renronor.smv.androidlibrary.R;
import hk.renronor.smv.androidlibrary.ui.utils.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class BookingDatePicker extends LinearLayout {
    private WheelPicker mDateWheelPicker;
    private WheelPicker mHourWheelPicker;
    private WheelPicker mMinuteWheelPicker;

    private DateTimeFormatter mDateTimeFormatter;
    private List<DateObject> mDates;
    private List<HourObject> mHours;
    private List<MinuteObject> mMinutes;
    private List<Integer> mMinuteSegment;
    private int mVisibleItemCount;
    private int mMaxDaysFromNow;
    private int mTextSize;
    private int mTextColor;
    private DateFormatter mDateFormatter;
    private HourFormatter mHourFormatter;
    private MinuteFormatter mMinuteFormatter;
    private NowSource mNowSource;

    public BookingDatePicker(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public BookingDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public BookingDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, R.style.BookingDatePicker);
    }

    public BookingDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // In the layout editor the method returns before inflating, so the wheel fields stay null.
        if (isInEditMode()) return;
        // UI
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_booking_date_picker, this, true);
        mDateWheelPicker = (WheelPicker) rootView.findViewById(R.id.wpDate);
        mHourWheelPicker = (WheelPicker) rootView.findViewById(R.id.wpHour);
        mMinuteWheelPicker = (WheelPicker) rootView.findViewById(R.id.wpMinute);
        // Attributes
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BookingDatePicker, defStyleAttr, defStyleRes);
        // default value
        final int defaultTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());
        // Defaults when an attribute is absent: 8 visible rows, 7 days starting today, 18sp text,
        // dark grey.
        mVisibleItemCount = ta.getInteger(R.styleable.BookingDatePicker_visibleItemCount, 8);
        mMaxDaysFromNow = ta.getInteger(R.styleable.BookingDatePicker_maxDaysFromNow, 7);
        mTextSize = ta.getDimensionPixelSize(R.styleable.BookingDatePicker_textSize, defaultTextSize);
        mTextColor = ta.getColor(R.styleable.BookingDatePicker_textColor, Color.DKGRAY);
        ta.recycle();

        mDateTimeFormatter = new DateTimeFormatter(context);

        mNowSource = new NowSource() {
            @Override
            public Date getNow() {
                return new Date();
            }
        };
        mDateFormatter = new DateFormatter() {
            @Override
            public String format(Date date) {
                return mDateTimeFormatter.getDateFriendly("EEE dd/MM", date);
            }
        };
        mHourFormatter = new HourFormatter() {
            @Override
            public String format(int hour) {
                return String.format(Locale.getDefault(), "%02d", hour);
            }
        };
        mMinuteFormatter = new MinuteFormatter() {
            @Override
            public String format(int minute) {
                return String.format(Locale.getDefault(), "%02d", minute);
            }
        };

        // Every minute 0 to 59 is offered until setMinuteSegment supplies a coarser list.
        mMinuteSegment = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            mMinuteSegment.add(i);
        }

        // Both steps must come after the fields above, because the data step calls the time
        // source, the formatters and the minute list.
        initialWheelPicker();
        initialDatas();
    }

    /**
     * Returns null when the date list is empty or the date wheel's position is outside it.
     * Otherwise it starts from that day's midnight and replaces the hour and the minute only when
     * their wheel positions are valid, so seconds and milliseconds stay zero.
     */
    public Date getSelected() {
        DateTime dateTime = null;
        int date = mDateWheelPicker.getCurrentItemPosition();
        if (mDates != null && date >= 0 && mDates.size() > date) {
            DateObject dateObject = mDates.get(mDateWheelPicker.getCurrentItemPosition());
            dateTime = new DateTime(dateObject.getDate());
        }
        if (dateTime != null) {
            int hour = mHourWheelPicker.getCurrentItemPosition();
            if (mHours != null && hour >= 0 && mHours.size() > hour) {
                dateTime = dateTime.withHourOfDay(mHours.get(mHourWheelPicker.getCurrentItemPosition()).getHour());
            }
            int minute = mMinuteWheelPicker.getCurrentItemPosition();
            if (mMinutes != null && minute >= 0 && mMinutes.size() > minute) {
                dateTime = dateTime.withMinuteOfHour(mMinutes.get(mMinuteWheelPicker.getCurrentItemPosition()).getMinute());
            }
            return dateTime.toDate();
        }
        return null;
    }

    /**
     * Looks up the day's midnight, the hour and the unrounded minute, and moves the wheels only if
     * all three are found. For example, with minute values {0, 15, 30, 45}, a time of 10:20 finds
     * no minute and throws, leaving every wheel unchanged.
     */
    public void setSelectedExactly(Date date) throws IllegalArgumentException {
        DateTime dateTime = new DateTime(date);
        DateTime startOfDay = dateTime.withTimeAtStartOfDay();
        int hour = dateTime.getHourOfDay();
        int minute = dateTime.getMinuteOfHour();

        Integer dateIndex = null;
        for (int i = 0; i < mDates.size(); i++) {
            // Joda DateTime equality compares the instant and the chronology, so a matching day
            // needs a midnight built the same way as the entries in initialDatas.
            if (mDates.get(i).getDate().equals(startOfDay)) {
                dateIndex = i;
                break;
            }
        }
        Integer hourIndex = null;
        for (int i = 0; i < mHours.size(); i++) {
            if (mHours.get(i).getHour() == hour) {
                hourIndex = i;
                break;
            }
        }
        Integer minuteIndex = null;
        for (int i = 0; i < mMinutes.size(); i++) {
            if (mMinutes.get(i).getMinute() == minute) {
                minuteIndex = i;
                break;
            }
        }
        if (dateIndex != null && hourIndex != null && minuteIndex != null) {
            mDateWheelPicker.setSelectedItemPosition(dateIndex);
            mHourWheelPicker.setSelectedItemPosition(hourIndex);
            mMinuteWheelPicker.setSelectedItemPosition(minuteIndex);
        } else {
            throw new IllegalArgumentException("No item selected");
        }
    }

    /**
     * Unlike setSelectedExactly, this never throws: the minute is rounded to the nearest listed
     * value, and each wheel moves on its own, so any part that is not found keeps its current
     * position.
     */
    public void setSelectedAsPossible(Date date) {
        DateTime dateTime = new DateTime(date);
        DateTime startOfDay = dateTime.withTimeAtStartOfDay();
        int hour = dateTime.getHourOfDay();
        int minute = alignMinute(dateTime.getMinuteOfHour());

        for (int i = 0; i < mDates.size(); i++) {
            if (mDates.get(i).getDate().equals(startOfDay)) {
                mDateWheelPicker.setSelectedItemPosition(i);
                break;
            }
        }
        for (int i = 0; i < mHours.size(); i++) {
            if (mHours.get(i).getHour() == hour) {
                mHourWheelPicker.setSelectedItemPosition(i);
                break;
            }
        }
        for (int i = 0; i < mMinutes.size(); i++) {
            if (mMinutes.get(i).getMinute() == minute) {
                mMinuteWheelPicker.setSelectedItemPosition(i);
                break;
            }
        }
    }

    /**
     * Each setter below rebuilds all three data lists. Items capture their formatter when they are
     * created, so a new formatter only shows up after this rebuild.
     */
    public void setNowSource(NowSource nowSource) {
        mNowSource = nowSource;
        initialDatas();
    }

    public void setMinuteSegment(List<Integer> minuteSegment) {
        mMinuteSegment = minuteSegment;
        initialDatas();
    }

    public void setDateFormatter(DateFormatter dateFormatter) {
        mDateFormatter = dateFormatter;
        initialDatas();
    }

    public void setHourFormatter(HourFormatter formatter) {
        mHourFormatter = formatter;
        initialDatas();
    }

    public void setMinuteFormatter(MinuteFormatter formatter) {
        mMinuteFormatter = formatter;
        initialDatas();
    }


    /**
     * Only restyles the wheels. The data lists stay as they are.
     */
    public void setVisibleItemCount(int visibleItemCount) {
        mVisibleItemCount = visibleItemCount;
        initialWheelPicker();
    }

    public void setMaxDaysFromNow(int maxDaysFromNow) {
        mMaxDaysFromNow = maxDaysFromNow;
        initialDatas();
    }


    /**
     * Alignment puts the date text at its right edge, the hour in the centre and the minute at its
     * left edge. The text colour and size come from the attributes read in init.
     */
    private void initialWheelPicker() {
        // style
        mDateWheelPicker.setItemAlign(WheelPicker.ALIGN_RIGHT);
        mHourWheelPicker.setItemAlign(WheelPicker.ALIGN_CENTER);
        mMinuteWheelPicker.setItemAlign(WheelPicker.ALIGN_LEFT);
        mDateWheelPicker.setVisibleItemCount(mVisibleItemCount);
        mHourWheelPicker.setVisibleItemCount(mVisibleItemCount);
        mMinuteWheelPicker.setVisibleItemCount(mVisibleItemCount);

        mDateWheelPicker.setItemTextColor(mTextColor);
        mDateWheelPicker.setItemTextSize(mTextSize);

        mHourWheelPicker.setItemTextColor(mTextColor);
        mHourWheelPicker.setItemTextSize(mTextSize);

        mMinuteWheelPicker.setItemTextColor(mTextColor);
        mMinuteWheelPicker.setItemTextSize(mTextSize);
    }

    /**
     * Builds the day list from midnight today plus i days for i from 0 to mMaxDaysFromNow - 1. A
     * count of zero or less gives an empty list, and getSelected then returns null. The time
     * source is called once for each day.
     */
    private void initialDatas() {
        mDates = new ArrayList<>();
        for (int i = 0; i < mMaxDaysFromNow; i++) {
            DateTime d = new DateTime(mNowSource.getNow()).withTimeAtStartOfDay().plusDays(i);
            mDates.add(new DateObject(mDateFormatter, d));
        }
        mHours = new ArrayList<>();
        // The hour list is always 0 to 23, so an hour from any date is found.
        for (int i = 0; i < 24; i++) {
            mHours.add(new HourObject(mHourFormatter, i));
        }
        mMinutes = new ArrayList<>();
        for (int i = 0; i < mMinuteSegment.size(); i++) {
            int minute = mMinuteSegment.get(i);
            // Values outside 0 to 59 are skipped. The remaining values keep their order and any
            // duplicates.
            if (minute >= 0 && minute <= 59) {
                mMinutes.add(new MinuteObject(mMinuteFormatter, minute));
            }
        }
        mDateWheelPicker.setData(mDates);
        mHourWheelPicker.setData(mHours);
        mMinuteWheelPicker.setData(mMinutes);
    }

    /**
     * Returns the listed minute nearest to source. The strict comparison keeps the first entry on
     * a tie. With {0, 15, 30, 45}, a source of 22 gives 15 (distance 7 beats 8), and 52 gives 45,
     * since there is no wrap to the next hour's 0. An empty list returns 0.
     */
    private int alignMinute(int source) {
        int target = 0;
        int diff = Integer.MAX_VALUE;
        for (int i = 0; i < mMinuteSegment.size(); i++) {
            // Searches the raw minute list, not the range-filtered mMinutes.
            if (Math.abs(mMinuteSegment.get(i) - source) < diff) {
                target = mMinuteSegment.get(i);
                diff = Math.abs(mMinuteSegment.get(i) - source);
            }
        }
        return target;
    }


    /**
     * Turns a day's midnight into its label. The default uses the "EEE dd/MM" pattern.
     */
    public abstract static class DateFormatter {
        abstract public String format(Date date);
    }

    public abstract static class HourFormatter {
        abstract public String format(int hour);
    }

    public abstract static class MinuteFormatter {
        abstract public String format(int minute);
    }

    /**
     * Supplies the moment that the day list counts from. Replacing it, for example with a fixed
     * clock, rebuilds the days.
     */
    public interface NowSource {
        abstract public Date getNow();
    }

    /**
     * A date wheel item: getDate gives the midnight used for lookups, and toString gives the
     * display label.
     */
    private class DateObject {
        private DateFormatter mDateFormatter;

        private DateTime mDate;

        DateObject(DateFormatter formatter, DateTime date) {
            this.mDateFormatter = formatter;
            this.mDate = date;
        }

        public DateTime getDate() {
            return mDate;
        }

        @Override
        public String toString() {
            return mDateFormatter.format(mDate.toDate());
        }
    }

    /**
     * An hour wheel item: getHour is used for lookups and toString for display.
     */
    private class HourObject {
        private HourFormatter mHourFormatter;

        private int mHour;

        HourObject(HourFormatter formatter, int hour) {
            this.mHourFormatter = formatter;
            this.mHour = hour;
        }

        public int getHour() {
            return mHour;
        }

        @Override
        public String toString() {
            return mHourFormatter.format(mHour);
        }
    }

    /**
     * A minute wheel item: getMinute is used for lookups and toString for display.
     */
    private class MinuteObject {
        private MinuteFormatter mMinuteFormatter;

        private int mMinute;
        MinuteObject(MinuteFormatter formatter, int minute) {
            this.mMinuteFormatter = formatter;
            this.mMinute = minute;
        }

        public int getMinute() {
            return mMinute;
        }

        @Override
        public String toString() {
            return mMinuteFormatter.format(mMinute);
        }
    }
}
