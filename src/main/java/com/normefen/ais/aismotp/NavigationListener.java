package com.normefen.ais.aismotp;

import android.content.Intent;

/**
 * Callbacks for marking a dialog open or dismissed, launching intents with a request code, and
 * showing dialogs, toasts and messages.
 */
public interface NavigationListener {
    void dialogOpened();

    void launchIntent(Intent intent, int requestCode);

    void showMessage(String message);

    void showDialog(String title, String message);

    void dismiss();

    void showToast(String message);

    void showWarning(String message);

    void showFailure(String message);
}
