/*
 * Shows the about screen, filling its two text views with a fixed version string and the app name
 * resource.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

public class AboutUsActivity extends TitleActivity {
    
    private TextView mAppVersionView;
    private TextView mAppNameView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_layout);
        setTitle(R.string.str_settings_about);
        setBackWhiteVisible();
        
        mAppVersionView = (TextView)findViewById(R.id.app_version_view);
        mAppNameView = (TextView)findViewById(R.id.app_name_view);
        // The version is a literal rather than a value read at runtime, so changing it means
        // editing this line.
        mAppVersionView.setText("1.9.30");
        mAppNameView.setText(getString(R.string.app_name));
    }
}
