package codec;

import android.util.Base64;

/**
 * Standard Base64, as the analytics body and the server API reply use it.
 */
public class Base64Encoder {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
