/*
 * Shows a fingerprint authentication dialog around a cipher that KeystoreCipherHelper has already
 * initialised, for devices where BiometricPrompt is not used. setCryptoData stores the mode, the
 * cipher and two data buffers before the dialog is shown. onResume starts FingerprintManager
 * authentication and onPause cancels it. FingerprintAuthCallback sends failed attempts, help and
 * errors to showError, which leaves the dialog open, and sends success to showSuccess. showSuccess
 * hands the stored data to the host activity's DialogCallback once the icon animation ends, and
 * the cancel button reports onCancelled to the same callback.
 */
package com.normefen.ais.aismotp;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import javax.crypto.Cipher;

@SuppressLint("NewApi")
public class FingerprintDialogFragment extends androidx.fragment.app.DialogFragment {
    protected TextView statusText;
    protected ImageView statusIcon;
    protected Button cancelButton;
    private FingerprintManager fingerprintManager;
    /**
     * Replaced on every onResume and cancelled in onPause, so each signal covers one authenticate
     * request.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Null until setCryptoData runs. While it is null, onResume starts no authentication.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintDialogFragment.DialogCallback dialogCallback;
    private Context context;
    /**
     * Passed back unchanged to onAuthenticated. KeystoreCipherHelper sets 1 from encrypt and 2
     * from decrypt.
     */
    private int mode;
    /**
     * The plainData and extraData references are kept as given and returned to the callback on
     * success.
     */
    private char[] plainData;
    private char[] extraData;

    /**
     * Used for failed attempts, help and errors alike. The dialog stays open, so the user can try
     * again.
     */
    private void showError(CharSequence errorText){
        statusIcon.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(errorText);
        statusText.setTextColor(context.getColor(R.color.red));
        // rotationBy is relative, so each further error turns the icon another 90 degrees from
        // wherever it stopped.
        statusIcon.animate()
                .rotationBy(90)
                .setInterpolator(new OvershootInterpolator(1.4f))
                .setDuration(500);
    }

    private void showSuccess() {
        statusIcon.setImageResource(R.drawable.ic_fingerprint_done);
        statusText.setText(getString(R.string.fingerprint_auth_success));
        statusText.setTextColor(context.getColor(R.color.green));

        // onAuthenticated fires only when the 500 ms turn from 60 to 0 degrees ends, and before
        // dismiss() runs.
        statusIcon.setRotation(60);
        statusIcon
                .animate()
                .rotation(0)
                .setInterpolator(new DecelerateInterpolator(1.4f))
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The cipher inside cryptoObject has now been unlocked by the fingerprint,
                        // so the receiver can finish the operation with it.
                        dialogCallback.onAuthenticated(mode, cryptoObject.getCipher(), plainData, extraData);
                        dismiss();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }

    /**
     * Takes no arguments bundle. All operation data arrives later through setCryptoData.
     */
    public static FingerprintDialogFragment newInstance() {
        FingerprintDialogFragment f = new FingerprintDialogFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fingerprint, container);
        ButterKnife.bind(this,v);

        // The title is set on the dialog window, and the views below are looked up directly from
        // the inflated layout.
        getDialog().setTitle(R.string.fingerprint_dialog_title);
        this.statusText = (TextView) v.findViewById(R.id.textViewFingerprintStatus);
        this.statusIcon = (ImageView) v.findViewById(R.id.imageViewFingerprintStatus);
        this.cancelButton = (Button) v.findViewById(R.id.buttonFingerprintCancel);
        // onCancelled is reported before dismiss() runs.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCallback.onCancelled();
                dismiss();
            }
        });
        return v;
    }

    /**
     * Must be called before the dialog is shown, because onResume() starts authentication only when
     * cryptoObject is non-null.
     */
    public void setCryptoData(int mode, FingerprintManager.CryptoObject crypto, char[] plainData, char[] extraData){
        this.cryptoObject = crypto;
        this.mode = mode;
        this.plainData = plainData;
        this.extraData = extraData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // The application context is kept for the colour lookups in showError and showSuccess.
        this.context = getActivity().getApplicationContext();
        // The fingerprint service is fetched once here and reused by every onResume.
        this.fingerprintManager = (FingerprintManager) this.context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Whatever getActivity() returns must implement DialogCallback, or this cast throws.
        dialogCallback = (DialogCallback) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the dialog width to 90% of the screen width
        Window window = getDialog().getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For example, a display 1080 px wide gives a dialog 972 px wide, with its height
        // following the content.
        window.setLayout((int) (size.x * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // Made anew each time onResume() runs, because a cancelled signal stays cancelled. onPause() cancels
        // it.
        this.cancellationSignal = new CancellationSignal();
        if (this.cryptoObject != null){
            try {
                // Flags 0 and a null handler mean the FingerprintAuthCallback events arrive on the
                // main thread.
                fingerprintManager.authenticate(this.cryptoObject, this.cancellationSignal, 0, new FingerprintAuthCallback(), null);
            }catch (IllegalArgumentException | IllegalStateException | SecurityException iae){

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor listening whenever the dialog leaves the foreground. The next onResume
        // makes a new signal and a new request.
        this.cancellationSignal.cancel();
    }

    /**
     * Inner class, so its events can reach the fragment's showError, showSuccess and getString.
     */
    class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            showSuccess();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // A fingerprint was read but did not match. The sensor keeps listening.
            showError(getString(R.string.fingerprint_auth_failed));
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            // The help text from the platform is shown with the same red error styling.
            showError(helpString);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // After an error the platform sends no more events for this request, and the dialog
            // remains until the user cancels.
            showError(errString);
        }
    }

    /**
     * Implemented by the host activity, which onCreate casts. onAuthenticated receives exactly the
     * mode and buffers given to setCryptoData.
     */
    public interface DialogCallback{
        void onAuthenticated(int mode, Cipher cipher, char[] buffer, char[] bufferExtra);
        void onCancelled();
    }
}
