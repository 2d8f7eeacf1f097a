/*
 * Gives the app's Robolectric tests a common starting point and a set of helpers. Before each
 * test, the static OTPList.tokenStore is cleared, a new Issuer is built over an empty temp file,
 * and four runtime permissions are granted. Tokens are issued for the store's own device id and
 * activated with two activateProfile calls, just as the manual screen does. Other helpers compute
 * expected time-based values, start the list, feed a QR to QRScanner through its camera, fling
 * views and fill dialogs. Most helpers run the main looper first, and idleUntil polls for work
 * that finishes on other threads.
 */
package com.normefen.ais.aismotp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import issuer.Issuer;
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
    static final String SEED20 = "3132333435363738393031323334353637383930";
    /**
     * Three copies of SEED20 plus eight hex digits make 128 hex digits, which is a 64-byte key.
     */
    static final String SEED64 = SEED20 + SEED20 + SEED20 + "31323334";
    /** Type 2: time-based, challenge/response (RFC 6287's SHA1 suite) and signing. */
    static final String PARAMS = "1|2|SN1001|" + SEED20 + "|6|30|0|OCRA-1:HOTP-SHA1-6:QN08|OCRA-1:HOTP-SHA512-8:QN08";

    static {
        try {
            // Installs the context from tls.SelfSigned.clientContext as the JVM-wide default, so
            // the tests' HTTPS connections use it; it runs once, when the class loads.
            javax.net.ssl.SSLContext.setDefault(tls.SelfSigned.clientContext());
        } catch (Exception e) {
            // Any failure here stops the class from loading, so no test runs with a partly
            // configured TLS setup.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaced before every test, so tokens issued in one test are never seen by the next.
     */
    Issuer tokenIssuer;

    @Before
    public void freshApp() throws Exception {
        // tokenStore is static and would otherwise carry profiles from one test into the next;
        // clearing it makes store() build a new OtpDatabase.
        OTPList.tokenStore = null;
        tokenIssuer = new Issuer(java.nio.file.Files.createTempFile("tokens", ".txt"));
        // Granted up front so the app's permission checks pass and no screen stops at a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS);
    }

    static OtpDatabase store() {
        // Created lazily and kept in OTPList.tokenStore, so the screens the tests start and the
        // tests' direct calls use the same store.
        if (OTPList.tokenStore == null) OTPList.tokenStore = new OtpDatabase(app());
        return OTPList.tokenStore;
    }

    /** A token the issuer made for this device. */
    Issuer.Token token(String params) throws Exception {
        // split takes a regex, so the bar is escaped; p[2] is the serial, for example "SN1001" for
        // PARAMS.
        String[] p = params.split("\\|");
        // The token is bound to store().getDeviceId(), so it only activates on this device unless
        // ANDROID_ID is changed later.
        return tokenIssuer.add(p[2], "alice", "corp", "act-pass", store().getDeviceId(), params);
    }

    /** Activates a profile the way the manual screen does: open the QR data, then store it. */
    Issuer.Token addProfile(String name, String pwd, String params) throws Exception {
        Issuer.Token t = token(params);
        StringBuffer out = new StringBuffer();
        // The first step (mode 0) opens the manual QR with the activation password and serial, and
        // writes the profile's parameter string into out.
        org.junit.Assert.assertEquals(0, store().activateProfile(t.password.toCharArray(), t.serial, new char[0], "", tokenIssuer.manualQr(t), 0, out));
        // The second step (mode 1) stores that parameter string under the profile name and
        // password; it takes no QR data.
        org.junit.Assert.assertEquals(0, store().activateProfile(out.toString().toCharArray(), t.serial, pwd.toCharArray(), name, "", 1, new StringBuffer()));
        return t;
    }

    /** RFC 6238 value for the seed now. */
    static String totp(String seedHex, int period, int digits, String alg) throws Exception {
        // Whole periods since the epoch: at 1,000,000,000 ms with period 30, the counter is
        // 1,000,000 / 30 = 33333.
        long counter = System.currentTimeMillis() / 1000 / period;
        // ByteBuffer writes the counter as 8 big-endian bytes, the message the HMAC is taken over.
        byte[] h = Issuer.hmac(alg, Issuer.unhex(seedHex), java.nio.ByteBuffer.allocate(8).putLong(counter).array());
        // The offset comes from the low four bits of the last byte, so it is 0 to 15; with a
        // 20-byte SHA1 result, o + 3 is at most 18.
        int o = h[h.length - 1] & 0xf;
        // Masking the first byte with 0x7f keeps the 31-bit result non-negative.
        long code = ((h[o] & 0x7fL) << 24) | ((h[o + 1] & 0xffL) << 16) | ((h[o + 2] & 0xffL) << 8) | (h[o + 3] & 0xffL);
        // The result keeps the last digits and pads with zeros: a code of 1234 with 6 digits gives
        // "001234".
        return String.format("%0" + digits + "d", code % (long) Math.pow(10, digits));
    }

    /** A fast horizontal fling across the view at height y. */
    static void swipe(android.view.View view, float fromX, float toX, float y) {
        // The down, move and up events share one down time and are 20 ms apart, so the whole
        // gesture takes 40 ms and reads as a fast fling.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /** The camera of QRScanner sees the QR code of text; the caller gets the scanner's result. */
    static void scan(Activity caller, String text) throws Exception {
        // The caller must already have started QRScanner for a result; otherwise request is null
        // or the assertion fails.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(QRScanner.class.getName(), request.intent.getComponent().getClassName());
        // Registers camera 0 before QRScanner starts, so the scanner has a camera to open.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        QRScanner scanner = start(QRScanner.class, request.intent);
        if (text != null) {
            android.hardware.Camera.Size size = scanner.camera.getParameters().getPreviewSize();
            // The QR is sized to the shorter side of the preview so it fits inside the frame.
            com.google.zxing.common.BitMatrix qr = Issuer.qr(text, Math.min(size.width, size.height));
            // A YUV 4:2:0 frame holds a width*height luminance plane followed by half as many
            // chroma bytes; filling with 128 leaves the chroma neutral.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            java.util.Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < size.height; y++)
                for (int x = 0; x < size.width; x++)
                    frame[y * size.width + x] = x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y) ? 0 : (byte) 255;
            shadowOf(scanner.camera).invokePreviewCallback(frame);
        } else {
            // With no text, the scanner is closed with Back instead, so the caller gets whatever
            // result that produces.
            scanner.onBackPressed();
        }
        // The scanner's result is handed to the caller by hand, just as the system would return
        // it.
        shadowOf(caller).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    /** Waits for the next dialog that is not a progress dialog. */
    static AlertDialog awaitDialog(android.app.Dialog previous) throws InterruptedException {
        idleUntil(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Waits for a dialog that is different from previous and is not a progress dialog, so
            // a spinner shown while work runs is skipped.
            return d != previous && !(d instanceof android.app.ProgressDialog);
        });
        // If the wait ran out, this returns whatever dialog is latest.
        return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the list screen as the launcher does and answers the root-certificate request. */
    static OTPList startList() {
        return startList(new Intent(Intent.ACTION_MAIN));
    }

    static OTPList startList(Intent intent) {
        // setup() drives the activity through create, start and resume before the test touches it.
        ActivityController<OTPList> controller = Robolectric.buildActivity(OTPList.class, intent).setup();
        OTPList list = controller.get();
        org.robolectric.shadows.ShadowActivity.IntentForResult cert = shadowOf(list).getNextStartedActivityForResult();
        // The list may start a request for the root certificate; when it does, the request is
        // answered as cancelled, and when it doesn't, cert is null.
        if (cert != null) shadowOf(list).receiveResult(cert.intent, Activity.RESULT_CANCELED, null);
        // Takes one started-activity intent off the queue, so later getNextStartedActivity checks
        // see only what comes after startup.
        shadowOf(list).getNextStartedActivity();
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
        // Polls at most 200 times, 50 ms apart, so about 10 seconds; running out is not an error,
        // and the caller's assertions report it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Runs the looper once more even when done is true at once, so results posted just before
        // are delivered.
        idle();
    }

    static String toast() {
        // Idling first lets a toast posted to the main thread appear before it is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a dialog without a message into the text "null" instead of
        // throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types the texts into the EditTexts of the latest dialog, in order, and presses the button. */
    static void answer(int button, String... texts) {
        AlertDialog d = dialog();
        // Assumes the dialog's custom view is a LinearLayout whose first children are the
        // EditTexts, in the same order as texts.
        LinearLayout fields = (LinearLayout) shadowOf(d).getView();
        // Fields beyond texts.length keep their text, and extra texts make getChildAt return null
        // and fail.
        for (int i = 0; i < texts.length; i++) ((EditText) fields.getChildAt(i)).setText(texts[i]);
        d.getButton(button).performClick();
        idle();
    }
}
