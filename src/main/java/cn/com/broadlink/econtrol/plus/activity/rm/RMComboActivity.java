/*
 * Shows the combo key screen from rm_combo_layout and keeps references to its name input, key icon
 * and command list, which are looked up in onCreate before setListener runs.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.InputTextView;

public class RMComboActivity extends TitleActivity {

    /**
     * These fields stay null until findView runs after setContentView.
     */
    private InputTextView mBtnNameView;
    private ImageView     mBtnIconView;
    private ListView      mCmdListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_combo_layout);
        findView();
        setListener();
    }

    private void findView() {
        mBtnNameView = (InputTextView) findViewById(R.id.module_name_view);
        mBtnIconView = (ImageView) findViewById(R.id.combo_key_icon);
        mCmdListView = (ListView) findViewById(R.id.cmd_listview);
    }

    private void setListener() {
    }
}
