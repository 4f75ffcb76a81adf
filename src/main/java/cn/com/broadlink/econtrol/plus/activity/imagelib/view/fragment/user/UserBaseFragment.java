/*
 * Hosts two tabs, user images at index 0 and user icons at index 1, and swaps a UserImageFragment
 * or UserIconFragment into R.id.imagelib_user_content. onCreateView builds the tab names, adds the
 * tabs, installs the tab listener and then shows getDefaultPage(). When that page is not -1, the
 * tab bar is hidden and only that page is shown. mCurrentFragment records the child now shown, and
 * switching is skipped while the activity's isDoTaskNow flag is set.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.user;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class UserBaseFragment extends BaseFragment {

    private View                mContentView;
    private List<String>        tabNameList;           //标签页的名称
    private TabLayout           mTabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.imagelib_content_user, container, false);
        prepareData();
        attachView();
        setListener();
        switchView(getDefaultPage());
        return mContentView;
    }

    private void prepareData() {
        tabNameList = new ArrayList<>();
        // The order matters: index 0 is images and index 1 is icons, matching the cases in
        // switchView.
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_user_image));
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_user_icon));

    }

    private void attachView() {
        mTabLayout = (TabLayout) mContentView.findViewById(R.id.imagelib_user_tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(1)));
        // A default page other than -1 hides the tab bar, so that single page is the only one
        // reachable.
        if (getDefaultPage() != -1) {
            mTabLayout.setVisibility(View.GONE);
        }
        // Clearing the current child makes sure the first switchView from onCreateView always
        // creates and commits a fragment.
        mCurrentFragment = null;
    }

    private void setListener() {
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchView(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting also switches, so tapping the tab again shows its page if an earlier
            // selection was skipped while isDoTaskNow was set.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                switchView(tab.getPosition());
            }
        });
    }

    private void switchView(int pos) {
        if (((ImageLibMainActivity) getActivity()).isDoTaskNow)
            return;
        // For example, pos 1 while a UserImageFragment is shown creates a UserIconFragment and
        // replaces it. Pos 0 in the same state returns without changes.
        switch (pos) {
            case 0:
                if (mCurrentFragment != null && mCurrentFragment instanceof UserImageFragment)
                    return;
                else
                    mCurrentFragment = new UserImageFragment();
                break;
            case 1:
                if (mCurrentFragment != null && mCurrentFragment instanceof UserIconFragment)
                    return;
                else
                    mCurrentFragment = new UserIconFragment();
                break;
            // Any other position, such as -1, falls back to the images page.
            default:
                if (mCurrentFragment != null && mCurrentFragment instanceof UserImageFragment)
                    return;
                else
                    mCurrentFragment = new UserImageFragment();
                break;
        }
        ((ImageLibMainActivity) getActivity()).changeRightButtonText();
        if (mCurrentFragment != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.imagelib_user_content, mCurrentFragment);
            // commit() schedules the replace, so the new child's onCreateView runs after this
            // method returns.
            fragmentTransaction.commit();
        }
    }
}
