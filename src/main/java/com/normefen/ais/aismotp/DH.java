package com.normefen.ais.aismotp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DH extends SQLiteOpenHelper
{
    private native int D0();
    private native void D1(Object db);
    public native int D3(String tokenSerNumber, String username, String domainName, String email, int errorCount);
    public native String F1(String jLT);
    public native String F2();
    public native int D4(String tokenKey, int timeStep, int length, int hmacAlgo, int tOTPAlgo, String startTime, Object connection);
    public native String F7(String tokVal, int pppos, int tDigits, int interval,  int tdrift, int _serveroffset);
    public native String[] D5();
    public native String[] D6(Object connection, String _fieldName, String fieldValue);
    public native int D7(String tokenSerNumber, String asPassword, String devID, String tokenPIN);
    public native int D8(String tokenSerNumber, String asPassword, String devID, String tokenPIN,String tokenContent, int _keyType, Object connection);
    public native int D9(String tokenSerNumber, Object connection);
    public native int D10(String tokenSerNumber);
    public native int D12(String passcode);
    public native int D14(String tokenContent, String transactionData);
    public native int D15(String passcode, String newTokenPin, Object connection);
    public native int D16(String passcode, int value1, int timeStep, int synchWDrift,int serverOffset, int interval, String tokVal, String data, String signData, Object conn);
    public native int D17(String serverTime, String passcode,  int synchWDrift,String newTokenPin, Object connection);
    public native String D22(String tokenVal);
    public native int D23(String keySer, String tokSer);
    public native int D24(String containsToken);
    public native String F8(String tokenStrPlusMAC, int MACLength, String tokVer, String appID, int validOfflineSetting);
    public native String D32(String tokenVal);
    public native int D18(String serverTime,String dynamicKey, String newTokenPIN,String tokenStore, int validationFlag, Object Connection);
    static
    {
        System.loadLibrary("aismotplib2");
    }
    public DH(Context context)
    {
        super(context, "otpdata.db", null, 1);
        D0();
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.close();
        D1(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
