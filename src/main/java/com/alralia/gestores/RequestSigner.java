/*
 * Builds request signatures as lowercase hex HMAC-SHA256 digests. Both public methods key the MAC
 * with the APP_KEY_PROVIS string resource and differ only in the message. That message starts with
 * the enum constant's name, so renaming a SigningType constant changes every signature made with
 * it.
 */
package com.alralia.gestores;

import android.content.Context;

import com.psapp_ifitness.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the secretKey values the server checks: lowercase hex HMAC-SHA256 keyed with APP_KEY_PROVIS
 * over the signing type's name, or over the name, ":" and an id.
 */
public class RequestSigner {

    public enum SigningType {
        General,
        EspecificaCentro,
        JWT
    }

    private final SigningType signingType;
    private final Context context;

    public RequestSigner(SigningType signingType, Context context) {
        this.signingType = signingType;
        this.context = context;
    }

    public String signWithFixedKey() {
        return hmacSha256(context.getString(R.string.APP_KEY_PROVIS), signingType.name());
    }

    public String hashIdWithSecret(int id) {
        // For example, EspecificaCentro with id 42 signs the text "EspecificaCentro:42".
        return hmacSha256(context.getString(R.string.APP_KEY_PROVIS), signingType.name() + ":" + id);
    }

    public String hmacSha256(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff and padding to two digits keeps every byte at two characters:
                // -1 gives "ff" and 5 gives "05", so a digest is always 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Checked crypto exceptions become an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
