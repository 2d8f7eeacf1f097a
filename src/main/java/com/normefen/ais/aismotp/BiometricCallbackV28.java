/*
 * Handles the outcome of a biometric prompt started by BioCrypto. Error, help and failure events
 * pass straight to the wrapped BiometricCallback, while success resumes the pending encrypt or
 * decrypt with the cipher that authentication has unlocked. Mode 1 encrypts, then passes the
 * result and the parts of fallbackChars to the library in OTPList.dataStore and reports the
 * outcome. Mode 2 decrypts and hands the plaintext to OTPList according to its bioAction. Both
 * modes cast the callback to OTPList, so success requires that class as the callback.
 */
package com.normefen.ais.aismotp;

import ui.MessageHelper;

import android.hardware.biometrics.BiometricPrompt;
import android.widget.Toast;

import java.util.Arrays;

import javax.crypto.Cipher;

public class BiometricCallbackV28 extends BiometricPrompt.AuthenticationCallback {
    public final BiometricCallback callback;
    public final char[] passwordChars;
    public final int mode;
    public final char[] fallbackChars;
    public final BiometricPrompt.CryptoObject cryptoObject;
    public final String alias;

    public BiometricCallbackV28(BiometricCallback callback, BiometricPrompt.CryptoObject cryptoObject, int mode, char[] passwordChars, char[] fallbackChars, String alias) {
        this.callback = callback;
        this.mode = mode;
        this.passwordChars = passwordChars;
        this.cryptoObject = cryptoObject;
        this.fallbackChars = fallbackChars;
        this.alias = alias;
    }

    @Override
    public void onAuthenticationError(int errorCode, final CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        callback.onAuthenticationError(errorCode, errString);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, final CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        callback.onAuthenticationHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        // This is the cipher BioCrypto initialised before the prompt; once authentication succeeds
        // it is authorised for use, so passing it back makes encrypt or decrypt skip the prompt
        // branch.
        Cipher crypto = cryptoObject.getCipher();

        if (mode == 1) {
            OTPList otpList = (OTPList) this.callback;
            char[] passwordChars = this.passwordChars;
            char[] fallbackChars = this.fallbackChars;
            String alias = this.alias;

            cryptRet crypt = otpList.bioCrypto.encrypt(crypto, passwordChars, fallbackChars, alias);
            if (crypt.code == -7) {
                return;
            }

            // Any failure code or empty result ends the flow silently, with no message shown.
            if (crypt.code != 0) {
                return;
            }
            if (crypt.data == null || crypt.data.length == 0) {
                return;
            }

            // fallbackChars is split at its first '|': the part before it becomes fallbackPwdChars
            // and the part after it becomes pukCodeChars. For "abc|1234", pipeIndex is 3, which
            // gives "abc" and a 4-character array (8 - 3 - 1).
            int pipeIndex = 0;

            for (int i = 0; i < fallbackChars.length; i++) {
                if (fallbackChars[i] == '|') {
                    pipeIndex = i;
                    break;
                }
            }
            // pipeIndex stays 0 both when no '|' exists and when '|' is the first character, and
            // both cases are rejected as invalid after the buffers are overwritten.
            if (pipeIndex == 0) {
                Arrays.fill(crypt.data, '0');
                Arrays.fill(fallbackChars, '0');
                Toast.makeText(OTPList.context, otpList.getString(R.string.invalidfpdata), Toast.LENGTH_LONG).show();
            } else {
                int exValue;
                char[] fallbackPwdChars = new char[pipeIndex];
                char[] pukCodeChars = new char[fallbackChars.length - pipeIndex - 1];

                System.arraycopy(fallbackChars, 0, fallbackPwdChars, 0, pipeIndex);
                System.arraycopy(fallbackChars, pipeIndex + 1, pukCodeChars, 0, pukCodeChars.length);

                // The encrypted text goes to D23 with the alias first; the split fallback values
                // are passed to D3 only when D23 returns 0.
                int exValue2 = OTPList.dataStore.lib.D23(alias, new String(crypt.data));
                if (exValue2 != 0) {
                    Arrays.fill(crypt.data, '0');
                    Arrays.fill(fallbackChars, '0');
                    Arrays.fill(fallbackPwdChars, '0');
                    Arrays.fill(pukCodeChars, '0');
                    Toast.makeText(OTPList.context, otpList.getString(R.string.failedtosetfp), Toast.LENGTH_LONG).show();
                } else {
                    exValue = OTPList.dataStore.lib.D3(alias, new String(pukCodeChars), new String(fallbackPwdChars), "", 0);
                    // Each sensitive buffer is filled with '0' before the result is reported, so
                    // none of them still holds its original characters afterwards.
                    Arrays.fill(crypt.data, '0');
                    Arrays.fill(fallbackChars, '0');
                    Arrays.fill(fallbackPwdChars, '0');
                    Arrays.fill(pukCodeChars, '0');
                    switch (exValue) {
                        case 0:
                            Toast.makeText(otpList.getApplicationContext(), otpList.getString(R.string.pwdchtofp), Toast.LENGTH_LONG).show();
                            break;

                        // Codes -1 to -4 each call D24 with the alias before showing a message;
                        // any other non-zero code shows nothing.
                        case -4:
                            OTPList.dataStore.lib.D24(alias);
                            MessageHelper.showMessage(otpList.getApplicationContext(), 1, "errorupdate");
                            break;
                        case -3:
                            OTPList.dataStore.lib.D24(alias);
                            MessageHelper.showMessage(otpList.getApplicationContext(), 1, "failedtogetotpdata");
                            break;
                        case -2:
                            OTPList.dataStore.lib.D24(alias);
                            MessageHelper.showMessage(otpList.getApplicationContext(), 1, "invalidpassword");
                            break;
                        case -1:
                            OTPList.dataStore.lib.D24(alias);
                            MessageHelper.showMessage(otpList.getApplicationContext(), 1, "failedtogetotpdata");
                            break;
                    }

                }
            }

        } else if (mode == 2) {
            OTPList otpList = (OTPList) this.callback;
            cryptRet cr = otpList.bioCrypto.decrypt(crypto, passwordChars, fallbackChars, alias);

            if (cr.code == -7) {
                return;
            }

            if (cr.code != 0) {
                return;
            }
            if (cr.data == null || cr.data.length == 0) {
                return;
            }
            char[] res = new char[0];
            // bioAction selects the consumer: 0 runs F1 on the decrypted text and passes the
            // result to onKeyDecrypted, and 1 passes the decrypted characters, fallbackChars and a
            // prompt text to onPasswordDecrypted. Other values do nothing.
            if (otpList.bioAction == 0) {
                res = OTPList.dataStore.lib.F1(String.valueOf(cr.data)).toCharArray();

                if (res == null || res.length == 0) {
                    return;
                } else {
                    Arrays.fill(cr.data, '0');
                    Arrays.fill(fallbackChars, '0');

                    otpList.onKeyDecrypted(alias, res);
                }
            } else if (otpList.bioAction == 1) {
                otpList.onPasswordDecrypted(cr.data, fallbackChars, LanguageClass.translate("pleasefillthefollowing"), alias);
            }


        } else {
            OTPList otpList = (OTPList) this.callback;
        }

        return;

    }


    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        callback.onAuthenticationFailed();
    }
}
