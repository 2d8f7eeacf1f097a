/*
 * Every method hands its arguments to one method of lib and returns that method's answer
 * unchanged. char[] passwords and parameters are turned into Strings on the way. A StringBuffer
 * out is handed over as the same object the caller gave. No state is kept besides lib. The
 * activation test calls passwordForm first and passes its result to openProfile as pwdForm, which
 * is the order used to open a profile.
 */
package com.normefen.ais.aismotp;

import android.content.Context;

/**
 * The facade the screens use: each method hands its arguments to one method of the engine in DH.
 */
public class OtpDatabase {
    /**
     * Public, so callers can also reach lib directly; each OtpDatabase creates its own from the
     * context given at construction.
     */
    public final DH lib;

    public OtpDatabase(Context context) {
        lib = new DH(context);
    }

    public String[] listProfiles() {
        return lib.D5();
    }

    public String getDeviceId() {
        return lib.F2();
    }

    public String passwordForm(char[] pwd) {
        return lib.F1(new String(pwd));
    }

    /**
     * Takes a context of its own on each call besides the one given to the constructor, and
     * pwdForm is the string passwordForm returned, not the raw password.
     */
    public String[] openProfile(Context context, char[] pwdForm, String name) {
        return lib.D6(context, new String(pwdForm), name);
    }

    /**
     * Every number goes through as given, so checking their ranges is left to lib.
     */
    public String totpValue(String seed, int counter, int period, int digits, int alg, int offset) {
        return lib.F7(seed, counter, period, digits, alg, offset);
    }

    public String ocraValue(String seed, int counter, String suite, String challenge, int offset) {
        return lib.F8(seed, counter, suite, challenge, offset);
    }

    public int profileRemoved(String name) {
        return lib.D10(name);
    }

    public int clearFingerprintData(String name) {
        return lib.D24(name);
    }

    public String readFingerprintData(String name) {
        return lib.D22(name);
    }

    public String newSecret(String name) {
        return lib.D32(name);
    }

    public int storeFingerprintData(String name, String blob) {
        return lib.D23(name, blob);
    }

    public int deleteProfile(String name, char[] pwd) {
        return lib.D14(name, new String(pwd));
    }

    public int changeProfile(String name, char[] oldPwd, char[] newPwd, String newName, int mode) {
        return lib.D3(name, new String(oldPwd), new String(newPwd), newName, mode);
    }

    /**
     * out is passed through as the same StringBuffer, and the int code from lib is returned as is.
     */
    public int activateProfile(char[] pwd, String serial, char[] newPwd, String name, String data, int mode, StringBuffer out) {
        return lib.D8(new String(pwd), serial, new String(newPwd), name, data, mode, out);
    }

    /**
     * params is a char[] like the passwords and is turned into a String the same way.
     */
    public int activateOfflineProfile(char[] params, char[] newPwd, String name, String data, int mode, StringBuffer out) {
        return lib.D18(new String(params), new String(newPwd), name, data, mode, out);
    }

    public int exportProfile(String name, char[] filePwd, int index, String params, StringBuffer out) {
        return lib.D17(name, new String(filePwd), index, params, out);
    }

    public int importProfile(char[] filePwd, char[] newPwd, String name, String fileData) {
        return lib.D7(new String(filePwd), new String(newPwd), name, fileData);
    }

    public int decodeField(String field, StringBuffer out) {
        return lib.D9(field, out);
    }

    public int activationProof(String serial, String pwd, StringBuffer out) {
        return lib.D15(serial, pwd, out);
    }

    /**
     * The QR text goes in as a String next to the same seed and timing values that totpValue
     * takes.
     */
    public int decryptQrData(String seed, int counter, int period, int digits, int alg, String qr, StringBuffer out) {
        return lib.D4(seed, counter, period, digits, alg, qr, out);
    }

    public int buildUploadPayload(String seed, int counter, int period, int digits, int alg, int offset, String otp, String lon, String lat, StringBuffer out) {
        return lib.D16(seed, counter, period, digits, alg, offset, otp, lon, lat, out);
    }
}
