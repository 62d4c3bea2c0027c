/*
 * Parcelable carrying four search filter strings between components. writeToParcel writes them in
 * a fixed order, and createFromParcel must read them back in that same order.
 */
package com.veltaria.android.cnngo.bean;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("serial")
public class SearchItem implements Parcelable {
    public String cityName, sectionName, typeName, keyword;

    public static final Parcelable.Creator<SearchItem> CREATOR = new Parcelable.Creator<SearchItem>() {

        @Override
        public SearchItem[] newArray(int size) {
            return null;
        }

        @Override
        public SearchItem createFromParcel(Parcel source) {
            // Reads in the same order writeToParcel writes: city, section, type, keyword. Changing
            // one side without the other mixes up the fields.
            SearchItem item = new SearchItem();
            item.cityName = source.readString();
            item.sectionName = source.readString();
            item.typeName = source.readString();
            item.keyword = source.readString();
            return item;
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cityName);
        dest.writeString(sectionName);
        dest.writeString(typeName);
        dest.writeString(keyword);
    }

}
