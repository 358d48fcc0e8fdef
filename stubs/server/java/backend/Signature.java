package backend;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Backend stand-in: checks the Signature of a signed request the way the app's SignatureCalculator
 * makes it - HMAC-SHA256, lower-case hex, over the other parameters as name=value joined by '&amp;' in
 * the order sent - under the key of the KeyIndex sent: the app's string resource
 * _smv_signature_key_&lt;KeyIndex&gt;, read from src/main/res/values/config.xml (another file with
 * -Dbackend.keys=path).
 */
final class Signature {

    private Signature() {
    }

    static boolean verify(String keyIndex, List<Map.Entry<String, String>> signed, String signature) {
        if (keyIndex == null || signature == null) return false;
        String key = key("_smv_signature_key_" + keyIndex);
        if (key == null) return false;
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : signed) {
            if (text.length() > 0) text.append('&');
            text.append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
                    signature.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String name) {
        File file = new File(System.getProperty("backend.keys", "src/main/res/values/config.xml"));
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element e = (Element) strings.item(i);
                if (name.equals(e.getAttribute("name"))) return e.getTextContent().trim();
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in cannot read signing keys from " + file.getAbsolutePath(), e);
        }
    }
}
