/*
 * Mutable holder for mode, step, index and text fields, with a reset to defaults and a
 * URL-decoding helper.
 */
package com.normefen.ais.aismotp;

import java.net.URLDecoder;

public class IntentHandler {
    public int mode = -1;
    public int step = -1;
    public int index = -1;
    public String token = "";
    public String serial = "";
    public String issuer = "";
    public String url = "";

    /**
     * Decodes only if '%' occurs, so "a+b" is kept as is but "a+b%21" becomes "a b!"; on failure s
     * is returned unchanged.
     */
    public static String urlDecode(String s) {
        if (s.contains("%")) {
            try {
                s = URLDecoder.decode(s, "UTF-8");
            } catch (Exception ex) {

            }
        }
        return s;
    }

    public final void reset() {
        mode = -1;
        token = "";
        serial = "";
        issuer = "";
        url = "";
        step = -1;
    }
}
