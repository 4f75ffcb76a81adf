/*
 * Shows the scene home fragment without a title bar, passing INTENT_CAT as true. It reuses a
 * fragment already attached to the body container instead of adding a second one, and
 * activityFinish just closes the activity.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.fragment.SceneHomeFragment;

public class FamilySceneListActivity extends TitleActivity {

    private SceneHomeFragment mSceneHomeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarGone();
        FragmentManager fm = getSupportFragmentManager();
        mSceneHomeFragment = (SceneHomeFragment) fm.findFragmentById(R.id.body);
        // After the activity is re-created the fragment manager still holds the old fragment, so a
        // new one is added only when none is found.
        if (mSceneHomeFragment == null) {
            mSceneHomeFragment = new SceneHomeFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("INTENT_CAT", true);
            mSceneHomeFragment.setArguments(bundle);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.body, mSceneHomeFragment).commit();
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

}
