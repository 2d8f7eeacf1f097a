/*
 * Keeps OTP profiles in the SQLite file otpdata.db. Each row is keyed by name and holds the token
 * parameters sealed under the hashed profile password, a failed-attempt counter and a fingerprint
 * data column. All encryption goes through seal and open, which draw a fresh salt and IV on every
 * call; open returns null on a wrong key instead of throwing. Activation (D8, D18) and import (D7)
 * open data tied to the device id from F2, check it with validParams and add a row through store.
 * D6 opens a row and deletes it after five failures in a row.
 */
package com.normefen.ais.aismotp;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The token engine, in Java: profiles in otpdata.db, the sealing envelope, TOTP and OCRA values.
 */
public class DH extends SQLiteOpenHelper
{
    private final Context context;
    /**
     * If any of these files exists, isSafe returns false.
     */
    static final String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    private SQLiteDatabase db()
    {
        return getWritableDatabase();
    }
    /**
     * Opens the database once at construction, which runs onCreate and so creates the table on
     * first use. An SQLException becomes -4, which the constructor does not check.
     */
    private int D0()
    {
        try { db(); return 0; } catch (SQLException e) { return -4; }
    }
    /**
     * Because name is the primary key, no two profiles can share a name. fails and fpdata default
     * to 0 and '', so inserts that give only name and data are complete rows.
     */
    private void D1(Object db)
    {
        ((SQLiteDatabase) db).execSQL("CREATE TABLE IF NOT EXISTS profiles(name TEXT PRIMARY KEY, data TEXT NOT NULL, fails INTEGER NOT NULL DEFAULT 0, fpdata TEXT NOT NULL DEFAULT '')");
    }
    // One envelope for all stored and exchanged data: Base64(salt | iv | AES-256-GCM), key = SHA-256(keyText | salt).
    static String seal(String keyText, String plain)
    {
        try {
            // Layout of the result: bytes 0–15 hold the salt, 16–27 the IV, then the ciphertext
            // with its 16-byte GCM tag, hence the 28-byte offset. For example, a 10-byte plain
            // text gives 28 + 10 + 16 = 54 bytes before Base64.
            byte[] salt = new byte[16], iv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sealKey(keyText, salt), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[28 + enc.length];
            System.arraycopy(salt, 0, all, 0, 16);
            System.arraycopy(iv, 0, all, 16, 12);
            System.arraycopy(enc, 0, all, 28, enc.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Failures here come only from algorithm setup, so they are rethrown unchecked and
            // seal never returns null.
            throw new IllegalStateException(e);
        }
    }
    // The plain text, or null when the data does not open with that key.
    static String open(String keyText, String sealed)
    {
        try {
            byte[] all = Base64.decode(sealed, Base64.NO_WRAP);
            // Anything shorter than salt, IV and tag together (44 bytes) cannot be a sealed value
            // and is rejected before decryption.
            if (all.length < 28 + 16) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sealKey(keyText, Arrays.copyOfRange(all, 0, 16)), new GCMParameterSpec(128, all, 16, 12));
            return new String(cipher.doFinal(all, 28, all.length - 28), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
    /**
     * SHA-256 over the key text followed by the salt gives 32 bytes, which makes an AES-256 key;
     * the same key text with another salt yields another key.
     */
    private static SecretKeySpec sealKey(String keyText, byte[] salt) throws GeneralSecurityException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(keyText.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest.digest(salt), "AES");
    }
    /**
     * Two upper-case hex digits per byte; for example, {0x0A, (byte) 0xFF} gives "0AFF".
     */
    static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
    /**
     * Accepts either case, and an empty string gives an empty array. An odd length or a non-hex
     * character throws IllegalArgumentException, which every caller here catches.
     */
    static byte[] unhex(String text)
    {
        if (text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]*")) throw new IllegalArgumentException(text);
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
    static byte[] hmac(String alg, byte[] key, byte[] msg) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, "RAW"));
        return mac.doFinal(msg);
    }
    private static boolean isSafe()
    {
        for (String path : suPaths) if (new File(path).exists()) return false;
        return true;
    }
    // version|type|serial|seedHex|digits|period|alg|suiteCR|suiteSign
    static boolean validParams(String params)
    {
        // Passes only with exactly nine fields: a numeric version, type 1 or 2, a non-empty
        // even-length hex seed, 6 or 8 digits, period 30 or 60, and alg 0 to 2. Serial and both
        // suite fields are not checked, so "1|1|S1|3132|6|30|0||" passes. A non-numeric version is
        // turned into false by the catch.
        String[] p = params.split("\\|", -1);
        try {
            Integer.parseInt(p[0]);
            return p.length == 9 && p[3].length() > 0 && p[3].length() % 2 == 0 && p[3].matches("[0-9a-fA-F]+")
                    && p[1].matches("[12]") && p[4].matches("6|8") && p[5].matches("30|60") && p[6].matches("[012]");
        } catch (NumberFormatException e) {
            return false;
        }
    }
    /**
     * columns is inserted directly into the SQL text, so it must be one of the fixed column lists
     * used in this class; only name is bound. Returns null when no row matches, otherwise every
     * selected column as a string.
     */
    private String[] row(String name, String columns)
    {
        Cursor c = db().rawQuery("SELECT " + columns + " FROM profiles WHERE name=?", new String[]{name});
        try {
            if (!c.moveToFirst()) return null;
            String[] values = new String[c.getColumnCount()];
            for (int i = 0; i < values.length; i++) values[i] = c.getString(i);
            return values;
        } finally {
            c.close();
        }
    }
    /**
     * The row is sealed with F1(pwd), the hex SHA-256 of the password, so opening it later needs
     * that same hash. Returns -1 for a name already taken, -2 on an SQL error, otherwise 0 or 1
     * from isSafe.
     */
    private int store(String name, String pwd, String params)
    {
        try {
            if (row(name, "name") != null) return -1;
            db().execSQL("INSERT INTO profiles(name, data) VALUES(?, ?)", new Object[]{name, seal(F1(pwd), params)});
            return isSafe() ? 0 : 1;
        } catch (SQLException e) {
            return -2;
        }
    }
    // Opens "method|deviceId|params" for mode 0 of D8 and D18; out gets the params.
    private int openActivation(String keyText, String data, String method, String serial, StringBuffer out)
    {
        String deviceId = F2();
        if (deviceId.equals("")) return -2;
        String plain = open(keyText, data);
        if (plain == null) return -3;
        String[] p = plain.split("\\|", 3);
        if (p.length != 3 || !validParams(p[2])) return -4;
        if (!method.contains(p[0])) return -5;
        if (!p[1].equals(deviceId)) return -6;
        if (serial != null && !p[2].split("\\|")[2].equals(serial)) return -12;
        out.setLength(0);
        out.append(p[2]);
        return isSafe() ? 0 : 1;
    }
    /**
     * Used for mode 1 of D8 and D18. Empty params, password and name give -8, -9 and -10 in turn,
     * and any store failure, including a taken name, becomes -11.
     */
    private int storeActivation(String params, String newPwd, String name)
    {
        if (!validParams(params)) return -8;
        if (newPwd.equals("")) return -9;
        if (name.equals("")) return -10;
        int res = store(name, newPwd, params);
        return res < 0 ? -11 : res;
    }
    /**
     * The old password must open the row first (-1 no row, -2 wrong password). Mode 0 reseals the
     * same params under the new password and resets fails. Any other mode renames the row instead,
     * giving -3 for an empty new name and -4 when it is taken or on an SQL error.
     */
    public int D3(String name, String oldPwd, String newPwd, String newName, int mode)
    {
        String[] r = row(name, "data");
        if (r == null) return -1;
        String params = open(F1(oldPwd), r[0]);
        if (params == null) return -2;
        try {
            if (mode == 0) {
                db().execSQL("UPDATE profiles SET data=?, fails=0 WHERE name=?", new Object[]{seal(F1(newPwd), params), name});
                return 0;
            }
            if (newName.equals("")) return -3;
            if (row(newName, "name") != null) return -4;
            db().execSQL("UPDATE profiles SET name=? WHERE name=?", new Object[]{newName, name});
            return 0;
        } catch (SQLException e) {
            return -4;
        }
    }
    /**
     * Returns 64 upper-case hex characters. This hash, not the raw password, is the key text for
     * stored rows.
     */
    public String F1(String pwd)
    {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * A new TokenID is built on each call; openActivation and D17 treat an empty id as an error.
     */
    public String F2()
    {
        TokenID tokenID = new TokenID(context.getContentResolver(), (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        tokenID.FillValues();
        return tokenID.GetUniqueUUID();
    }
    /**
     * Gives -1 when qr does not open with seed as key text; otherwise out is replaced by the plain
     * text.
     */
    public int D4(String seed, int unused, int period, int digits, int alg, String qr, Object out)
    {
        String plain = open(seed, qr);
        if (plain == null) return -1;
        ((StringBuffer) out).setLength(0);
        ((StringBuffer) out).append(plain);
        return 0;
    }
    public String F7(String seed, int unused, int period, int digits, int alg, int offset)
    {
        return new OTPToken(seed, period, digits, alg).GetTOTP();
    }
    /**
     * Names in ascending order. The array is sized from getCount, so with no profiles it is empty
     * rather than null.
     */
    public String[] D5()
    {
        Cursor c = db().rawQuery("SELECT name FROM profiles ORDER BY name", null);
        try {
            String[] names = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) names[i] = c.getString(0);
            return names;
        } finally {
            c.close();
        }
    }
    /**
     * pwdForm is used directly as the key text, so it must already be F1 of the password. Each
     * failed open adds one to fails, and the failure that brings it to 5 deletes the row and
     * returns "-2"; for example, a stored 4 plus one more failure gives 5. A successful open
     * resets fails and returns "0", or "-5" when isSafe is false, with the params.
     */
    public String[] D6(Object caller, String pwdForm, String name)
    {
        try {
            String[] r = row(name, "data, fails");
            if (r == null) return new String[]{"-3"};
            String params = open(pwdForm, r[0]);
            if (params == null) {
                int fails = Integer.parseInt(r[1]) + 1;
                if (fails >= 5) {
                    db().execSQL("DELETE FROM profiles WHERE name=?", new Object[]{name});
                    return new String[]{"-2"};
                }
                db().execSQL("UPDATE profiles SET fails=? WHERE name=?", new Object[]{fails, name});
                return new String[]{"-1"};
            }
            db().execSQL("UPDATE profiles SET fails=0 WHERE name=?", new Object[]{name});
            return new String[]{isSafe() ? "0" : "-5", params};
        } catch (SQLException e) {
            return new String[]{"-4"};
        }
    }
    /**
     * Imports data made by D17: the plain text must be "4|deviceId|params" with this device's id.
     * store's -1 (name taken) and -2 (SQL error) are remapped to -7 and -8 so they differ from
     * this method's own -1 and -2.
     */
    public int D7(String filePwd, String newPwd, String name, String fileData)
    {
        if (fileData.equals("")) return -1;
        String plain = open(filePwd, fileData);
        if (plain == null) return -2;
        String[] p = plain.split("\\|", 3);
        if (p.length != 3 || !p[0].equals("4") || !validParams(p[2])) return -3;
        if (!p[1].equals(F2())) return -5;
        if (name.equals("")) return -6;
        int res = store(name, newPwd, p[2]);
        return res == -1 ? -7 : res == -2 ? -8 : res;
    }
    /**
     * In mode 1, pwd holds the parameter string to store under newPwd and name. Other modes open
     * data with pwd followed by serial as the key text, accept method 1 or 2, and require the
     * params' serial field to equal serial.
     */
    public int D8(String pwd, String serial, String newPwd, String name, String data, int mode, Object out)
    {
        if (mode == 1) return storeActivation(pwd, newPwd, name);
        if (pwd.equals("")) return -1;
        return openActivation(pwd + serial, data, "12", serial, (StringBuffer) out);
    }
    /**
     * Appends rather than replaces, so callers must empty out first. Malformed Base64 gives -1 and
     * leaves out untouched.
     */
    public int D9(String field, Object out)
    {
        try {
            String text = new String(Base64.decode(field, Base64.DEFAULT), StandardCharsets.UTF_8);
            ((StringBuffer) out).append(text);
            return 0;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
    /**
     * 1 when no profile has the name, 0 when one does.
     */
    public int D10(String name)
    {
        return row(name, "name") == null ? 1 : 0;
    }
    public native int D12(String passcode);
    /**
     * An empty pwd deletes without any check. Otherwise a password that does not open the row
     * returns 1 and keeps the row.
     */
    public int D14(String name, String pwd)
    {
        String[] r = row(name, "data");
        if (r == null) return -1;
        if (!pwd.equals("") && open(F1(pwd), r[0]) == null) return 1;
        try {
            db().execSQL("DELETE FROM profiles WHERE name=?", new Object[]{name});
            return 0;
        } catch (SQLException e) {
            return -2;
        }
    }
    /**
     * HMAC-SHA256 keyed with the password over the serial, as 64 upper-case hex characters
     * appended to out. An empty password makes SecretKeySpec throw, giving -1.
     */
    public int D15(String serial, String pwd, Object out)
    {
        try {
            ((StringBuffer) out).append(hex(hmac("HmacSHA256", pwd.getBytes(StandardCharsets.UTF_8), serial.getBytes(StandardCharsets.UTF_8))));
            return 0;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return -1;
        }
    }
    /**
     * Seals "otp|lon|lat" with the seed text as key and MACs that Base64 string with the seed
     * bytes. It takes the first 16 hex characters of SHA-256 over the seed bytes, and out becomes
     * "k|h|a". A seed that is empty or not even-length hex gives -1.
     */
    public int D16(String seed, int unused, int period, int digits, int alg, int offset, String otp, String lon, String lat, Object out)
    {
        try {
            byte[] key = unhex(seed);
            String a = seal(seed, otp + "|" + lon + "|" + lat);
            String h = hex(hmac("HmacSHA256", key, a.getBytes(StandardCharsets.UTF_8)));
            String k = hex(MessageDigest.getInstance("SHA-256").digest(key)).substring(0, 16);
            ((StringBuffer) out).setLength(0);
            ((StringBuffer) out).append(k + "|" + h + "|" + a);
            return 0;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return -1;
        }
    }
    /**
     * Builds the format that D7 reads: "4|deviceId|params" sealed with filePwd, so the result
     * opens only on a device reporting the same id. Returns -1 for an empty password, -2 for
     * invalid params and -3 for an unknown device id.
     */
    public int D17(String name, String filePwd, int unused, String params, Object out)
    {
        if (filePwd.equals("")) return -1;
        if (!validParams(params)) return -2;
        String deviceId = F2();
        if (deviceId.equals("")) return -3;
        ((StringBuffer) out).setLength(0);
        ((StringBuffer) out).append(seal(filePwd, "4|" + deviceId + "|" + params));
        return 0;
    }
    /**
     * Returns "" both when the profile is missing and when its fpdata is empty.
     */
    public String D22(String name)
    {
        String[] r = row(name, "fpdata");
        return r == null ? "" : r[0];
    }
    public int D23(String name, String fpData)
    {
        try {
            if (row(name, "name") == null) return -1;
            db().execSQL("UPDATE profiles SET fpdata=? WHERE name=?", new Object[]{fpData, name});
            return 0;
        } catch (SQLException e) {
            return -4;
        }
    }
    /**
     * Clears fpdata and returns the stored fails count, or -1 when there is no such profile.
     */
    public int D24(String name)
    {
        String[] r = row(name, "fails");
        if (r == null) return -1;
        db().execSQL("UPDATE profiles SET fpdata='' WHERE name=?", new Object[]{name});
        return Integer.parseInt(r[0]);
    }
    // OCRA (RFC 6287) for OCRA-1:HOTP-SHA1|SHA256|SHA512-d:Q(N|A|H)nn; "" for other suites or a question that does not fit.
    public String F8(String seed, int unused, String suite, String question, int offset)
    {
        // Only this suite shape is handled. For example, "OCRA-1:HOTP-SHA1-6:QN08" gives SHA1, 6
        // digits, a numeric question and at most 8 characters.
        Matcher m = Pattern.compile("OCRA-1:HOTP-SHA(1|256|512)-(\\d+):Q([NAH])(\\d\\d)").matcher(suite);
        if (!m.matches()) return "";
        int digits = Integer.parseInt(m.group(2)), max = Integer.parseInt(m.group(4));
        String type = m.group(3), q;
        if (digits < 4 || digits > 10 || max < 4 || max > 64 || question.length() > max) return "";
        // A numeric question becomes the hex form of its value, so "12345678" becomes "bc614e". An
        // A question becomes hex of its UTF-8 bytes, and an H question is used as given.
        if (type.equals("N")) {
            if (!question.matches("\\d+")) return "";
            q = new BigInteger(question).toString(16);
        } else if (type.equals("A")) {
            q = hex(question.getBytes(StandardCharsets.UTF_8));
        } else {
            if (!question.matches("[0-9a-fA-F]*")) return "";
            q = question;
        }
        if (q.length() > 256) return "";
        // Right-padded with '0' to 256 hex digits, which is the fixed 128-byte question field.
        StringBuilder padded = new StringBuilder(q);
        while (padded.length() < 256) padded.append('0');
        try {
            byte[] suiteBytes = suite.getBytes(StandardCharsets.UTF_8);
            // The message is the suite bytes, one zero byte left by the new array as separator,
            // then the 128 question bytes.
            byte[] msg = new byte[suiteBytes.length + 1 + 128];
            System.arraycopy(suiteBytes, 0, msg, 0, suiteBytes.length);
            System.arraycopy(unhex(padded.toString()), 0, msg, suiteBytes.length + 1, 128);
            byte[] hash = hmac("HmacSHA" + m.group(1), unhex(seed), msg);
            // The low 4 bits of the last hash byte pick an offset. The four bytes from there, with
            // the top bit cleared, give a 31-bit value. That value is reduced modulo 10^digits and
            // left-padded, so 6 digits with a remainder of 4321 gives "004321".
            int o = hash[hash.length - 1] & 0xf;
            long binary = ((hash[o] & 0x7fL) << 24) | ((hash[o + 1] & 0xffL) << 16) | ((hash[o + 2] & 0xffL) << 8) | (hash[o + 3] & 0xffL);
            StringBuilder result = new StringBuilder(Long.toString(binary % (long) Math.pow(10, digits)));
            while (result.length() < digits) result.insert(0, '0');
            return result.toString();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
    /**
     * 16 bytes from SecureRandom, returned as 32 upper-case hex characters.
     */
    public String D32(String name)
    {
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        return hex(secret);
    }
    /**
     * Mode 0 uses the device id itself as the key text, accepts only method 3, and does not check
     * the serial.
     */
    public int D18(String params, String newPwd, String name, String data, int mode, Object out)
    {
        if (mode == 1) return storeActivation(params, newPwd, name);
        return openActivation(F2(), data, "3", null, (StringBuffer) out);
    }
    /**
     * Version 1 of otpdata.db. D0 opens it at once, so the table exists before any query runs.
     */
    public DH(Context context)
    {
        super(context, "otpdata.db", null, 1);
        this.context = context;
        D0();
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        D1(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
