/*
 * Shows the family device list full screen with no title bar by hosting a FamilyDeviceListFragment
 * created with the INTENT_CAT argument set to true. On first creation the fragment is added to
 * R.id.body. After recreation the fragment the FragmentManager restored is used instead, so no
 * second copy is stacked.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.fragment.FamilyDeviceListFragment;

public class FamilyDeviceListActivity extends TitleActivity {
    
    private FamilyDeviceListFragment mDevListFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarGone();
        mDevListFragment = new FamilyDeviceListFragment();
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("INTENT_CAT", true);
        mDevListFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A non-null state means the FragmentManager has already put the earlier fragment back
        // into R.id.body.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.body, mDevListFragment).commit();
        } else {
            // Replaces the fresh instance built above, which is never attached, with the restored
            // fragment.
            mDevListFragment = (FamilyDeviceListFragment) fragmentManager.findFragmentById(R.id.body);
        }
        
    }

    @Override
    public void activityFinish() {
        finish();
    }

}
