/*
 * Shows the scene list by putting a SceneHomeFragment into the body container, with the title bar
 * hidden and INTENT_CAT set to true in the fragment's arguments. activityFinish simply finishes
 * the activity.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.os.Bundle;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.fragment.SceneHomeFragment;

public class FamilySceneListActivity extends TitleActivity {

    private SceneHomeFragment mSceneHomeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarGone();
        mSceneHomeFragment = new SceneHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("INTENT_CAT", true);
        mSceneHomeFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.body, mSceneHomeFragment)
                .commit();
    }

    @Override
    public void activityFinish() {
        finish();
    }
}
