/*
 * Edits one TTSCmdInfo record (text, speech speed and a 0/1 voice code), stores it through
 * TTSCmdInfoDao and then leaves the screen. The record comes from the "INTENT_DATA" extra, or is
 * created new when that extra is absent. onCreate fills the form from the record through initView.
 * The two voice tiles write the code straight into the record, and the save button copies the text
 * and seek-bar speed into it before createOrUpdate.
 */
package cn.com.broadlink.econtrol.plus.activity.vartual;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.dao.TTSCmdInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.TTSCmdInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;

public class AddTTSCmdActivity extends TitleActivity {
    
    private EditText   mTestView;
    
    private FrameLayout mManLayout;
    private FrameLayout mWomanLayout;
    
    private ImageView mManSelectView;
    private ImageView mWomanSelectView;
    
    private SeekBar    mVoiceSpeeview;
    
    private Button     mSaveView;
    
    /**
     * Shared by all the listeners and by initView. It is non-null from the end of onCreate on, so
     * the click handlers and initSexView use it without checks.
     */
    private TTSCmdInfo mTTSCmdInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_tts_cmd_layout);
        setBackWhiteVisible();
        setTitle("声音");
        mTTSCmdInfo = (TTSCmdInfo) getIntent().getSerializableExtra("INTENT_DATA");
        findView();
        setListener();
        // Must run before initView, which reads speed, text and voice from the record. A new
        // record supplies that class's own defaults.
        if(mTTSCmdInfo==null){
            mTTSCmdInfo = new TTSCmdInfo();
        }
        initView();
    }
    
    private void findView(){
        mTestView = (EditText) findViewById(R.id.text_view);
        mVoiceSpeeview = (SeekBar) findViewById(R.id.voice_seekbar);
        mManLayout = (FrameLayout) findViewById(R.id.sex_man_layout);
        mWomanLayout = (FrameLayout) findViewById(R.id.sex_woman_layout);
        mManSelectView = (ImageView) findViewById(R.id.man_select_icon_view);
        mWomanSelectView = (ImageView) findViewById(R.id.woman_select_icon_view);
        mSaveView = (Button) findViewById(R.id.btn_save);
    }
    
    private void setListener(){
        mSaveView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Empty text is ignored: nothing is saved and the screen stays open.
                if(!TextUtils.isEmpty(mTestView.getText().toString())){
                    saveCmd();
                }
            }
        });
        
        mManLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Voice code 0 selects the first tile, and initSexView then swaps the two check
                // icons.
                mTTSCmdInfo.setSoures(0);
                initSexView();
            }
        });
        
        mWomanLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                mTTSCmdInfo.setSoures(1);
                initSexView();
            }
        });
    }
    
    /**
     * Speed and text are read from the widgets only here, so moving the seek bar or typing changes
     * nothing until save. createOrUpdate either inserts the record or updates its existing row.
     */
    private void saveCmd(){
        if(mTTSCmdInfo==null){
            mTTSCmdInfo = new TTSCmdInfo();
        }
        mTTSCmdInfo.setSpeed(mVoiceSpeeview.getProgress());
        mTTSCmdInfo.setText(mTestView.getText().toString());
        try {
            TTSCmdInfoDao infoDao =new TTSCmdInfoDao(getHelper());
            infoDao.createOrUpdate(mTTSCmdInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        back();
    }
    
    private void initView(){
        initSexView();
        mVoiceSpeeview.setProgress(mTTSCmdInfo.getSpeed());
        mTestView.setText(mTTSCmdInfo.getText());
    }
    
    /**
     * Only code 0 checks the first tile. Any other value, not just 1, shows the second tile as
     * checked.
     */
    private void initSexView(){
        if(mTTSCmdInfo.getSoures()==0){
            mManSelectView.setImageResource(R.drawable.tts_sex_check);
            mWomanSelectView.setImageResource(R.drawable.tts_sex_uncheck);
        }else{
            mManSelectView.setImageResource(R.drawable.tts_sex_uncheck);
            mWomanSelectView.setImageResource(R.drawable.tts_sex_check);
        }
    }
}
