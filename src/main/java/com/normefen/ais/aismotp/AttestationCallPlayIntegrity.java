package com.normefen.ais.aismotp;

/**
 * Setting the static running flag to anything but 1 stops the loop early; an interrupted sleep is
 * swallowed and not counted as a tick.
 */
public class AttestationCallPlayIntegrity extends Thread {
    public static volatile int running = 1;

    @Override
    public final void run() {
        int cnt = 0;
        // Ticks once a second and clears the running flag after ten ticks.
        while (running == 1) {
            try {
                Thread.sleep(1000);
                cnt++;
                if (cnt >= 10) {
                    running = 0;
                }
            } catch (Exception ex) {
            }
        }
    }
}
