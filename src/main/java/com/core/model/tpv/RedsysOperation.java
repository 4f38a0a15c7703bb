/*
 * Parses the server's JSON for a card payment form into its three posted values, and parcels them
 * to another component unchanged. Each key is read only when present and non-null, and the first
 * failure stops parsing, leaving the later values null. The Parcel constructor must read the
 * values in the order writeToParcel writes them.
 */
package com.core.model.tpv;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The three values a Redsys payment form posts, as the server prepared them. merchantParameters
 * is Base64 JSON. A null or unreadable text leaves all three null.
 */
public class RedsysOperation implements Parcelable {
    /**
     * Public as well as exposed through its getter; it is kept exactly as the server sent it, with
     * no decoding here.
     */
    public String merchantParameters;
    private String signature;
    private String signatureVersion;

    public RedsysOperation(String json) {
        try {
            JSONObject j = new JSONObject(json);

            // If the text is not JSON, the JSONObject constructor throws and all three values stay
            // null. If only Ds_Signature is missing, just signature stays null.
            if (!j.isNull("Ds_MerchantParameters"))
                this.merchantParameters = j.getString("Ds_MerchantParameters");

            if (!j.isNull("Ds_Signature"))
                this.signature = j.getString("Ds_Signature");

            if (!j.isNull("Ds_SignatureVersion"))
                this.signatureVersion = j.getString("Ds_SignatureVersion");
        } catch (Exception e) {

        }
    }

    protected RedsysOperation(Parcel in) {
        merchantParameters = in.readString();
        signature = in.readString();
        signatureVersion = in.readString();
    }

    public String getMerchantParameters() {
        return merchantParameters;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantParameters);
        dest.writeString(signature);
        dest.writeString(signatureVersion);
    }

    public static final Parcelable.Creator<RedsysOperation> CREATOR = new Parcelable.Creator<RedsysOperation>() {
        @Override
        public RedsysOperation createFromParcel(Parcel in) {
            return new RedsysOperation(in);
        }

        @Override
        public RedsysOperation[] newArray(int size) {
            return new RedsysOperation[size];
        }
    };
}
