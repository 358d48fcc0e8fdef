package hk.renronor.gws.android.afragment.ui.fragmentmanage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * If a root activity has multiple fragment containers,
 * we have to keep their location and status
 * so that they can still be restored after process killed
 */
class ContainerInfo implements Parcelable {
    /**
     * Tags of the fragments in one container, kept in list order; this order is what gets written
     * to and read from the parcel.
     */
    final List<String> fragmentTags;
    private ContainerInfo(Parcel in) {
        fragmentTags = new ArrayList<>();
        // Reads into an empty list, so the restored list holds exactly the written tags in the
        // same order.
        in.readStringList(fragmentTags);
    }

    ContainerInfo() {
        fragmentTags = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the tag list is written, so any other field added later must also be written here
        // and read in the same order.
        dest.writeStringList(fragmentTags);
    }

    public static final Creator<ContainerInfo> CREATOR = new Creator<ContainerInfo>() {
        @Override
        public ContainerInfo createFromParcel(Parcel in) {
            return new ContainerInfo(in);
        }

        @Override
        public ContainerInfo[] newArray(int size) {
            return new ContainerInfo[size];
        }
    };
}
