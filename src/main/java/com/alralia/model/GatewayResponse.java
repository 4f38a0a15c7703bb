/*
 * Turns the payment gateway's JSON answer into a result code, a URL and post data, and carries
 * them between Android components as a Parcelable. The JSON constructor reads each key only when
 * it is present and non-null. The Parcel constructor must read the three fields in exactly the
 * order writeToParcel writes them.
 */
package com.alralia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Answer of the payment gateway. resultCode 0 means the payment goes on by posting postData to
 * url, 1 means paid and -1 means refused. A null or unreadable text gives -1.
 */
public class GatewayResponse implements Parcelable {
    /**
     * Stays -1 when the key is missing or null, or when parsing fails, so an answer that can't be
     * read counts as refused.
     */
    private int resultCode = -1;
    private String url;
    private String postData;

    public GatewayResponse(String json) {
        try {
            JSONObject j = new JSONObject(json);

            // Keys are read in order, and the first exception ends the try. For example, with
            // CodigoResultado "x", getInt throws, so resultCode stays -1 and url and postData stay
            // null.
            if (!j.isNull("CodigoResultado"))
                this.resultCode = j.getInt("CodigoResultado");

            if (!j.isNull("Url"))
                this.url = j.getString("Url");

            if (!j.isNull("DatosPost"))
                this.postData = j.getString("DatosPost");
        } catch (Exception e) {

        }
    }

    protected GatewayResponse(Parcel in) {
        resultCode = in.readInt();
        url = in.readString();
        postData = in.readString();
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getUrl() {
        return url;
    }

    public String getPostData() {
        return postData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(url);
        dest.writeString(postData);
    }

    public static final Parcelable.Creator<GatewayResponse> CREATOR = new Parcelable.Creator<GatewayResponse>() {
        @Override
        public GatewayResponse createFromParcel(Parcel in) {
            return new GatewayResponse(in);
        }

        @Override
        public GatewayResponse[] newArray(int size) {
            return new GatewayResponse[size];
        }
    };
}
