/*
 * Tests the engine's return codes by calling OtpDatabase directly, with the same arguments the
 * screens pass. OCRA values are checked against RFC 6287's SHA1 results and against Issuer.ocra
 * for other suites. The tests then cover manual, offline and two-step activation, lockout after
 * wrong passwords, export and import tied to the device id, and renaming, password change and
 * deletion. Setting ANDROID_ID to another value makes the same data look like it comes from
 * another device.
 */
package com.normefen.ais.aismotp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import issuer.Issuer;

import org.junit.Test;

import java.io.File;

/** The engine's rules through OtpDatabase, as the screens call it. */
public class EngineTest extends AppTest {
    private String[] open(String name, String pwd) {
        // openProfile returns an array whose first element is the status code as a string; on "0",
        // the second element is the profile's parameter string.
        return store().openProfile(app(), store().passwordForm(pwd.toCharArray()).toCharArray(), name);
    }

    private int manual(String pwd, String serial, String data) {
        // Runs only the first activation step (mode 0), with no new password or name, and returns
        // its code.
        return store().activateProfile(pwd.toCharArray(), serial, new char[0], "", data, 0, new StringBuffer());
    }

    @Test
    public void ocraFollowsRfc6287() throws Exception {
        // The SHA1 suite's values with SEED20 for the questions 00000000 through 99999999, in
        // order.
        String[] sha1 = {"237653", "243178", "653583", "740991", "608993", "388898", "816933", "224598", "750600", "294470"};
        for (int i = 0; i < 10; i++) {
            // Builds each question from one digit: i = 3 gives "33333333".
            String q = String.valueOf(i).repeat(8);
            assertEquals(sha1[i], store().ocraValue(SEED20, 1, "OCRA-1:HOTP-SHA1-6:QN08", q, 0));
        }
        // For the QN08 suite, a 9-digit question, non-digit characters, or a suite with a counter
        // field all give an empty string instead of a value.
        assertEquals("", store().ocraValue(SEED20, 1, "OCRA-1:HOTP-SHA1-6:QN08", "123456789", 0));
        assertEquals("", store().ocraValue(SEED20, 1, "OCRA-1:HOTP-SHA1-6:QN08", "12ab", 0));
        assertEquals("", store().ocraValue(SEED20, 1, "OCRA-1:HOTP-SHA1-6:C-QN08", "1234", 0));
        // SEED64 is used with the SHA512 suite and a hex question; the expected value comes from
        // Issuer.ocra.
        assertEquals(Issuer.ocra(SEED64, "OCRA-1:HOTP-SHA512-8:QH40", "0A1B"), store().ocraValue(SEED64, 1, "OCRA-1:HOTP-SHA512-8:QH40", "0A1B", 0));
        assertEquals(Issuer.ocra(SEED20, "OCRA-1:HOTP-SHA256-8:QA10", "Pay 100"), store().ocraValue(SEED20, 1, "OCRA-1:HOTP-SHA256-8:QA10", "Pay 100", 0));
    }

    @Test
    public void fiveWrongPasswordsRemoveTheProfile() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        assertEquals("-3", open("nobank", STRONG)[0]);
        assertEquals("-1", open("bank", "wrong")[0]);
        assertArrayEquals(new String[]{"0", PARAMS}, open("bank", STRONG));
        // The earlier success restarts the count: four more wrong passwords are only refused, and
        // the fifth in a row after the success removes the profile.
        for (int i = 0; i < 4; i++) assertEquals("-1", open("bank", "wrong")[0]);
        // At this point clearFingerprintData returns 4.
        assertEquals(4, store().clearFingerprintData("bank"));
        assertEquals("-2", open("bank", "wrong")[0]);
        assertEquals(0, store().listProfiles().length);
        assertEquals(1, store().profileRemoved("bank"));
    }

    @Test
    public void unsafeDeviceIsReported() throws Exception {
        File su = File.createTempFile("sufile", "");
        // The first entry of DH.suPaths is pointed at a file that exists, which makes activation
        // return 1 instead of 0; the finally block restores it for other tests.
        String old = DH.suPaths[0];
        DH.suPaths[0] = su.getPath();
        try {
            Issuer.Token t = token(PARAMS);
            assertEquals(1, manual(t.password, t.serial, tokenIssuer.manualQr(t)));
        } finally {
            DH.suPaths[0] = old;
            su.delete();
        }
    }

    @Test
    public void manualAndOnlineActivationCodes() throws Exception {
        Issuer.Token t = token(PARAMS);
        String qr = tokenIssuer.manualQr(t);
        String device = store().getDeviceId();
        // An empty activation password gives -1, and a wrong one gives -3.
        assertEquals(-1, manual("", t.serial, qr));
        assertEquals(-3, manual("other", t.serial, qr));
        // These QRs are sealed under "pS", the password and serial joined, and each one opens, so
        // the codes come from their contents: -4 for this malformed type-1 text, -5 for type 3, -6
        // for another device id, and -12 for type 2 with this device's id.
        assertEquals(-4, manual("p", "S", Issuer.seal("pS", "1|" + device + "|1|2|S|XYZ|6|30|0||")));
        assertEquals(-5, manual("p", "S", Issuer.seal("pS", "3|" + device + "|" + PARAMS)));
        assertEquals(-6, manual("p", "S", Issuer.seal("pS", "2|0000111122223333|" + PARAMS)));
        assertEquals(-12, manual("p", "S", Issuer.seal("pS", "2|" + device + "|" + PARAMS)));
        StringBuffer params = new StringBuffer();
        assertEquals(0, store().activateProfile("act-pass".toCharArray(), "SN1001", new char[0], "", qr, 0, params));
        assertEquals(PARAMS, params.toString());
        char[] p = PARAMS.toCharArray();
        // In mode 1: -8 for malformed parameters, -9 for an empty password, -10 for an empty name,
        // 0 when stored, and -11 when the same name is stored again.
        assertEquals(-8, store().activateProfile("1|2|x".toCharArray(), "", STRONG.toCharArray(), "a", "", 1, new StringBuffer()));
        assertEquals(-9, store().activateProfile(p, "", new char[0], "a", "", 1, new StringBuffer()));
        assertEquals(-10, store().activateProfile(p, "", STRONG.toCharArray(), "", "", 1, new StringBuffer()));
        assertEquals(0, store().activateProfile(p, "", STRONG.toCharArray(), "a", "", 1, new StringBuffer()));
        assertEquals(-11, store().activateProfile(p, "", STRONG.toCharArray(), "a", "", 1, new StringBuffer()));
        StringBuffer field = new StringBuffer();
        // Text that is not base64 makes decodeField return -1.
        assertEquals(-1, store().decodeField("not base64!", field));
    }

    @Test
    public void offlineDataIsBoundToTheDevice() throws Exception {
        Issuer.Token t = token(PARAMS);
        StringBuffer out = new StringBuffer();
        // Offline activation refuses the manual QR with -3, and a type-1 text sealed under the
        // device id with -5; offlineText opens with 0.
        assertEquals(-3, store().activateOfflineProfile(new char[0], new char[0], "", tokenIssuer.manualQr(t), 0, out));
        assertEquals(-5, store().activateOfflineProfile(new char[0], new char[0], "", Issuer.seal(t.deviceId, "1|" + t.deviceId + "|" + PARAMS), 0, out));
        assertEquals(0, store().activateOfflineProfile(new char[0], new char[0], "", tokenIssuer.offlineText(t), 0, out));
        assertEquals(0, store().activateOfflineProfile(out.toString().toCharArray(), STRONG.toCharArray(), "off", "", 1, new StringBuffer()));
        assertEquals("0", open("off", STRONG)[0]);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        // After the device id changes, the same offline text gives -3, and text sealed for the new
        // id but naming the old one gives -6.
        assertEquals(-3, store().activateOfflineProfile(new char[0], new char[0], "", tokenIssuer.offlineText(t), 0, out));
        assertEquals(-6, store().activateOfflineProfile(new char[0], new char[0], "", Issuer.seal(store().getDeviceId(), "3|" + t.deviceId + "|" + PARAMS), 0, out));
    }

    @Test
    public void exportImportsOnTheSameDeviceOnly() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        StringBuffer file = new StringBuffer();
        // Export returns -1 for an empty file password and -2 for malformed parameters.
        assertEquals(-1, store().exportProfile("bank", new char[0], 0, PARAMS, file));
        assertEquals(-2, store().exportProfile("bank", "filepw".toCharArray(), 0, "1|2", file));
        assertEquals(0, store().exportProfile("bank", "filepw".toCharArray(), 0, PARAMS, file));
        String data = file.toString();
        // Import returns -1 for empty data, -2 for a wrong file password, -3 for other sealed
        // content, -6 for an empty name and -7 for a name already in use.
        assertEquals(-1, store().importProfile("filepw".toCharArray(), "New!Pass1".toCharArray(), "copy", ""));
        assertEquals(-2, store().importProfile("wrong".toCharArray(), "New!Pass1".toCharArray(), "copy", data));
        assertEquals(-3, store().importProfile("filepw".toCharArray(), "New!Pass1".toCharArray(), "copy", Issuer.seal("filepw", "1|x|" + PARAMS)));
        assertEquals(-6, store().importProfile("filepw".toCharArray(), "New!Pass1".toCharArray(), "", data));
        assertEquals(-7, store().importProfile("filepw".toCharArray(), "New!Pass1".toCharArray(), "bank", data));
        assertEquals(0, store().importProfile("filepw".toCharArray(), "New!Pass1".toCharArray(), "copy", data));
        assertArrayEquals(new String[]{"0", PARAMS}, open("copy", "New!Pass1"));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        // The same file on another device id gives -5.
        assertEquals(-5, store().importProfile("filepw".toCharArray(), "New!Pass1".toCharArray(), "copy2", data));
    }

    @Test
    public void passwordChangeAndRenameCodes() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        addProfile("shop", STRONG, PARAMS.replace("SN1001", "SN2002"));
        char[] none = new char[0];
        // Codes: -1 for an unknown profile, -2 for a wrong password, -3 for an empty name and -4
        // for a name another profile has. In mode 1 with an empty new password, the call renames
        // the profile.
        assertEquals(-1, store().changeProfile("nobank", STRONG.toCharArray(), none, "x", 1));
        assertEquals(-2, store().changeProfile("bank", "wrong".toCharArray(), none, "x", 1));
        assertEquals(-3, store().changeProfile("bank", STRONG.toCharArray(), none, "", 1));
        assertEquals(-4, store().changeProfile("bank", STRONG.toCharArray(), none, "shop", 1));
        assertEquals(0, store().changeProfile("bank", STRONG.toCharArray(), none, "bank2", 1));
        // In mode 0 with an empty name, the call changes only the password, so the old one no
        // longer opens the profile.
        assertEquals(0, store().changeProfile("bank2", STRONG.toCharArray(), "New!Pass1".toCharArray(), "", 0));
        assertEquals("-1", open("bank2", STRONG)[0]);
        assertEquals("0", open("bank2", "New!Pass1")[0]);
        // Deleting with a wrong password returns 1 and keeps the profile.
        assertEquals(1, store().deleteProfile("bank2", "wrong".toCharArray()));
        assertEquals(0, store().deleteProfile("bank2", "New!Pass1".toCharArray()));
        assertArrayEquals(new String[]{"shop"}, store().listProfiles());
    }
}
