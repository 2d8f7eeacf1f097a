/*
 * Opens OTPTokenForm straight from an intent with the params and profname extras, then drives it
 * through its buttons, swipes and tools popup. It checks the pin, dialogs, toasts and the stored
 * profile. Expected values come from Issuer.ocra and AppTest's totp over SEED20, computed apart
 * from the app. The tick helper posts a seconds value to the form's tickHandler and idles, so the
 * countdown is driven step by step instead of by waiting.
 */
package com.normefen.ais.aismotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import issuer.Issuer;

import org.junit.Test;

/** Values and the name and password changes, in the token form. */
public class TokenFormTest extends AppTest {
    /** The form as the list opens it for a profile. */
    static OTPTokenForm openForm(String name, String params) {
        store();
        Intent intent = new Intent(app(), OTPTokenForm.class).putExtra("params", params).putExtra("profname", name);
        return start(OTPTokenForm.class, intent);
    }

    static String pin(OTPTokenForm form) {
        return ((TextView) form.findViewById(R.id.otptokenpin)).getText().toString();
    }

    /**
     * Opens the tools popup and clicks the given entry in the latest popup. The id must belong to
     * that popup, or findViewById gives null and the click throws.
     */
    static void tools(OTPTokenForm form, int button) {
        form.findViewById(R.id.toolsbutton).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    @Test
    public void challengeAndSigningModesGiveOcraValues() throws Exception {
        OTPTokenForm form = openForm("bank", PARAMS);
        // The challenge toggle is enabled for PARAMS, which carries challenge suites, and disabled
        // for a token whose suite fields are empty.
        assertTrue(form.findViewById(R.id.toggleButton2).isEnabled());
        form.findViewById(R.id.toggleButton2).performClick();
        form.findViewById(R.id.generatebtn).performClick();
        // In challenge mode, generating with an empty challenge field must only show this dialog
        // and produce no value.
        assertEquals("Please fill the challenge data first.", message(dialog()));
        ((TextView) form.findViewById(R.id.challengetxt)).setText("00000000");
        form.findViewById(R.id.generatebtn).performClick();
        assertEquals("237653", pin(form));
        // toggleButton3 switches to signing. Its expected value is the OCRA of suite
        // OCRA-1:HOTP-SHA512-8:QN08 over the same seed and the numeric challenge 12345678.
        form.findViewById(R.id.toggleButton3).performClick();
        ((TextView) form.findViewById(R.id.challengetxt)).setText("12345678");
        form.findViewById(R.id.generatebtn).performClick();
        assertEquals(Issuer.ocra(SEED20, "OCRA-1:HOTP-SHA512-8:QN08", "12345678"), pin(form));
    }

    /**
     * idle runs the main looper, so the handler has acted on the message before the next
     * assertion.
     */
    static void tick(OTPTokenForm form, int seconds) {
        android.os.Message m = form.tickHandler.obtainMessage();
        m.getData().putInt("seconds", seconds);
        form.tickHandler.sendMessage(m);
        idle();
    }

    @Test
    public void valueIsCopiedSpokenRefreshedAndTheFormCloses() throws Exception {
        OTPTokenForm form = openForm("bank", PARAMS);
        // From here the test supplies every countdown step itself through tick.
        form.threadRunning = 0;
        android.view.View area = form.findViewById(R.id.tableLayoutotptoken);
        // A right swipe across the token area copies the pin. The later left swipe speaks it once
        // the text-to-speech data check has passed.
        swipe(area, 50, 600, 100);
        assertEquals("Current OTP value was copied to clipboard.", toast());
        assertEquals(pin(form), CallerTest.clipboard());
        form.findViewById(R.id.otptokenpin).performLongClick();
        assertEquals("Current OTP value was copied to clipboard.", toast());
        org.robolectric.shadows.ShadowActivity.IntentForResult check = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // Answering the data check with CHECK_VOICE_DATA_PASS lets the form set up text-to-speech
        // before the left swipe.
        shadowOf(form).receiveResult(check.intent, android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        swipe(area, 600, 50, 100);
        String value = pin(form);
        // split("") breaks the pin into single characters, so "123456" must have been spoken as
        // six separate texts, "1" to "6".
        assertEquals(java.util.Arrays.asList(value.split("")), shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        tick(form, 10);
        // With 10 seconds reported, the progress bar must read 20.
        assertEquals(20, ((android.widget.ProgressBar) form.findViewById(R.id.timeprogressBar)).getProgress());
        ((TextView) form.findViewById(R.id.otptokenpin)).setText("");
        // With the pin cleared, a 30-second tick must fill in a new value as long as a 6-digit
        // TOTP.
        tick(form, 30);
        assertEquals(totp(SEED20, 30, 6, "HmacSHA1").length(), pin(form).length());
        // Only the last step is expected to close the form. A 0 tick leaves it open, and so does a
        // 30 tick while the change-password dialog is up. Once that dialog is dismissed with its
        // negative button, a 0 tick finishes the form.
        tick(form, 0);
        assertFalse(form.isFinishing());
        tools(form, R.id.changepasswordbtn);
        tick(form, 30);
        assertFalse(form.isFinishing());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        tick(form, 0);
        assertTrue(form.isFinishing());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() {
        // GPS is turned off before the form starts, so the question is shown at once. Its positive
        // button must open the location settings with request code 2001.
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        OTPTokenForm form = openForm("bank", PARAMS);
        android.app.AlertDialog question = dialog();
        assertEquals("GPS is not enabled. Do you want to go to settings menu?", message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(2001, settings.requestCode);
    }

    @Test
    public void timeBasedOnlyTokenHasNoChallengeModes() throws Exception {
        // The value is taken before the form opens and again after, so the check still passes if a
        // 60-second step boundary falls between them.
        String before = totp(SEED20, 60, 8, "HmacSHA256");
        // In Issuer.Token's field order these params give 8 digits, a 60-second period and
        // algorithm 1, checked as HmacSHA256. The challenge and signing suites are empty, hence
        // both toggles are disabled.
        OTPTokenForm form = openForm("bank", "1|1|SN1001|" + SEED20 + "|8|60|1||");
        assertFalse(form.findViewById(R.id.toggleButton2).isEnabled());
        assertFalse(form.findViewById(R.id.toggleButton3).isEnabled());
        assertTrue(pin(form).equals(before) || pin(form).equals(totp(SEED20, 60, 8, "HmacSHA256")));
    }

    @Test
    public void profileIsRenamedWithItsPassword() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        OTPTokenForm form = openForm("bank", PARAMS);
        tools(form, R.id.changeprofilenamebtn);
        // The answers fill the dialog fields in order, password then new name; a wrong password
        // only toasts and the name is kept.
        answer(DialogInterface.BUTTON_POSITIVE, "wrong", "mybank");
        assertEquals("Invalid password.", toast());
        tools(form, R.id.changeprofilenamebtn);
        answer(DialogInterface.BUTTON_POSITIVE, STRONG, "mybank");
        assertEquals("Profile name changed successfully.", toast());
        // The only profile is now listed under the new name.
        assertEquals("mybank", store().listProfiles()[0]);
    }

    @Test
    public void passwordChangeRefusesBadPasswords() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        OTPTokenForm form = openForm("bank", PARAMS);
        tools(form, R.id.changepasswordbtn);
        // Each refusal leaves a dialog whose message starts with the reason. The order is: fields
        // that differ, the old password reused, a weak password, then a strong new one that is
        // accepted.
        answer(DialogInterface.BUTTON_POSITIVE, STRONG, "New!Pass1", "New!Pass2");
        assertTrue(message(dialog()).startsWith("New password fields don't match."));
        answer(DialogInterface.BUTTON_POSITIVE, STRONG, STRONG, STRONG);
        assertTrue(message(dialog()).startsWith("Can't use the same password"));
        answer(DialogInterface.BUTTON_POSITIVE, STRONG, "abcdefgx", "abcdefgx");
        assertTrue(message(dialog()).startsWith("Weak passwords are not allowed."));
        answer(DialogInterface.BUTTON_POSITIVE, STRONG, "New!Pass1", "New!Pass1");
        assertEquals("Password changed successfully.", toast());
        // After the change, opening the profile with the old password's form gives "-1" in the
        // first slot, and with the new one "0".
        assertEquals("-1", store().openProfile(app(), store().passwordForm(STRONG.toCharArray()).toCharArray(), "bank")[0]);
        assertEquals("0", store().openProfile(app(), store().passwordForm("New!Pass1".toCharArray()).toCharArray(), "bank")[0]);
    }
}
