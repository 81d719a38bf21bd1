// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2, no registry serves it): the OAuth
// token as a Parcelable, so the sign-in screen can return it in an Intent. It travels as the JSON
// of the served Box Java library.
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;

public class BoxAndroidOAuthData extends BoxOAuthToken implements Parcelable {

    public BoxAndroidOAuthData() {
    }

    public BoxAndroidOAuthData(BoxOAuthToken token) {
        super(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new BoxJSONParser(new AndroidBoxResourceHub()).convertBoxObjectToJSONStringQuietly(this));
    }

    public static final Parcelable.Creator<BoxAndroidOAuthData> CREATOR = new Parcelable.Creator<BoxAndroidOAuthData>() {
        @Override
        public BoxAndroidOAuthData createFromParcel(Parcel source) {
            return new BoxJSONParser(new AndroidBoxResourceHub()).parseIntoBoxObjectQuietly(source.readString(),
                    BoxAndroidOAuthData.class);
        }

        @Override
        public BoxAndroidOAuthData[] newArray(int size) {
            return new BoxAndroidOAuthData[size];
        }
    };
}
