/*
 * Shows two side-by-side wheels, a vehicle type and a passenger count, where the passenger wheel
 * always offers 0 up to the seat count of the type the vehicle wheel points at. setData supplies
 * every vehicle type plus the list of type names to keep, and initialDatas filters that list and
 * fills both wheels. Each time the user scrolls the vehicle wheel, its listener calls
 * vehicleTypeSelected, which rebuilds the passenger list for the new type. Labels come from two
 * swappable formatters, and the text style comes from XML attributes read once in init.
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
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetVehicleInformationDTO;

import java.util.ArrayList;
import java.util.List;

public class VehiclePicker extends LinearLayout
{
    /**
     * Unfiltered list from setData; initialDatas filters it and keeps its order.
     */
    private List<GetVehicleInformationDTO.VehicleTypeInformation> mVehicleTypeInformations;
    /**
     * Type names to keep; only entries whose type is in this list reach the wheel.
     */
    private List<String> mClientVehicleTypes;
    /**
     * Backing list of the vehicle wheel, rebuilt by initialDatas; wheel positions index into it.
     */
    private List<VehicleTypeInfoObject> mVehicleTypes;
    /**
     * Backing list of the passenger wheel; entry i holds passenger count i.
     */
    private List<PassengerObject> mPassengers;

    /**
     * Both formatters are copied into each wheel item when the item is built, so a new formatter
     * needs a rebuild.
     */
    private VehicleTypeFormatter mVehicleTypeFormatter;
    private PassengerFormatter mPassengerFormatter;

    private WheelPicker mVehicleTypeWheelPicker;
    private WheelPicker mPassengerWheelPicker;

    /**
     * Read from XML in init, default 5; setVisibleItemCount changes it later.
     */
    private int mVisibleItemCount;
    /**
     * Size in pixels, default 18sp converted with the display density.
     */
    private int mTextSize;
    private int mTextColor;

    public VehiclePicker(Context context)
    {
        super(context);

        init(context, null, 0, 0);
    }

    public VehiclePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs, 0, 0);
    }
    /**
     * Only this constructor falls back to the R.style.VehiclePicker default style; the two shorter
     * ones pass 0.
     */
    public VehiclePicker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr, R.style.VehiclePicker);
    }

    public VehiclePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        // In the layout editor this returns before inflating, so the wheels and formatters stay
        // null there.
        if(isInEditMode())
        {
            return;
        }

        // Inflates with this view as parent and attaches, so the two wheels become children of
        // this LinearLayout.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_vehicle_picker, this, true);

        mVehicleTypeWheelPicker = (WheelPicker)rootView.findViewById(R.id.wpVehicleType);
        mPassengerWheelPicker = (WheelPicker)rootView.findViewById(R.id.wpPassenger);

        // The attributes are resolved in this order: explicit XML values first, then defStyleAttr,
        // then defStyleRes. The array must be recycled once the values have been read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VehiclePicker, defStyleAttr, defStyleRes);

        int defaultTextSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());

        mVisibleItemCount = array.getInteger(R.styleable.VehiclePicker_visibleItemCount, 5);
        mTextSize = array.getDimensionPixelSize(R.styleable.VehiclePicker_textSize, defaultTextSize);
        mTextColor = array.getColor(R.styleable.VehiclePicker_textColor, Color.DKGRAY);

        array.recycle();

        // Default label is the raw type string, and for passengers the plain number, for example 3
        // becomes "3".
        mVehicleTypeFormatter = new VehicleTypeFormatter() {
            @Override
            public String format(GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo) {
                return vehicleTypeInfo.type;
            }
        };
        mPassengerFormatter = new PassengerFormatter() {
            @Override
            public String format(int passenger) {
                return String.valueOf(passenger);
            }
        };

        // Only the vehicle wheel has a listener, and selecting a passenger count triggers nothing
        // here.
        mVehicleTypeWheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                vehicleTypeSelected();
            }
        });

        // Style goes on before the data, and this needs the fields read above.
        initialWheelPicker();
        initialDatas();
    }

    /**
     * Returns null when there is no data or the wheel position falls outside mVehicleTypes, for
     * example position 0 with an empty list.
     */
    public GetVehicleInformationDTO.VehicleTypeInformation getSelectedVehicleTypeInfo()
    {
        int index = mVehicleTypeWheelPicker.getCurrentItemPosition();

        return mVehicleTypes != null && index >= 0 && mVehicleTypes.size() > index ? mVehicleTypes.get(mVehicleTypeWheelPicker.getCurrentItemPosition()).getVehicleTypeInfo() : null;
    }

    /**
     * Returns the count itself, not the wheel position, or null when the list is empty or the
     * position is out of range.
     */
    public Integer getSelectedPassenger()
    {
        int index = mPassengerWheelPicker.getCurrentItemPosition();

        return mPassengers != null && index >= 0 && mPassengers.size() > index ? mPassengers.get(mPassengerWheelPicker.getCurrentItemPosition()).getPassenger() : null;
    }

    /**
     * Sets both wheels only when both values are found, and otherwise throws without moving either
     * wheel. The first entry that matches wins.
     */
    public void setSelectedExactly(String type, int passenger)
    {
        Integer vehiclePosi = null;
        Integer passengerPosi = null;

        for(int i = 0; i < mVehicleTypes.size(); i++)
        {
            if(mVehicleTypes.get(i).getVehicleTypeInfo().type.equals(type))
            {
                vehiclePosi = i;
                break;
            }
        }

        // The passenger is looked up in the list as it stands now, which belongs to the vehicle
        // type currently selected.
        for(int i = 0; i < mPassengers.size(); i++)
        {
            if(mPassengers.get(i).getPassenger() == passenger)
            {
                passengerPosi = i;
                break;
            }
        }

        if(vehiclePosi != null && passengerPosi != null)
        {
            mVehicleTypeWheelPicker.setSelectedItemPosition(vehiclePosi);
            mPassengerWheelPicker.setSelectedItemPosition(passengerPosi);
        }
        else
        {
            throw new IllegalArgumentException("No item selected");
        }
    }

    /**
     * Unlike setSelectedExactly, it moves each wheel that finds a match on its own and silently
     * ignores any value it does not find.
     */
    public void setSelectedAsPossible(String type, int passenger)
    {
        for(int i = 0; i < mVehicleTypes.size(); i++)
        {
            if(mVehicleTypes.get(i).getVehicleTypeInfo().type.equals(type))
            {
                mVehicleTypeWheelPicker.setSelectedItemPosition(i);
                break;
            }
        }

        for(int i = 0; i < mPassengers.size(); i++)
        {
            if(mPassengers.get(i).getPassenger() == passenger)
            {
                mPassengerWheelPicker.setSelectedItemPosition(i);
                break;
            }
        }
    }

    /**
     * Rebuilds both wheels at once, so the passenger wheel shows the first listed type's range
     * until the user scrolls.
     */
    public void setData(List<GetVehicleInformationDTO.VehicleTypeInformation> vehicleTypeInformations, List<String> clientVehicleTypes)
    {
        mVehicleTypeInformations = vehicleTypeInformations;
        mClientVehicleTypes = clientVehicleTypes;

        initialDatas();
    }

    public void setVehicleTypeFormatter(VehicleTypeFormatter formatter)
    {
        mVehicleTypeFormatter = formatter;

        initialDatas();
    }

    public void setPassengerFormatter(PassengerFormatter formatter)
    {
        mPassengerFormatter = formatter;

        initialDatas();
    }

    /**
     * Reapplies all style settings, not just the count.
     */
    public void setVisibleItemCount(int count)
    {
        mVisibleItemCount = count;

        initialWheelPicker();
    }

    private void initialWheelPicker()
    {
        mVehicleTypeWheelPicker.setItemAlign(WheelPicker.ALIGN_RIGHT);
        mPassengerWheelPicker.setItemAlign(WheelPicker.ALIGN_LEFT);

        mVehicleTypeWheelPicker.setVisibleItemCount(mVisibleItemCount);
        mPassengerWheelPicker.setVisibleItemCount(mVisibleItemCount);

        mVehicleTypeWheelPicker.setItemTextColor(mTextColor);
        mVehicleTypeWheelPicker.setItemTextSize(mTextSize);

        mPassengerWheelPicker.setItemTextColor(mTextColor);
        mPassengerWheelPicker.setItemTextSize(mTextSize);
    }

    /**
     * Builds fresh lists on every call, so any selection made earlier is not carried over.
     */
    private void initialDatas()
    {
        mVehicleTypes = new ArrayList<>();

        GetVehicleInformationDTO.VehicleTypeInformation selectedVehicle = null;
        if(mVehicleTypeInformations != null)
        {
            for (int i = 0; i < mVehicleTypeInformations.size(); i++) {
                GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo = mVehicleTypeInformations.get(i);

                // Filters by type name, and the first type that passes decides the initial
                // passenger range.
                if (mClientVehicleTypes.contains(vehicleTypeInfo.type)) {
                    if (selectedVehicle == null) {
                        selectedVehicle = vehicleTypeInfo;
                    }

                    mVehicleTypes.add(new VehicleTypeInfoObject(mVehicleTypeFormatter, vehicleTypeInfo));
                }
            }
        }

        mPassengers = new ArrayList<>();

        if(selectedVehicle != null)
        {
            // The bound is inclusive, so a type with 4 passengers gives 5 entries: 0, 1, 2, 3 and
            // 4.
            for(int i = 0; i <= selectedVehicle.passengers; i++)
            {
                mPassengers.add(new PassengerObject(mPassengerFormatter, i));
            }
        }

        // With no data both wheels get empty lists.
        mVehicleTypeWheelPicker.setData(mVehicleTypes);
        mPassengerWheelPicker.setData(mPassengers);
    }

    /**
     * Rebuilds the passenger range from the newly selected type, for example a switch to a 7-seat
     * type gives 0–7.
     */
    private synchronized void vehicleTypeSelected()
    {
        GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo = getSelectedVehicleTypeInfo();

        // When no type is selected the old passenger list is kept and handed to the wheel again.
        if (vehicleTypeInfo != null)
        {
            mPassengers = new ArrayList<>();

            for (int i = 0; i <= vehicleTypeInfo.passengers; i++)
            {
                mPassengers.add(new PassengerObject(mPassengerFormatter, i));
            }
        }

        mPassengerWheelPicker.setData(mPassengers);
    }

    /**
     * Wheel item that keeps the DTO for getSelectedVehicleTypeInfo while its toString supplies the
     * label.
     */
    private class VehicleTypeInfoObject
    {
        private VehicleTypeFormatter mVehicleTypeFormatter;

        private GetVehicleInformationDTO.VehicleTypeInformation mVehicleTypeInfo;

        VehicleTypeInfoObject(VehicleTypeFormatter formatter, GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo)
        {
            mVehicleTypeFormatter = formatter;
            mVehicleTypeInfo = vehicleTypeInfo;
        }

        public GetVehicleInformationDTO.VehicleTypeInformation getVehicleTypeInfo()
        {
            return mVehicleTypeInfo;
        }

        @Override
        public String toString()
        {
            return mVehicleTypeFormatter.format(mVehicleTypeInfo);
        }
    }

    /**
     * Wheel item holding one passenger count, with its label taken from the formatter.
     */
    private class PassengerObject
    {
        private PassengerFormatter mPassengerFormatter;

        private int mPassenger;

        PassengerObject(PassengerFormatter formatter, int passenger)
        {
            mPassengerFormatter = formatter;
            mPassenger = passenger;
        }

        public int getPassenger()
        {
            return mPassenger;
        }

        @Override
        public String toString()
        {
            return mPassengerFormatter.format(mPassenger);
        }
    }

    /**
     * Turns a vehicle type into the text shown on the wheel; the default in init returns the type
     * string.
     */
    public interface VehicleTypeFormatter
    {
        public abstract String format(GetVehicleInformationDTO.VehicleTypeInformation vehicleTypeInfo);
    }

    /**
     * Turns a passenger count into the text shown on the wheel.
     */
    public interface PassengerFormatter
    {
        public abstract String format(int passenger);
    }
}
