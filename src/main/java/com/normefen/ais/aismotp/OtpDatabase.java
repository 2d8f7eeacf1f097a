package com.normefen.ais.aismotp;

import android.content.Context;

/**
 * The facade the screens use: each method hands its arguments to one method of the engine in DH.
 */
public class OtpDatabase {
    public final DH lib;

    public OtpDatabase(Context context) {
        lib = new DH(context);
    }

    public String[] listKeys() {
        return lib.D5();
    }

    public String getStoredValue() {
        return lib.F2();
    }

    public String readCharValue(char[] pwd) {
        return lib.F1(new String(pwd));
    }

    public String[] listKeysFiltered(Context context, char[] pwdForm, String name) {
        return lib.D6(context, new String(pwdForm), name);
    }

    public String queryValue(String seed, int counter, int period, int digits, int alg, int offset) {
        return lib.F7(seed, counter, period, digits, alg, offset);
    }

    public String queryFormatted(String seed, int counter, String suite, String challenge, int offset) {
        return lib.F8(seed, counter, suite, challenge, offset);
    }

    public int deleteKey(String name) {
        return lib.D10(name);
    }

    public int clearKey(String name) {
        return lib.D24(name);
    }

    public String readByKey(String name) {
        return lib.D22(name);
    }

    public String readValue(String name) {
        return lib.D32(name);
    }

    public int insertPair(String name, String blob) {
        return lib.D23(name, blob);
    }

    public int insertChars(String name, char[] pwd) {
        return lib.D14(name, new String(pwd));
    }

    public int insertCharPair(String name, char[] oldPwd, char[] newPwd, String newName, int mode) {
        return lib.D3(name, new String(oldPwd), new String(newPwd), newName, mode);
    }

    public int insertMixed(char[] pwd, String serial, char[] newPwd, String name, String data, int mode, StringBuffer out) {
        return lib.D8(new String(pwd), serial, new String(newPwd), name, data, mode, out);
    }

    public int insertCharArraysWith(char[] params, char[] newPwd, String name, String data, int mode, StringBuffer out) {
        return lib.D18(new String(params), new String(newPwd), name, data, mode, out);
    }

    public int insertCharsWithIndex(String name, char[] filePwd, int index, String params, StringBuffer out) {
        return lib.D17(name, new String(filePwd), index, params, out);
    }

    public int insertCharArrays(char[] filePwd, char[] newPwd, String name, String fileData) {
        return lib.D7(new String(filePwd), new String(newPwd), name, fileData);
    }

    public int updateKey(String field, StringBuffer out) {
        return lib.D9(field, out);
    }

    public int insertPairWith(String serial, String pwd, StringBuffer out) {
        return lib.D15(serial, pwd, out);
    }

    public int decryptQrData(String seed, int counter, int period, int digits, int alg, String qr, StringBuffer out) {
        return lib.D4(seed, counter, period, digits, alg, qr, out);
    }

    public int buildUploadPayload(String seed, int counter, int period, int digits, int alg, int offset, String otp, String lon, String lat, StringBuffer out) {
        return lib.D16(seed, counter, period, digits, alg, offset, otp, lon, lat, out);
    }
}
