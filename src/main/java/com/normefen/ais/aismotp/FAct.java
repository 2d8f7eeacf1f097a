/*
 * Closes the whole app by starting FAct as the only activity of a fresh task and having it finish
 * and remove that task at once.
 */
package com.normefen.ais.aismotp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ends the app: started on a cleared task, it finishes and removes that task.
 */
public class FAct extends Activity {
    public static void exit(Context context) {
        Intent intent = new Intent(context, FAct.class);
        // CLEAR_TASK with NEW_TASK drops every activity already in the task, so
        // finishAndRemoveTask leaves nothing of the app behind.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
