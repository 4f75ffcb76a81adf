/*
 * Shows FamilyDeviceListFragment with the title bar hidden and passes INTENT_CAT as true in its
 * arguments. The fragment is added to the R.id.body container. activityFinish simply finishes this
 * activity.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.os.Bundle;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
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

        getSupportFragmentManager().beginTransaction()
                .add(R.id.body, mDevListFragment)
                .commit();

    }

    @Override
    public void activityFinish() {
        finish();
    }

}
