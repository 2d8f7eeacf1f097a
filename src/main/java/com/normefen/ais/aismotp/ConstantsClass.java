/*
 * Static app-wide values: library name, a shared Context, language (default "en") and a numeric
 * ID.
 */
package com.normefen.ais.aismotp;

import android.content.Context;

public abstract class ConstantsClass {
    public final static String appName = "aismotplib2";

    public static Context appContext;
    public static String language = "en";

    public static final long gpAppID = Long.parseLong("000000000000");
}
