package crypto;

import cn.callebex.n2ping.util.TextCodec;

/**
 * Encodes payloads for the backend with the app's own codec.
 */
public class CipherHelper {
    private static final CipherHelper instance = new CipherHelper();

    public static CipherHelper getInstance() {
        return instance;
    }

    public String encrypt(String text) {
        return TextCodec.encode(text);
    }
}
