/*
 * Starts OTPList with one profile added through AppTest and swipes its first row: a right swipe
 * asks for the password and counts the trial, a left swipe asks to reactivate. The other tests use
 * the about popup for the device id and for clearing the Google account. One test points the
 * static DH.suPaths at a temporary file to make the device look unsafe. It puts the old path back
 * in finally, so later tests see the device as before.
 */
package com.normefen.ais.aismotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

/** Opening and reactivating a profile and the device id, through the list screen. */
public class TokenListTest extends AppTest {
    static ListView rows(OTPList list) {
        return list.findViewById(R.id.listView1);
    }

    /** Swipes the first row right (open) or left (reactivate). */
    static void swipeRow(OTPList list, boolean right) {
        ListView rows = rows(list);
        View row = rows.getChildAt(0);
        // The swipe runs along the vertical middle of row 0, so the ListView's gesture lands on
        // that row; x rising from 50 to 600 is a right swipe.
        float y = row.getTop() + row.getHeight() / 2f;
        if (right) swipe(rows, 50, 600, y);
        else swipe(rows, 600, 50, y);
    }

    @Test
    public void rightPasswordOpensTheToken() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        OTPList list = startList();
        swipeRow(list, true);
        assertTrue(message(dialog()).endsWith("Trial 1 of 5."));
        // Taken before the password is entered, so the pin passes on whichever side of a 30-second
        // step it was made.
        String before = totp(SEED20, 30, 6, "HmacSHA1");
        answer(DialogInterface.BUTTON_POSITIVE, STRONG);
        Intent form = shadowOf(list).getNextStartedActivityForResult().intent;
        OTPTokenForm token = start(OTPTokenForm.class, form);
        assertEquals("SN1001", ((TextView) token.findViewById(R.id.otpserialtxt)).getText().toString());
        String pin = ((TextView) token.findViewById(R.id.otptokenpin)).getText().toString();
        assertTrue(pin.equals(before) || pin.equals(totp(SEED20, 30, 6, "HmacSHA1")));
    }

    @Test
    public void fifthWrongPasswordRemovesTheProfile() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        OTPList list = startList();
        // Each wrong password raises the trial shown in the next dialog; the fifth removes the
        // profile instead of only toasting.
        for (int trial = 1; trial <= 5; trial++) {
            swipeRow(list, true);
            assertTrue(message(dialog()).endsWith("Trial " + trial + " of 5."));
            answer(DialogInterface.BUTTON_POSITIVE, "wrong");
            assertEquals(trial < 5 ? "Invalid password" : "Your \"bank\" token profile is removed", toast());
        }
        // onResume is called by hand so the list reloads and shows only the New Token row.
        list.onResume();
        assertEquals(1, rows(list).getCount());
    }

    @Test
    public void unsafeDeviceAsksFirst() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        File su = File.createTempFile("sufile", "");
        String old = DH.suPaths[0];
        // The first su path is pointed at an existing file so the device check finds one.
        DH.suPaths[0] = su.getPath();
        try {
            OTPList list = startList();
            swipeRow(list, true);
            answer(DialogInterface.BUTTON_POSITIVE, STRONG);
            AlertDialog question = dialog();
            // Even after the right password, the not-safe question comes first, and only its
            // positive button starts the token form.
            assertEquals(app().getString(R.string.notsafe), message(question));
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(OTPTokenForm.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
        } finally {
            DH.suPaths[0] = old;
            su.delete();
        }
    }

    @Test
    public void leftSwipeReactivatesTheProfile() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        OTPList list = startList();
        swipeRow(list, false);
        AlertDialog confirm = dialog();
        assertTrue(message(confirm).contains("will be reactivated"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming reactivation deletes the profile, leaving only the New Token row.
        assertEquals("Profile \"bank\" deleted successfully.", toast());
        assertEquals(1, rows(list).getCount());
    }

    @Test
    public void deviceIdIsShownCopiedAndSent() {
        OTPList list = startList();
        String id = store().getDeviceId();
        assertEquals(16, id.length());
        list.findViewById(R.id.aboutbuttonmain).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.deviceidoptbtn).performClick();
        AlertDialog shown = dialog();
        // The id is shown in four groups of four, so "ABCDEFGHIJKLMNOP" reads "ABCD EFGH IJKL
        // MNOP".
        assertEquals(id.substring(0, 4) + " " + id.substring(4, 8) + " " + id.substring(8, 12) + " " + id.substring(12), message(shown));
        // The negative button copies the grouped text, spaces included, as the clipboard check
        // shows.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Device ID value copied to clipboard", toast());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message(shown), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The about popup is still the latest, so its device id option is clicked again without
        // reopening it. The neutral button then mails the id with ACTION_SENDTO.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.deviceidoptbtn).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(id));
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((android.telephony.TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        // Without the phone state permission the id must still be 16 characters; the permission is
        // given back in finally for the tests that follow.
        phone.setReadPhoneStatePermission(false);
        try {
            assertEquals(16, store().getDeviceId().length());
        } finally {
            phone.setReadPhoneStatePermission(true);
        }
    }

    @Test
    public void clearAccountForgetsTheGoogleAccount() {
        // A saved account name is what the clear option has to remove.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("accountName", "alice@example.com").commit();
        OTPList list = startList();
        list.findViewById(R.id.aboutbuttonmain).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.clearsetoptbtn).performClick();
        assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getString("accountName", null));
        FileSelector selector = start(FileSelector.class, new Intent());
        // With no account saved, FileSelector must start an activity for result with request code
        // 1000.
        assertEquals(1000, shadowOf(selector).getNextStartedActivityForResult().requestCode);
    }
}
