/*
 * Tests signing in with a fingerprint through the profile's tools menu, opening the profile from
 * the list with the fingerprint, and using it to set a new password. Before each test,
 * StandInKeyStore is installed and the fingerprint hardware is reported as present with enrolled
 * fingers; the key store is removed after each test. Robolectric's ShadowBiometricPrompt decides
 * each session's outcome, and readFingerprintData shows whether anything was stored.
 */
package com.normefen.ais.aismotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import keystore.StandInKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Enabling the fingerprint, opening a profile and changing its password with it, with the keystore stand-in and Robolectric's sensor. */
public class FingerprintTest extends AppTest {
    @Before
    public void sensor() {
        // Installed before any key is made and removed in removeKeyStore, so other tests use the
        // default key store.
        StandInKeyStore.install();
        FingerprintManager sensor = (FingerprintManager) app().getSystemService(Context.FINGERPRINT_SERVICE);
        org.robolectric.shadows.ShadowFingerprintManager shadow = org.robolectric.shadow.api.Shadow.extract(sensor);
        shadow.setIsHardwareDetected(true);
        // The sensor reports hardware present and enrolled fingers, so the app offers fingerprint
        // use.
        shadow.setHasEnrolledFingerprints(true);
    }

    @After
    public void removeKeyStore() {
        StandInKeyStore.uninstall();
    }

    /** Enables the fingerprint from the token form's tools menu with the profile password. */
    private OTPTokenForm enable(String pwd) throws Exception {
        OTPTokenForm form = TokenFormTest.openForm("bank", PARAMS);
        TokenFormTest.tools(form, R.id.changefpbtn);
        answer(DialogInterface.BUTTON_POSITIVE, pwd);
        return form;
    }

    @Test
    public void wrongPasswordStoresNoFingerprint() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        enable("wrong");
        assertEquals("Invalid password", toast());
        // An empty string means no fingerprint data was stored for the profile.
        assertEquals("", store().readFingerprintData("bank"));
    }

    @Test
    public void fingerprintOpensTheProfile() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        OTPTokenForm form = enable(STRONG);
        // Success stores the fingerprint data, shows the toast and closes the form.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("Password changed to fingerprint.", toast());
        assertTrue(form.isFinishing());
        assertTrue(store().readFingerprintData("bank").length() > 0);

        OTPList list = startList();
        while (shadowOf(list).getNextStartedActivityForResult() != null) ;
        TokenListTest.swipeRow(list, true);
        // Cancelling ends the first session, so the second swipe starts a new one.
        ShadowBiometricPrompt.cancelCurrentSession();
        TokenListTest.swipeRow(list, true);
        // A single failed read starts nothing; only the successful read after it opens the form.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // The PIN is compared with the values from before and after opening, in case a period
        // boundary is crossed.
        String before = totp(SEED20, 30, 6, "HmacSHA1");
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        String pin = ((TextView) start(OTPTokenForm.class, open).findViewById(R.id.otptokenpin)).getText().toString();
        assertTrue(pin.equals(before) || pin.equals(totp(SEED20, 30, 6, "HmacSHA1")));
    }

    @Test
    public void fingerprintChangesThePassword() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        enable(STRONG);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        OTPTokenForm form = TokenFormTest.openForm("bank", PARAMS);
        TokenFormTest.tools(form, R.id.changefppwdbtn);
        // The fingerprint replaces the old password, and the dialog then asks for the new one
        // twice.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        answer(DialogInterface.BUTTON_POSITIVE, "New!Pass1", "New!Pass2");
        assertTrue(message(dialog()).startsWith("New password fields don't match."));
        answer(DialogInterface.BUTTON_POSITIVE, "New!Pass1", "New!Pass1");
        assertEquals("Password changed successfully.", toast());
        // Changing the password this way clears the stored fingerprint data, and only the new
        // password opens the profile.
        assertEquals("", store().readFingerprintData("bank"));
        assertEquals("0", store().openProfile(app(), store().passwordForm("New!Pass1".toCharArray()).toCharArray(), "bank")[0]);
    }
}
