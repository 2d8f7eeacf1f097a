/*
 * Each test starts screens through the AppTest helpers and then acts as a user would, by clicking
 * views or calling listeners. It reads the outcome back from Robolectric shadows: the
 * application's latest popup, the next activity started for result, a toast or a view's text. A
 * captured intent is started as the next screen, so the checks follow the real path from the list
 * to the forms.
 */
package com.normefen.ais.aismotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The list, the new-profile popup, the about menu, the exit and the root certificate, through the real screens. */
public class StartTest extends AppTest {
    /**
     * getChildAt counts only the rows on screen, so the adapter position is shifted by the first
     * visible one; a row scrolled out of view gives null.
     */
    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static PopupWindow longPressNewToken(OTPList list) {
        ListView rows = list.findViewById(R.id.listView1);
        int last = rows.getCount() - 1;
        // The "New Token" entry is the last row, after any profiles. The long-click listener is
        // called directly with that position as both position and id, and the popup it opened is
        // read back from the application's shadow.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, last), last, last);
        return shadowOf(app()).getLatestPopupWindow();
    }

    @Test
    public void emptyListShowsOnlyNewToken() {
        ListView rows = startList().findViewById(R.id.listView1);
        assertEquals(1, rows.getCount());
        assertEquals("New Token", ((TextView) row(rows, 0).findViewById(R.id.cl_title)).getText().toString());
    }

    @Test
    public void newUserStartsBeforeThePhoneStatePermissionAndSeesProfilesOnceGranted() throws Exception {
        addProfile("bank", STRONG, PARAMS);
        // The static store is cleared so this activity starts with none, as on a new user's first
        // launch.
        OTPList.tokenStore = null;
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup runs the activity to resumed; with the permission denied it must ask for it with
        // request code 1004 and still show only the New Token row.
        ActivityController<OTPList> controller = Robolectric.buildActivity(OTPList.class, new Intent(Intent.ACTION_MAIN)).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(1004, asked.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        ListView rows = controller.get().findViewById(R.id.listView1);
        assertEquals(1, rows.getCount());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting in the shadow does not call back by itself, so the test delivers the result. It
        // then pauses and resumes the activity and idles the looper, so the list reloads with the
        // profile first and New Token second.
        controller.get().onRequestPermissionsResult(1004, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        idle();
        assertEquals(2, rows.getCount());
        assertEquals("bank", ((TextView) row(rows, 0).findViewById(R.id.cl_title)).getText().toString());
    }

    @Test
    public void firstStartAsksToInstallRootCertificate() {
        OTPList list = Robolectric.buildActivity(OTPList.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // With no earlier answer, the first start asks for the certificate install with request
        // code 10 and the name AISRootCA; RESULT_OK fed back must give the toast.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        assertEquals("AISRootCA", request.intent.getStringExtra("name"));
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Root certificate installed", toast());
    }

    @Test
    public void newTokenPopupOpensEachScreen() {
        int[] buttons = {R.id.newmanualprofilebtn, R.id.newonlineprofilebtn, R.id.newofflineprofilebtn, R.id.importfromgoogledrivebtn};
        Class<?>[] screens = {CreateManualOTPProfile.class, CreateOnlineOTPProfile.class, CreateOfflineOTPProfile.class, FileSelector.class};
        OTPList list = startList();
        for (int i = 0; i < buttons.length; i++) {
            // The popup is opened anew on each pass. Button i must start screen class i, which
            // must then come up without finishing itself.
            PopupWindow popup = longPressNewToken(list);
            popup.getContentView().findViewById(buttons[i]).performClick();
            Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // asSubclass gives start a Class of an Activity type and throws ClassCastException for
            // an entry that is not one.
            Activity screen = start(screens[i].asSubclass(Activity.class), next);
            assertTrue(!screen.isFinishing());
        }
    }

    @Test
    public void aboutMenuOpensInfoForm() {
        assertTrue(openAbout().contains("Mobile OTP is an easy-to-carry"));
    }

    @Test
    @Config(qualifiers = "ar")
    public void aboutIsArabicUnderArabicLocale() {
        assertTrue(openAbout().contains("برنامج كلمة السر المتغيرة المحمولة"));
    }

    /**
     * Goes from the about button to the about option of its popup, starts InfoForm with the
     * captured intent and returns the text of its info panel.
     */
    private String openAbout() {
        OTPList list = startList();
        list.findViewById(R.id.aboutbuttonmain).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.aboutoptbtn).performClick();
        InfoForm info = start(InfoForm.class, shadowOf(list).getNextStartedActivityForResult().intent);
        return ((TextView) info.findViewById(R.id.infopnl)).getText().toString();
    }

    @Test
    public void leavingTheListEndsTheApp() {
        org.robolectric.android.controller.ActivityController<OTPList> controller =
                Robolectric.buildActivity(OTPList.class, new Intent(Intent.ACTION_MAIN)).setup();
        OTPList list = controller.get();
        // The certificate request is answered with RESULT_CANCELED first. Stopping the list must
        // then start FAct with FLAG_ACTIVITY_CLEAR_TASK set, and FAct must finish as soon as it is
        // started.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        controller.pause().stop();
        Intent exit = shadowOf(app()).getNextStartedActivity();
        assertEquals(FAct.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(start(FAct.class, exit).isFinishing());
    }
}
