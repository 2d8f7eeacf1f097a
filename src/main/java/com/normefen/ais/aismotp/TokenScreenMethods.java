/*
 * Lets callers tag a token page, set its state, and change its icon and label.
 */
package com.normefen.ais.aismotp;

public interface TokenScreenMethods {
    public void setScreenTag(String tag);
    public void setState(int state);
    public String getScreenTag();
    public int getState();
    public void setIconRes(int resourceID);
    public void setLabelText(String txt);

}
