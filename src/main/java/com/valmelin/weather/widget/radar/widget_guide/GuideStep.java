/*
 * Holds one guide page's text and drawable id, and is Parcelable so it can travel in a fragment's
 * arguments Bundle.
 */
package com.valmelin.weather.widget.radar.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class GuideStep implements Parcelable {
    public String text;
    public int iconRes;

    public GuideStep(String text, int iconRes) {
        this.text = text;
        this.iconRes = iconRes;
    }

    public static final Creator<GuideStep> CREATOR = new Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel in) {
            return new GuideStep(in);
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (text, then iconRes) must match the read order in the Parcel
        // constructor.
        dest.writeString(this.text);
        dest.writeInt(this.iconRes);
    }

    /**
     * Reads the fields back in the same order writeToParcel wrote them.
     */
    protected GuideStep(Parcel in) {
        this.text = in.readString();
        this.iconRes = in.readInt();
    }
}
