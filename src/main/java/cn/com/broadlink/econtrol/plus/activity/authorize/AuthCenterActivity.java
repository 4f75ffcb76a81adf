/*
 * Shows two tab buttons that swap between an authority list and an authorized-device list inside
 * one container. It reads the family id from the launching intent so that both fragments can use
 * it. switchFragment keeps one fragment per index in a map and creates each one the first time its
 * tab is chosen. In a single transaction it hides the current fragment and shows or adds the
 * target, then restyles the buttons and records the new index. onCreate must find the views and
 * set the listeners before the first switch, because that switch restyles the buttons.
 */
package cn.com.broadlink.econtrol.plus.activity.authorize;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.HashMap;

public class AuthCenterActivity extends TitleActivity{

	private Button                        mAuthorityListLayout;
	
	private Button                        mAuthorizedDevListLayout;
	
	private final int                     INDEX_AUTHORITIES_LIST            = 1;
	
	private final int                     INDEX_AUTHORIZED_DEV_LIST         = 2;
	
	/**
	 * Starts at 0, which matches neither index, so the first switchFragment call from onCreate
	 * gets past the early return and builds the first fragment.
	 */
	private int                           mCurrentIndex;
	
	private HashMap<Integer, BaseFragment> mFragmentMap                     = new HashMap<Integer, BaseFragment>();
	
	/**
	 * Read by both fragments through their cast activity reference; it is null if the intent
	 * carried no "INTENT_FAMILY_ID" extra.
	 */
	public String familyId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorization_center_layout);
		setBackWhiteVisible();
		setTitle(R.string.str_authorize_centre);
		familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
		findViews();
		setListener();
		// Must run after findViews, since switchBroadGroud sets the background and text colour of
		// both buttons.
		switchFragment(INDEX_AUTHORITIES_LIST);
	}

	private void findViews() {
		mAuthorityListLayout = (Button) findViewById(R.id.layout_authority_list);
		mAuthorizedDevListLayout = (Button) findViewById(R.id.tv_authorized_dev_list);
	}
	
	private void setListener() {
		mAuthorityListLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				switchFragment(INDEX_AUTHORITIES_LIST);
			}
		});
		
		mAuthorizedDevListLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				switchFragment(INDEX_AUTHORIZED_DEV_LIST);
			}
		});
	}
	
	/**
     * 换页
     * @param index
     */
    private void switchFragment(int index) {
        
        // Tapping the tab that is already active does nothing, so its fragment is neither paused
        // nor resumed.
        if (mCurrentIndex == index) {
            return;
        }
        
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        // On the first call key 0 has no entry, so nothing is hidden.
        BaseFragment fragment = mFragmentMap.get(mCurrentIndex);;
        
        if (fragment != null) {
            // Hiding a fragment leaves it resumed, so onPause is called by hand to tell it that it
            // is leaving view.
            fragment.onPause();
            transaction.hide(fragment);
        }
        
        fragment = mFragmentMap.get(index);
        
        if (fragment == null) {
            if (index == INDEX_AUTHORITIES_LIST) {
                fragment = new AuthorityListFragment();
            } else if (index == INDEX_AUTHORIZED_DEV_LIST) {
                fragment = new AuthorizedDeviceListFragment();
            } else {
                // An unknown index returns here without committing, so the hide above is never
                // applied and mCurrentIndex stays the same.
                return;
            }

            mFragmentMap.put(index, fragment);
        }
        
        if (fragment.isAdded()) {
            // A fragment that was already added gets onResume by hand; for
            // AuthorizedDeviceListFragment this starts a new refresh each time its tab is chosen
            // again.
            fragment.onResume();
        } else {
            transaction.add(R.id.authorize_content_layout, fragment);
        }
        
        transaction.show(fragment);
        transaction.commit();
        
        switchBroadGroud(index);
        
        // Updated last, so that the next call hides this fragment.
        mCurrentIndex = index;
    }
	
	 /**
	  * Each button gets its pressed style when its index is the current one and its normal style
	  * otherwise, so at most one button shows as selected.
	  */
	 private void switchBroadGroud(int index) {
	        if (index == INDEX_AUTHORITIES_LIST) {
	        	mAuthorityListLayout.setBackgroundResource(R.drawable.mbox_contrlo_press);
	        	mAuthorityListLayout.setTextColor(getResources().getColor(R.color.mbox_main_bg));
	        } else {
	        	mAuthorityListLayout.setBackgroundResource(R.drawable.mbox_contrlo_normal);
	        	mAuthorityListLayout.setTextColor(getResources().getColor(R.color.mbox_orange));
	        }
	        
	        if (index == INDEX_AUTHORIZED_DEV_LIST) {
	        	mAuthorizedDevListLayout.setBackgroundResource(R.drawable.mbox_history_press);
	        	mAuthorizedDevListLayout.setTextColor(getResources().getColor(R.color.mbox_main_bg));
	        } else {
	        	mAuthorizedDevListLayout.setBackgroundResource(R.drawable.mbox_history_normal);
	        	mAuthorizedDevListLayout.setTextColor(getResources().getColor(R.color.mbox_orange));
	        }
	    }
	
}
