package hk.renronor.smv.androidlibrary.bg.security.smv;

import hk.renronor.smv.androidlibrary.R;
import hk.renronor.smv.androidlibrary.main.BaseApplication;

import org.apache.http.NameValuePair;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters with the key of key index 11 (resource _smv_signature_key_11, shared
 * with the server). The signed text is the parameters in list order as name=value joined by '&',
 * unencoded, a null value as empty; the signature is its HMAC-SHA256 under the key's UTF-8 bytes,
 * in lower-case hex. Callers then send KeyIndex=11 and the Signature, which are not signed.
 */
public class SignatureCalculator {

    public static String generateSingture(List<NameValuePair> params) {
        StringBuilder text = new StringBuilder();
        // Signed in list order, so the receiver must rebuild the text from the parameters in this
        // same order.
        for (NameValuePair pair : params) {
            if (text.length() > 0) text.append('&');
            text.append(pair.getName()).append('=').append(pair.getValue() == null ? "" : pair.getValue());
        }
        // Needs BaseApplication.onCreate to have run, because getInstance is null before then.
        String key = BaseApplication.getInstance().getString(R.string._smv_signature_key_11);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first. Masking with 0xf drops the
                // sign, so byte -1 (0xff) gives "ff".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is an algorithm every Java platform must support, so this is not expected
            // at runtime.
            throw new IllegalStateException(e);
        }
    }
}
