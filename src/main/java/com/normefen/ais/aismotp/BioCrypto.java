/*
 * Encrypts and decrypts a secret with an AES key held in the Android Keystore under keyAlias, and
 * starts a system biometric prompt when that key needs authentication for each use. encrypt and
 * decrypt are first called with a null cipher. If the key demands per-use authentication, they
 * build and initialise the cipher, hand it to showBiometricPrompt and return -7. After the user
 * authenticates, BiometricCallbackV28 calls the same method again with the now-authorised cipher,
 * which skips the key lookup and runs doFinal. Results come back as a cryptRet holding a numeric
 * code and char data.
 */
package com.normefen.ais.aismotp;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.content.DialogInterface;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import compat.ApiCompat;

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
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

public class BioCrypto {
    /**
     * Alias of the Keystore entry; encrypt and decrypt both return -5 when no entry with this
     * alias exists.
     */
    public final String keyAlias;
    public final AppCompatActivity activity;

    public BioCrypto(AppCompatActivity ac, String keyAlias) {
        this.keyAlias = keyAlias;
        this.activity = ac;
    }

    /**
     * Returns 0 only on API level R or later when the manager reports BIOMETRIC_SUCCESS. Every
     * other status, and every older device, yields -1, so callers cannot tell missing hardware, no
     * enrolment or a required update apart.
     */
    public final int canAuthenticate() {
        int response = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager biometricManager = activity.getApplicationContext().getSystemService(BiometricManager.class);
            switch (ApiCompat.canAuthenticate(biometricManager)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    // Application can authenticate using biometrics.
                    response = 0;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    // No biometric features available on this device.
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    // Biometric features are currently unavailable.
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    break;
                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    break;
                default:
                    break;
            }

        }

        return response;
    }

    public final void showBiometricPrompt(final Cipher cipher, int mode, char[] password, char[] predata, String keyAlias) {
        final BiometricCallback callback;
        BiometricPrompt.CryptoObject crypto;

        // The activity must implement BiometricCallback, otherwise this cast throws
        // ClassCastException before any prompt appears.
        callback = (BiometricCallback) activity;

        crypto = new BiometricPrompt.CryptoObject(cipher);

        BiometricPrompt biometricPrompt;

        biometricPrompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.fpd_confirmfptitle))
                .setSubtitle("")
                .setDescription(activity.getResources().getString(R.string.biometric_description))
                .setNegativeButton(activity.getResources().getString(R.string.cancel), activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Notify the callback that the operation has been canceled.
                        callback.onAuthenticationCancelled();
                    }
                }).build();

        // mode (1 from encrypt, 2 from decrypt) and the password, predata and alias arguments
        // travel unchanged to BiometricCallbackV28, which resumes the operation on success.
        BiometricPrompt.AuthenticationCallback cb = new BiometricCallbackV28(callback, crypto, mode, password, predata, keyAlias);
        // Authentication is asynchronous: this method returns at once, and results arrive later on
        // the main thread through cb.
        biometricPrompt.authenticate(crypto, new CancellationSignal(), activity.getMainExecutor(), cb);

        return;
    }


    /**
     * Return codes are 0 with the encoded result in data, -5 when the alias is missing, -7 when a
     * biometric prompt was started instead, -101 when the key needs a recent user authentication,
     * -102 when the key was permanently invalidated, and -100 with the exception message for other
     * keystore or crypto failures. password is the plaintext; predata and preSignature are only
     * forwarded to the prompt.
     */
    public final cryptRet encrypt(Cipher eC, char[] password, char[] predata, String preSignature) {
        String alias = keyAlias;
        KeyStore keyStore;
        Cipher c = eC;
        char[] pwd = password;
        cryptRet cr = new cryptRet();
        SecretKey secretKey;
        String sK = "";

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider must be loaded before any alias lookup.
            keyStore.load(null);

            // Check if alias exist
            if (!keyStore.containsAlias(alias)) {
                cr.code = -5;
                return cr;
            }

            // A non-null cipher is one the biometric prompt has already initialised and
            // authorised, so the key lookup and the authentication check are skipped.
            if (c == null) {
                secretKey = (SecretKey) keyStore.getKey(alias, null);
                c = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                // Initialising without an IV lets the provider pick one; it is read back with
                // getIV below and must be kept beside the ciphertext for decryption.
                c.init(Cipher.ENCRYPT_MODE, secretKey);

                SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
                // A validity of 0 or less means each use of the key needs its own biometric
                // authentication, so doFinal cannot run yet. The initialised cipher goes to the
                // prompt, the caller gets -7, and the callback produces the real result later.
                if (keyInfo.isUserAuthenticationRequired() && keyInfo.getUserAuthenticationValidityDurationSeconds() <= 0) {
                    showBiometricPrompt(c, 1, pwd, predata, preSignature);
                    cr.code = -7;
                    return cr;
                }
            }

            // The plaintext is encoded with the platform default charset, and decrypt rebuilds the
            // string with the same default, so both must run under the same charset.
            byte[] encryptedInfo = c.doFinal(new String(pwd).getBytes());

            // The stored form is Base64(IV) + "]" + Base64(ciphertext), for example 24 Base64
            // characters for a 16-byte IV. ']' is not in the Base64 alphabet, so decrypt can split
            // on it unambiguously.
            sK = Base64.encodeToString(c.getIV(), Base64.DEFAULT) + "]" + Base64.encodeToString(encryptedInfo, Base64.DEFAULT);
            cr.code = 0;
            cr.data = sK.toCharArray();

            return cr;
        }
        catch (UserNotAuthenticatedException e) {
            cr.code = -101;
            cr.data = "".toCharArray();
            return cr;
        } catch (KeyPermanentlyInvalidatedException e) {
            cr.code = -102;
            cr.data = "".toCharArray();
            return cr;
        }
        catch  (BadPaddingException | KeyStoreException | UnrecoverableKeyException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | InvalidKeySpecException | IllegalBlockSizeException | CertificateException | IOException e) {
            cr.code = -100;
            cr.data = e.getLocalizedMessage() != null ? e.getLocalizedMessage().toCharArray() : "".toCharArray();
            return cr;
        }

    }

    /**
     * Mirrors encrypt: password holds the stored "IV]ciphertext" text rather than plaintext, and
     * on success data holds the decrypted characters. Codes match encrypt, plus -6 when no ']'
     * separator is found; a malformed Base64 part surfaces as -100 through
     * IllegalArgumentException.
     */
    public final cryptRet decrypt(Cipher eC, char[] password, char[] predata, String preSignature) {
        String alias = keyAlias;
        KeyStore keyStore;
        Cipher c = eC;
        char[] pwd = password;
        cryptRet cr = new cryptRet();
        SecretKey secretKey;
        String sK;

        sK = new String(pwd);

        String iV = null;
        String cT = null;


        try {
            // The text is parsed before the keystore is touched, so malformed input fails early.
            // For example, "abc]" splits into one element because trailing empty strings are
            // dropped, which gives -6. If there is more than one ']', only the first two parts are
            // used.
            String[] arrStr = sK.split("]");
            if (arrStr.length < 2) {
                cr.code = -6;
                return cr;
            } else {
                iV = arrStr[0];
                cT = arrStr[1];
            }

            byte[] encryptedKeyInfo = Base64.decode(iV, Base64.DEFAULT);
            byte[] encryptedInfo = Base64.decode(cT, Base64.DEFAULT);

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!keyStore.containsAlias(alias)) {
                cr.code = -5;
                return cr;
            }

            if (c == null) {
                secretKey = (SecretKey) keyStore.getKey(alias, null);
                // CBC decryption must use the IV that encryption produced, taken from the first
                // part of the stored text.
                IvParameterSpec spec = new IvParameterSpec(encryptedKeyInfo);
                c = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                c.init(Cipher.DECRYPT_MODE, secretKey, spec);

                SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
                if (keyInfo.isUserAuthenticationRequired() && keyInfo.getUserAuthenticationValidityDurationSeconds() <= 0) {
                    showBiometricPrompt(c, 2, pwd, predata, preSignature);
                    cr.code = -7;
                    return cr;
                }
            }


            byte[] decryptedInfo = c.doFinal(encryptedInfo);

            cr.code = 0;
            cr.data = new String(decryptedInfo).toCharArray();
            return cr;

        } catch (UserNotAuthenticatedException e) {
            cr.code = -101;
            cr.data = "".toCharArray();
            return cr;
        } catch (KeyPermanentlyInvalidatedException e) {
            cr.code = -102;
            cr.data = "".toCharArray();
            return cr;
        } catch (IllegalBlockSizeException | BadPaddingException | IllegalArgumentException | KeyStoreException |
                 UnrecoverableKeyException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
                 CertificateException | NoSuchProviderException | InvalidKeySpecException | IOException |
                 InvalidAlgorithmParameterException e) {
            cr.code = -100;
            cr.data = e.getLocalizedMessage() != null ? e.getLocalizedMessage().toCharArray() : "".toCharArray();
            return cr;
        }

    }
}
