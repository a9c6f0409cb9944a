/*
 * Declares two native methods backed by the library "offpsd-lib", which is loaded once when the
 * class initializes.
 */
package rollup.wifiblelockapp;

// 脱机密码生成

public class OffPsd {

    public static native String stringFromJNI();

    public static native byte[] genPsd(byte[] deviceAddr, int len, byte role, byte index, byte start, byte keep, int date, int ID);

    static {
        System.loadLibrary("offpsd-lib");
    }
}
