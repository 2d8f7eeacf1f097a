/*
 * Callbacks that KeystoreCipherHelper's biometric prompt uses to report help, errors, failed
 * attempts, cancellation, and success with the authenticated cipher.
 */
package com.normefen.ais.aismotp;

import javax.crypto.Cipher;

public interface AuthListener {
    void onHelp(int helpMsgId, CharSequence helpString);
    void onError(int errorCode, CharSequence errString);
    void onFailed();
    void onSuccess(int mode, Cipher cipher, char[] buffer, char[] bufferExtra);
    void onNegativeClick();
}
