/*
 * Receives biometric prompt events; each method defaults to a no-op, so implementers override only
 * what they need.
 */
package com.normefen.ais.aismotp;

public interface BiometricCallback {
	default void onAuthenticationFailed() {
	}

	default void onAuthenticationCancelled() {
	}

	default void onAuthenticationHelp(int helpCode, CharSequence helpString) {

	}

	default void onAuthenticationError(int errorCode, CharSequence errString) {
	}
}
