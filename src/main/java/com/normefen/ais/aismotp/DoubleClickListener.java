/*
 * Turns single clicks into double-click events by timing the gap between successive clicks.
 */
package com.normefen.ais.aismotp;

import android.view.View;

abstract class DoubleClickListener implements View.OnClickListener {

        public long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            // Two clicks within 300 ms count as a double click.
            if (clickTime - lastClickTime < 300L) {
                onDoubleClick(v);
            }
            // Every click becomes the new reference point, so clicks at 0, 200 and 400 ms fire
            // onDoubleClick twice.
            lastClickTime = clickTime;
        }

        public abstract void onDoubleClick(View v);

}
