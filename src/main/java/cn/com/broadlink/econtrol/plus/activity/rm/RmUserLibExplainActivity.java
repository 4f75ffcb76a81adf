package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.base.titlebar.TitleBarActivity;

/**
 * Explanation screen. Only the title and the bold style of the two subtitles are set in code.
 */
public class RmUserLibExplainActivity extends TitleBarActivity {
    private TextView mFirstSubTitle;
    private TextView mSecondSubTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_lib_explain_layout);
        findView();
        initView();
    }

    private void findView() {
        mFirstSubTitle = (TextView) findViewById(R.id.first_sub_title);
        mSecondSubTitle= (TextView) findViewById(R.id.second_sub_title);
    }

    private void initView() {
        setBackVisible();
        setTitle(getString(R.string.rm_backup_share_user_lib));
        // Fake bold thickens the glyphs through the Paint instead of switching to a bold typeface.
        mFirstSubTitle.getPaint().setFakeBoldText(true);
        mSecondSubTitle.getPaint().setFakeBoldText(true);
    }
}
