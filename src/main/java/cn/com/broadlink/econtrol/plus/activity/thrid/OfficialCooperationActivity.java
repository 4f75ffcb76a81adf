/*
 * Holds the screen that shows the official cooperation page, built from a fixed layout under a
 * fixed title with a white back button.
 */
package cn.com.broadlink.econtrol.plus.activity.thrid;

import android.os.Bundle;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

public class OfficialCooperationActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.official_cooperation_layout);
        setTitle(R.string.str_official_cooperation);
        setBackWhiteVisible();
    }
}
