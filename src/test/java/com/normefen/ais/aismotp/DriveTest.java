/*
 * Tests exporting a profile to Google Drive, importing it again through FileSelector, and the
 * app's store-version check. GoogleStandIn serves Google's endpoints on port 443, keeps uploaded
 * files in a temp directory, and is started and stopped around each test, which also adds one
 * Google account to the AccountManager. Export runs from the token form's tools menu; the first
 * time, the account picker interrupts it. Import runs from the list's new-token menu, then through
 * FileSelector's file list and a dialog that asks for the file password, the new profile's name
 * and its password twice.
 */
package com.normefen.ais.aismotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.sun.net.httpserver.HttpsServer;

import google.GoogleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Path;

/** Import from and export to Google Drive and the update check, with the Google stand-in on 127.0.0.1:443. */
public class DriveTest extends AppTest {
    static final String ACCOUNT = "alice@example.com";
    private HttpsServer google;
    /**
     * Directory where the server keeps uploaded files; emptyDriveHasNoFiles edits it directly.
     */
    private Path drive;

    @Before
    public void startGoogle() throws Exception {
        drive = Files.createTempDirectory("drive");
        // These statics are shared by all tests, and newerStoreVersionOffersTheUpdate changes
        // them, so they are reset here.
        GoogleStandIn.storeVersion = "1.0";
        GoogleStandIn.storePage = GoogleStandIn.STORE_PAGE;
        // Binds port 443 on this machine, so the app's HTTPS calls to Google's host names reach
        // this server.
        google = GoogleStandIn.start(drive, 443);
        shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void stopGoogle() {
        google.stop(0);
    }

    /** Exports the profile from its form; the account picker answers the first time. */
    private void export(String name) throws Exception {
        OTPTokenForm form = TokenFormTest.openForm(name, PARAMS);
        TokenFormTest.tools(form, R.id.exportgooglebtn);
        // The file password is typed twice, once in each field of the export dialog.
        answer(DialogInterface.BUTTON_POSITIVE, "File!Pass1", "File!Pass1");
        // Until an account name is saved, the export stops with "Please try again" and starts the
        // picker with request code 1000; answering it with ACCOUNT lets the upload go on.
        if (PreferenceManager.getDefaultSharedPreferences(app()).getString("accountName", null) == null) {
            assertEquals("Please try again", message(dialog()));
            ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
            assertEquals(1000, picker.requestCode);
            shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        }
        // awaitDialog(dialog()) waits for a dialog newer than the one showing now.
        assertEquals("File uploaded successfully.", message(awaitDialog(dialog())));
    }

    /** Opens the import screen from the list and picks the first file. */
    private FileSelector importFirstFile() throws Exception {
        // Taken before the list starts, so the wait further down skips any dialog left by earlier
        // steps.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        OTPList list = startList();
        StartTest.longPressNewToken(list).getContentView().findViewById(R.id.importfromgoogledrivebtn).performClick();
        FileSelector selector = start(FileSelector.class, shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals("Please select file to download", message(awaitDialog(before)));
        ListView files = selector.findViewById(R.id.fileslistView);
        android.app.AlertDialog listed = dialog();
        files.performItemClick(files.getChildAt(0), 0, 0);
        // Clicking the first file makes the app ask for the file's encryption password.
        assertEquals(app().getString(R.string.pleasefillencpwd), message(awaitDialog(listed)));
        return selector;
    }

    @Test
    public void exportedProfileImportsOnTheSameDeviceOnly() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        export("bank");
        importFirstFile();
        // The fields are, in order: file password, new profile name, and the new password twice.
        answer(DialogInterface.BUTTON_POSITIVE, "wrong", "copy", "New!Pass1", "New!Pass1");
        assertEquals("Invalid password.", message(dialog()));
        importFirstFile();
        // The weak-password answer leaves the same dialog showing, so the next answer fills it in
        // again.
        answer(DialogInterface.BUTTON_POSITIVE, "File!Pass1", "copy", "abcdefgx", "abcdefgx");
        assertEquals("Weak passwords are not allowed.", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE, "File!Pass1", "copy", "New!Pass1", "New!Pass1");
        assertEquals("Profile created successfully.", message(dialog()));
        assertEquals("0", store().openProfile(app(), store().passwordForm("New!Pass1".toCharArray()).toCharArray(), "copy")[0]);
        // Changing ANDROID_ID changes store().getDeviceId(), so the exported file no longer
        // matches this device.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        importFirstFile();
        answer(DialogInterface.BUTTON_POSITIVE, "File!Pass1", "copy2", "New!Pass1", "New!Pass1");
        assertEquals("Can not install token on this device.", message(dialog()));
    }

    @Test
    public void emptyDriveHasNoFiles() throws Exception {
        // With an account name already saved, FileSelector does not start the picker.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("accountName", ACCOUNT).commit();
        // Builds the store before FileSelector starts, so the activity finds OTPList.tokenStore
        // set.
        store();
        FileSelector selector = start(FileSelector.class, new Intent());
        // Nothing has been exported yet, so the app folder does not exist on the drive.
        assertEquals("Application folder not found", message(awaitDialog(null)));
        addProfile("bank", STRONG, PARAMS);
        export("bank");
        // Files.list holds the directory open, so try-with-resources closes it.
        try (var files = Files.list(drive)) {
            for (Path file : (Iterable<Path>) files::iterator)
                if (!new String(Files.readAllBytes(file)).contains("application/vnd.google-apps.folder") && file.toString().endsWith(".meta")) Files.delete(file);
        }
        android.app.AlertDialog before = dialog();
        selector.findViewById(R.id.fsgfilesbtn).performClick();
        assertEquals("No files found", message(awaitDialog(before)));
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() throws Exception {
        // A store version above the app's triggers the update offer when the list starts.
        GoogleStandIn.storeVersion = "2.0";
        OTPList list = startList();
        android.app.AlertDialog offer = awaitDialog(null);
        assertEquals("New version is now available on the store. Would you like to update now?", message(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Agreeing opens the store page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.normefen.ais.aismotp"), shadowOf(list).getNextStartedActivity().getData());
        GoogleStandIn.storeVersion = "1.0";
        // With the same version, and with a page whose layout the check does not read, no new
        // offer appears.
        for (String page : new String[] {GoogleStandIn.STORE_PAGE, "<html><body><div>Version %s</div></body></html>"}) {
            GoogleStandIn.storePage = page;
            startList();
            // No dialog is expected here, so there is nothing to wait for; the test lets
            // background work run for a fixed 2 seconds instead.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                idle();
            }
            // The latest dialog is still the earlier offer, which proves that no new dialog
            // appeared.
            assertEquals(offer, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        }
    }
}
