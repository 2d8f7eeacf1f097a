/*
 * Second fragment page, laid out like TokenListScreen1 but with its own layout and view ids. state
 * chooses between the add icon with the start-here text (0) and the token icon with the press-here
 * text (any other value). The setters keep values and touch the views only after onCreateView has
 * created them.
 */
package com.normefen.ais.aismotp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.datepicker.a_2;

public class TokenListScreen2 extends Fragment implements TokenScreenMethods {
    public String tag = "";
    public String labelText;
    public int iconRes;
    public int state = 0;

    public OTPList otpList;
    public ImageView icon;
    public TextView label;


    @Override
    public void setScreenTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getScreenTag() {
        return (this.tag);
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getState() {
        return (this.state);
    }

    @Override
    public void setIconRes(int resourceID) {
        this.iconRes = resourceID;
        if (icon != null) {
            icon.setImageResource(resourceID);
        }
    }

    @Override
    public void setLabelText(String txt) {
        this.labelText = txt;
        if (label != null) {
            label.setText(txt);
        }
    }

    /**
     * The no-argument form is what the system uses to recreate the fragment, leaving tag empty and
     * otpList null.
     */
    public TokenListScreen2() {
        super();
    }

    public TokenListScreen2(String tag, OTPList otpList) {
        super();
        this.tag = tag;
        this.otpList = otpList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_token_list_screen2, container, false);
        // Each view creation restores these defaults, discarding icon or label values set before
        // it.
        iconRes = R.mipmap.add_icon;
        labelText = getString(R.string.start_here);
        icon = view.findViewById(R.id.tokenbutton2);
        label = view.findViewById(R.id.tokenbuttonlabel2);

        icon.setImageResource(iconRes);
        label.setText(labelText);
        // The click handler receives this fragment and the value 3, which sets it apart from
        // TokenListScreen1's 2.
        icon.setOnClickListener(new a_2(this, 3));

        return (view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onResume follows view creation, each resume redraws icon and label from state
        // alone, overriding values from setIconRes or setLabelText.
        if (this.state == 0) {
            icon.setImageResource(R.mipmap.add_icon);
            label.setText(R.string.start_here);
        } else {
            icon.setImageResource(R.mipmap.token_icon);
            label.setText(R.string.press_here);
        }
    }
}
