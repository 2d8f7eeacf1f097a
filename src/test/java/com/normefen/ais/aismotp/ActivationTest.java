/*
 * Robolectric tests that drive the three create screens through their fields, buttons, scans and
 * dialogs, then check the new profile through the shared store. They cover manual entry from a
 * scanned QR, online activation against a local HTTPS server, offline activation from pasted or
 * scanned text, and aismotp links whose subop picks the screen. Each code comes from tokenIssuer
 * for a token made from PARAMS. Each successful flow ends by opening profile "bank" with its new
 * password.
 */
package com.normefen.ais.aismotp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsServer;

import issuer.Issuer;
import issuer.IssuerServer;

import org.junit.Test;

import java.net.URLEncoder;

/** Manual, online and offline activation and the callers' op 0, with the issuer stand-in. */
public class ActivationTest extends AppTest {
    /**
     * Both helpers cast the view with that id to EditText, so they fail with ClassCastException
     * for any other kind of view.
     */
    static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(android.app.Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fills every field of the manual screen from the token and names the profile "bank"; the
     * tests then change single fields to cause one error at a time.
     */
    private CreateManualOTPProfile manualForm(Issuer.Token t) {
        store();
        CreateManualOTPProfile form = start(CreateManualOTPProfile.class, new Intent());
        type(form, R.id.mpprofNameTxt, "bank");
        type(form, R.id.mptokenSerialTxt, t.serial);
        type(form, R.id.mppasswordTxt, t.password);
        type(form, R.id.mpusernametxt, t.user);
        type(form, R.id.mpdomaintxt, t.domain);
        return form;
    }

    private void assertProfileOpens(String name, String pwd) {
        // Opening with the password form of pwd must answer "0" followed by exactly the PARAMS the
        // token was made from.
        assertArrayEquals(new String[]{"0", PARAMS}, store().openProfile(app(), store().passwordForm(pwd.toCharArray()).toCharArray(), name));
    }

    @Test
    public void manualProfileFromScannedQr() throws Exception {
        Issuer.Token t = token(PARAMS);
        CreateManualOTPProfile form = manualForm(t);
        // Before any scan, the screen shows the store's device id; the error test shows that a QR
        // with a different id is refused.
        assertEquals(store().getDeviceId(), text(form, R.id.mpuuidTxt));
        form.findViewById(R.id.mpscanbtn).performClick();
        scan(form, tokenIssuer.manualQr(t));
        assertEquals(app().getString(R.string.newpasswordforprofile), message(dialog()));
        // Strength is checked before the two passwords are compared. Two equal weak ones give the
        // weak-password text, a strong one with a different repeat gives the mismatch text, and
        // only two equal strong ones create the profile.
        answer(DialogInterface.BUTTON_POSITIVE, "abcdefgx", "abcdefgx");
        assertTrue(message(dialog()).startsWith("Weak passwords are not allowed."));
        answer(DialogInterface.BUTTON_POSITIVE, STRONG, "Other!Pass1");
        assertTrue(message(dialog()).startsWith("New password fields don't match."));
        answer(DialogInterface.BUTTON_POSITIVE, STRONG, STRONG);
        AlertDialog done = dialog();
        assertEquals("Profile created successfully.", message(done));
        // Closing the success dialog with its negative button is what finishes the form.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertProfileOpens("bank", STRONG);
        assertEquals(2, TokenListTest.rows(startList()).getCount());
    }

    @Test
    public void manualProfileErrors() throws Exception {
        Issuer.Token t = token(PARAMS);
        CreateManualOTPProfile form = manualForm(t);
        // An empty field is caught on the scan click itself, before any code is read.
        type(form, R.id.mpdomaintxt, "");
        form.findViewById(R.id.mpscanbtn).performClick();
        assertEquals("Please fill all fields.", toast());
        type(form, R.id.mpdomaintxt, t.domain);
        // Each error is caused alone: a wrong activation password makes the QR undecryptable, a
        // valid QR for another device id is refused with its own text, and a scan that returns
        // null counts as cancelled.
        type(form, R.id.mppasswordTxt, "wrong");
        form.findViewById(R.id.mpscanbtn).performClick();
        scan(form, tokenIssuer.manualQr(t));
        assertEquals("Failed to decrypt data.", toast());
        type(form, R.id.mppasswordTxt, t.password);
        t.deviceId = "0000111122223333";
        form.findViewById(R.id.mpscanbtn).performClick();
        scan(form, tokenIssuer.manualQr(t));
        assertEquals("Can not install token on this device.", toast());
        form.findViewById(R.id.mpscanbtn).performClick();
        scan(form, null);
        assertEquals("Request cancelled.", toast());
    }

    @Test
    public void onlineProfileFromTheServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address;
        // the finally block stops the server even when an assertion fails.
        HttpsServer server = IssuerServer.start(tokenIssuer, 0);
        try {
            Issuer.Token t = token(PARAMS);
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/Corp/Activate";
            server.createContext("/Corp/Activate", exchange -> IssuerServer.answer(exchange, IssuerServer.activate(tokenIssuer, IssuerServer.form(exchange))));
            CreateOnlineOTPProfile form = start(CreateOnlineOTPProfile.class, new Intent());
            form.findViewById(R.id.onscanbtn).performClick();
            scan(form, tokenIssuer.onlineQr(t, url));
            assertEquals("Information read successfully.", toast());
            assertEquals(t.user, text(form, R.id.usernametxt));
            assertEquals(url, text(form, R.id.urltxt));
            type(form, R.id.profNameTxt1, "bank");
            // With the SSL box ticked, the request must end in a communication error that is not
            // the server's password answer, and the default hostname verifier must still be the
            // same object afterwards, so the screen leaves no process-wide change behind.
            javax.net.ssl.HostnameVerifier hostCheck = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
            ((android.widget.CheckBox) form.findViewById(R.id.sslCheckBox)).setChecked(true);
            form.findViewById(R.id.onaddbtn).performClick();
            AlertDialog confirm = dialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String refused = message(awaitDialog(confirm));
            assertTrue(refused, refused.startsWith("Error in communication. Error:") && !refused.contains("wrong activation password"));
            assertEquals(hostCheck, javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier());
            ((android.widget.CheckBox) form.findViewById(R.id.sslCheckBox)).setChecked(false);
            // With the box cleared, a wrong password reaches the server, whose error text appears
            // after "Error in communication. Error:"; the right password leads on to the
            // new-password prompt.
            type(form, R.id.pwdtxt, "wrong");
            form.findViewById(R.id.onaddbtn).performClick();
            confirm = dialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Error in communication. Error: wrong activation password", message(awaitDialog(confirm)));
            type(form, R.id.pwdtxt, t.password);
            form.findViewById(R.id.onaddbtn).performClick();
            confirm = dialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(app().getString(R.string.newpasswordforprofile), message(awaitDialog(confirm)));
            answer(DialogInterface.BUTTON_POSITIVE, "abcdefgx", "abcdefgx");
            assertTrue(message(dialog()).startsWith("Weak passwords are not allowed."));
            answer(DialogInterface.BUTTON_POSITIVE, STRONG, STRONG);
            assertEquals("Profile created successfully.", message(dialog()));
            assertProfileOpens("bank", STRONG);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceIdIsReadOnceThePhoneStateIsGranted() throws Exception {
        Issuer.Token t = token(PARAMS);
        // Clears the shared store in OTPList.tokenStore and denies READ_PHONE_STATE, so both
        // screens start without a device id and the manual field stays empty.
        OTPList.tokenStore = null;
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        CreateManualOTPProfile manual = start(CreateManualOTPProfile.class, new Intent());
        CreateOfflineOTPProfile offline = start(CreateOfflineOTPProfile.class, new Intent());
        assertEquals("", text(manual, R.id.mpuuidTxt));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String[] asked = {Manifest.permission.READ_PHONE_STATE};
        // The grant is delivered by hand under request 1004 to both screens. The manual field then
        // shows the token's device id, and the offline screen can create a profile from a scan.
        manual.onRequestPermissionsResult(1004, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        offline.onRequestPermissionsResult(1004, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(t.deviceId, text(manual, R.id.mpuuidTxt));
        offline.findViewById(R.id.offscanbtn).performClick();
        scan(offline, tokenIssuer.offlineText(t));
        answer(DialogInterface.BUTTON_POSITIVE, "bank", STRONG, STRONG);
        assertEquals("Profile created successfully.", message(dialog()));
    }

    @Test
    public void offlineProfileFromPastedOrScannedText() throws Exception {
        Issuer.Token t = token(PARAMS);
        store();
        CreateOfflineOTPProfile form = start(CreateOfflineOTPProfile.class, new Intent());
        // The offline text is URL-encoded inside an aismotp link with op=0 and subop=2, so the
        // pasted field is read as a link rather than as bare text.
        type(form, R.id.offlinetxt, "aismotp://x/params?op=0&subop=2&msg=" + URLEncoder.encode(tokenIssuer.offlineText(t), "UTF-8"));
        form.findViewById(R.id.offgetbtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, "bank", STRONG, STRONG);
        assertEquals("Profile created successfully.", message(dialog()));
        assertProfileOpens("bank", STRONG);
        form.findViewById(R.id.offscanbtn).performClick();
        // A different device id makes offline text fail to decrypt, whereas the manual screen
        // reports that the token can not be installed.
        t.deviceId = "0000111122223333";
        scan(form, tokenIssuer.offlineText(t));
        assertEquals("Failed to decrypt data.", toast());
    }

    @Test
    public void linkOpensTheMatchingCreateScreen() throws Exception {
        Issuer.Token t = token(PARAMS);
        // Entry i of msgs and of screens belongs to subop i: 0 is an online QR, 1 is user, serial,
        // domain and password joined by "::", and 2 is offline text.
        String[] msgs = {tokenIssuer.onlineQr(t, "https://127.0.0.1:1/activate"), t.user + "::" + t.serial + "::" + t.domain + "::" + t.password, tokenIssuer.offlineText(t)};
        Class<?>[] screens = {CreateOnlineOTPProfile.class, CreateManualOTPProfile.class, CreateOfflineOTPProfile.class};
        for (int subop = 0; subop < 3; subop++) {
            // For each subop, the list screen opens the link and must start the matching create
            // screen for a result. That screen is then started with the same intent and must show
            // the serial, the domain or the new-password prompt.
            Uri link = Uri.parse("aismotp://x/params?op=0&subop=" + subop + "&msg=" + URLEncoder.encode(msgs[subop], "UTF-8"));
            OTPList list = startList(new Intent(Intent.ACTION_VIEW, link));
            Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
            assertEquals(screens[subop].getName(), next.getComponent().getClassName());
            android.app.Activity screen = start(screens[subop].asSubclass(android.app.Activity.class), next);
            if (subop == 1) assertEquals(t.serial, text(screen, R.id.mptokenSerialTxt));
            if (subop == 0) assertEquals(t.domain, text(screen, R.id.domaintxt));
            if (subop == 2) assertEquals(app().getString(R.string.newpasswordforprofile), message(dialog()));
        }
    }
}
