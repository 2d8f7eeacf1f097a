/*
 * Encrypts and decrypts character data with an AES-256 CBC key held in the Android keystore under
 * the alias given at construction. createKey checks the fingerprint hardware and any existing key
 * before generating a key that needs user authentication. When encrypt or decrypt is called with a
 * null cipher, it builds and initialises one. If the key needs authentication for every use, the
 * method passes that cipher to authenticate and returns -7. authenticate shows BiometricPrompt on
 * API 28 and later, reporting to the activity as AuthListener, and otherwise shows
 * FingerprintDialogFragment, which reports through DialogCallback. A non-null cipher, such as the
 * authenticated one those callbacks deliver, goes straight to doFinal. Every outcome comes back as
 * a CryptoResult status with char data.
 */
package com.normefen.ais.aismotp;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

@SuppressLint("NewApi")
public class KeystoreCipherHelper {
    private androidx.appcompat.app.AppCompatActivity activity;
    /**
     * Alias of the single keystore entry that every method here reads, checks or generates.
     */
    private String keyAlias = "";
    private final String keystoreProvider = "AndroidKeyStore";
    /**
     * Must match the CBC block mode and PKCS7 padding that createKey gives the key. Otherwise the
     * keystore refuses cipher initialisation.
     */
    private final String cipherTransform = "AES/CBC/PKCS7Padding";
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    /**
     * One dialog instance is created in the constructor and reused. authenticate sets fresh crypto
     * data on it before each show.
     */
    private FingerprintDialogFragment fingerprintDialog;
    /**
     * Lets authenticate detect a dialog that is already showing, so a second one is not stacked on
     * top.
     */
    private final String dialogTag = "OTPFPDialog";
    /**
     * Joins the Base64 IV and the Base64 ciphertext. The character never occurs in Base64 output,
     * so decrypt's split finds only the real separator.
     */
    private final String separator = "]";
    private final int maxRetries = 10;
    private final int retryDelay = 20;

    /**
     * The activity supplies the system services, resources, main executor and fragment manager.
     * authenticate also casts it to AuthListener.
     */
    public KeystoreCipherHelper(androidx.appcompat.app.AppCompatActivity activity, String keyAlias) {
        this.keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        this.fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        this.fingerprintDialog = FingerprintDialogFragment.newInstance();
        this.keyAlias = keyAlias;
        this.activity = activity;
    }

    /**
     * Wraps the cipher in a CryptoObject so that a successful prompt unlocks that cipher. The
     * callback carries the mode and both buffers back to onSuccess.
     */
    private void showBiometricPrompt(Cipher cipher, int cryptMode, char[] buffer, AuthListener listener, char[] bufferExtra){
        BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(cipher);
        BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(this.activity)
                .setTitle(this.activity.getResources().getString(R.string.fpd_confirmfptitle))
                .setSubtitle("")
                .setDescription(this.activity.getResources().getString(R.string.biometric_description))
                .setNegativeButton(this.activity.getResources().getString(R.string.cancel), this.activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onNegativeClick();
                    }
                })
                .build();
        CancellationSignal signal = new CancellationSignal();
        biometricPrompt.authenticate(crypto, signal, this.activity.getMainExecutor(),new BiometricAuthCallback(listener, crypto, cryptMode, buffer, bufferExtra));
    }

    /**
     * Asks the user to authenticate, using BiometricPrompt where available and
     * the fingerprint dialog otherwise.
     */
    @SuppressLint("NewApi")
    private void authenticate(Cipher cipher, int cryptMode, char[] buffer, char[] bufferExtra){
        // On API 28 and later, the activity must implement AuthListener, or the cast below throws.
        if (this.supportsBiometricPrompt()){
            this.showBiometricPrompt(cipher, cryptMode, buffer, (AuthListener) this.activity, bufferExtra);
        } else {
            androidx.fragment.app.FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            // If a dialog with this tag is already attached, the call does nothing, and the new
            // cipher and buffers are dropped.
            if(fragmentManager.findFragmentByTag(dialogTag) == null){
                this.fingerprintDialog.setCryptoData(cryptMode, new FingerprintManager.CryptoObject(cipher), buffer, bufferExtra);
                this.fingerprintDialog.show(fragmentManager, dialogTag);
            }
        }
    }

    /**
     * Creates the keystore key. An existing key is only replaced when replaceExisting is not 0.
     * Returns 0 on success, the error of the hardware or key check, or -100.
     */
    public int createKey(int replaceExisting) {
        boolean failed = false;
        int status = this.checkFingerprintHardware();
        if (status != 0){
            return status;
        }
            // checkKeyExists gives 0 when the key is absent and -4 when it is present. A non-zero
            // replaceExisting generates anyway.
            int foundKey = this.checkKeyExists();
            if (foundKey == 0 || replaceExisting != 0) {
                KeyGenerator keyGenerator = null;
                try {
                    keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, this.keystoreProvider);
                    KeyGenParameterSpec.Builder builder = null;
                    // The key is limited to encryption and decryption under this helper's alias.
                    builder = new KeyGenParameterSpec.Builder(this.keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
                    builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setKeySize(256)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                    // No validity duration is set, so the key needs authentication on each use.
                    // That is the -1 duration that encrypt and decrypt test for.
                    builder.setUserAuthenticationRequired(true);
                    keyGenerator.init(builder.build());
                    // Generating under an existing alias replaces the key stored there, so data
                    // encrypted with the old key can no longer be decrypted.
                    keyGenerator.generateKey();
                } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                    failed = true;
                }
            } else {
                return foundKey;
            }
        return ((failed) ? -100 : 0);
    }
    class CryptoResult {
        public int status = 0;
        public char[] resultData = new char[100];
    }

    /**
     * Encrypts buffer. Status -7 means the user has to authenticate first;
     * the outcome is then delivered to the activity's AuthListener.
     */
    public CryptoResult encrypt(Cipher cipher, char[] buffer, char[] bufferExtra){
        CryptoResult result= new CryptoResult();
        try {
            KeyStore keyStore = KeyStore.getInstance(this.keystoreProvider);
            // The Android keystore takes no input stream or password, so load(null) only prepares
            // it for lookups.
            keyStore.load(null);
            if (keyStore.containsAlias(this.keyAlias)){
                if (cipher == null){
                    SecretKey secretKey = (SecretKey) keyStore.getKey(this.keyAlias, null);
                    cipher = Cipher.getInstance(this.cipherTransform);
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    // The key's KeyInfo, read through SecretKeyFactory, is the only way to learn
                    // its authentication settings from here.
                    KeyInfo keyInfoApi = (KeyInfo) SecretKeyFactory.getInstance(secretKey.getAlgorithm(), this.keystoreProvider).getKeySpec(secretKey, KeyInfo.class);
                    // With per-use authentication doFinal would fail at this point. The
                    // initialised cipher goes to authenticate with mode 1 and -7 is returned.
                    if (keyInfoApi.isUserAuthenticationRequired() && (keyInfoApi.getUserAuthenticationValidityDurationSeconds() == -1)){
                        this.authenticate(cipher, 1, buffer, bufferExtra);
                        result.status = -7;
                        return result;
                    }
                }
                // The plaintext is encoded with the platform default charset, and decrypt rebuilds
                // it with new String, which uses the same charset.
                byte[] encryptedBytes = cipher.doFinal((new String(buffer)).getBytes());
                // No IV was given to init, so the keystore chose one and it must be stored with
                // the data. A 16-byte IV gives 24 Base64 characters plus a newline, and 5
                // plaintext characters pad to one 16-byte block, which also gives 24 characters.
                String resultEncode = Base64.encodeToString(cipher.getIV(), 0) +
                        this.separator +
                        Base64.encodeToString(encryptedBytes, 0);
                result.status = 0;
                result.resultData = resultEncode.toCharArray();
            } else {
                // -5 means the alias is absent from the keystore, so createKey has to run first.
                result.status = -5;
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            // The platform raises this when the key was invalidated, for example by changes to
            // enrolled biometrics. The key must be created again.
            result.status = -102;
            result.resultData = "".toCharArray();
        }catch (UserNotAuthenticatedException ex){
            // Raised when the key requires authentication that has not happened for this use.
            result.status = -101;
            result.resultData = "".toCharArray();
        }catch (BadPaddingException | KeyStoreException | UnrecoverableKeyException
                | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | NoSuchProviderException | InvalidKeySpecException | IllegalBlockSizeException
                | CertificateException | IOException ex){
            result.status = -100;
            // The failure message is returned in place of data, so callers must check status
            // before reading resultData.
            result.resultData = ex.getLocalizedMessage().toCharArray();
            return result;
        }
        return result;
    }

    /**
     * Decrypts data in the form "base64(iv)]base64(ciphertext)". Status -7 means
     * the user has to authenticate first.
     */
    public CryptoResult decrypt(Cipher cipher, char[] buffer, char[] bufferExtra){
        CryptoResult result= new CryptoResult();
        // For example, "AAA=\n]BBB=\n" splits into two parts. "AAA=]" yields one part, because
        // split drops trailing empty strings, so it gets -6. Any parts after the second are
        // ignored.
        String[] encPayloadArray = (new String(buffer)).split(this.separator);
        byte[] iv = null;
        byte[] data = null;
        if (encPayloadArray.length < 2){
            result.status = -6;
            return result;
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which the first catch maps to
            // -100.
            iv = Base64.decode(encPayloadArray[0], Base64.DEFAULT);
            data = Base64.decode(encPayloadArray[1], Base64.DEFAULT);

            KeyStore keyStore = KeyStore.getInstance(this.keystoreProvider);
            keyStore.load(null);
            if (keyStore.containsAlias(this.keyAlias)) {
                if (cipher == null) {
                    SecretKey secretKey = (SecretKey) keyStore.getKey(this.keyAlias, null);
                    cipher = Cipher.getInstance(this.cipherTransform);
                    // CBC decryption must start from the IV that encrypt stored in front of the
                    // separator, so it comes from the payload.
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                    KeyInfo keyInfoApi = (KeyInfo) SecretKeyFactory.getInstance(secretKey.getAlgorithm(), this.keystoreProvider).getKeySpec(secretKey, KeyInfo.class);
                    if (keyInfoApi.isUserAuthenticationRequired() && (keyInfoApi.getUserAuthenticationValidityDurationSeconds() == -1)) {
                        // The cipher is already in decrypt mode with the IV, so after
                        // authentication only doFinal on the same payload is needed.
                        this.authenticate(cipher, 2, buffer, bufferExtra);
                        result.status = -7;
                        return result;
                    }
                }
                // A wrong key or damaged ciphertext usually shows up here as BadPaddingException,
                // which is mapped to -100.
                byte[] resultBuffer = cipher.doFinal(data);
                result.status = 0;
                result.resultData = (new String(resultBuffer)).toCharArray();
            } else {
                result.status = -5;
            }
        }catch (IllegalBlockSizeException | BadPaddingException | IllegalArgumentException ie){
            result.status = -100;
            // Some of these exceptions have no message, so null is turned into an empty result.
            result.resultData = (ie.getLocalizedMessage() == null ? "" : ie.getLocalizedMessage()).toCharArray();
            return result;
        } catch (KeyPermanentlyInvalidatedException e) {
            result.status = -102;
            result.resultData = "".toCharArray();
        }catch (UserNotAuthenticatedException ex){
            result.status = -101;
            result.resultData = "".toCharArray();
        }
        catch (KeyStoreException | UnrecoverableKeyException | NoSuchPaddingException
                | NoSuchAlgorithmException | InvalidKeyException | CertificateException
                | NoSuchProviderException | InvalidKeySpecException | IOException | InvalidAlgorithmParameterException ex){
            result.status = -100;
            result.resultData = ex.getLocalizedMessage().toCharArray();
            return result;
        }
        return result;
    }

    /**
     * ERRORS:
     * 0 -> HAS FINGERPRINT
     * -1 -> NO HARDWARE FOUND
     * -2 -> NO FINGERPRINTS ENROLLED
     * -100 -> SECURITY EXCEPTION
     * @return
     */
    public int checkFingerprintHardware(){
        try {
            if (!this.fingerprintManager.isHardwareDetected()) {
                return -1;
            } else if (!this.fingerprintManager.hasEnrolledFingerprints()) {
                return -2;
            } else {
                return 0;
            }
        } catch (SecurityException ex){
            // The fingerprint service throws SecurityException when the app lacks permission to
            // use it.
            return -100;
        }
    }

    public boolean supportsBiometricPrompt(){
        boolean supportsBiometricPrompt = false;
        // BiometricPrompt arrived with API 28. Older versions use the fingerprint dialog.
        if (Build.VERSION.SDK_INT >= 28 ){
            supportsBiometricPrompt = true;
        }
        return supportsBiometricPrompt;
    }

    /**
     * Errors:
     * 0 -> Success
     * -4 -> Keystore Alias already exists.
     * -100 -> Keystore could not be read.
     * @return
     */
    public int checkKeyExists(){
        boolean hasKey = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(this.keystoreProvider);
            keyStore.load(null);
            hasKey = keyStore.containsAlias(this.keyAlias);
        } catch (Exception ex) {
            return -100;
        }
        return ((hasKey) ? -4 : 0);
    }

    /**
     * Forwards each BiometricPrompt event to the AuthListener. It keeps the mode and buffers so
     * that onSuccess can return them together with the cipher.
     */
    class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
        private AuthListener listener;
        private BiometricPrompt.CryptoObject cryptoObject;
        private int mode;
        private char[] plainData;
        private char[] extraData;

        public BiometricAuthCallback(AuthListener listener, BiometricPrompt.CryptoObject cryptoObject, int mode, char[] plainData, char[] extraData){
            this.listener = listener;
            this.mode = mode;
            this.plainData = plainData;
            this.cryptoObject = cryptoObject;
            this.extraData = extraData;
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            super.onAuthenticationHelp(helpCode, helpString);
            listener.onHelp(helpCode, helpString);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // Also reached for errors such as lockout or cancellation by the system. The negative
            // button instead goes to onNegativeClick.
            listener.onError(errorCode, errString);
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // This is the cipher wrapped in showBiometricPrompt, now authorised for one operation.
            listener.onSuccess(mode, cryptoObject.getCipher(), plainData, extraData);
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // A fingerprint was read but not recognised. The prompt stays up for another try.
            listener.onFailed();
        }
    }
}
