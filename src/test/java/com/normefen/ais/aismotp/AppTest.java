package com.normefen.ais.aismotp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What every test of the app shares: a fresh store, the phone-state permission, helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    static final String STRONG = "Str0ng!Pass";

    @Before
    public void freshApp() {
        OTPList.tokenStore = null;
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the list screen as the launcher does and answers the root-certificate request. */
    static OTPList startList() {
        return startList(new Intent(Intent.ACTION_MAIN));
    }

    static OTPList startList(Intent intent) {
        ActivityController<OTPList> controller = Robolectric.buildActivity(OTPList.class, intent).setup();
        OTPList list = controller.get();
        org.robolectric.shadows.ShadowActivity.IntentForResult cert = shadowOf(list).getNextStartedActivityForResult();
        if (cert != null) shadowOf(list).receiveResult(cert.intent, Activity.RESULT_CANCELED, null);
        return list;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work finish and its results reach the main thread. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types the texts into the EditTexts of the latest dialog, in order, and presses the button. */
    static void answer(int button, String... texts) {
        AlertDialog d = dialog();
        LinearLayout fields = (LinearLayout) shadowOf(d).getView();
        for (int i = 0; i < texts.length; i++) ((EditText) fields.getChildAt(i)).setText(texts[i]);
        d.getButton(button).performClick();
        idle();
    }
}
