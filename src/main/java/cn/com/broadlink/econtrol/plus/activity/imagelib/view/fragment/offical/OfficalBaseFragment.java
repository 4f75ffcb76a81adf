/*
 * Shows one of three official image pages (home, device or button) in
 * R.id.imagelib_offical_content, chosen with a fixed three-tab TabLayout whose positions match the
 * indexes switchView handles: 0 home, 1 device, 2 button. onCreateView needs its steps in this
 * order: labels are loaded, tabs are built from them, the tab listener is attached, and then the
 * page from getDefaultPage() is shown. A default page other than -1 hides the tabs, so only that
 * page can be reached. The inherited mCurrentFragment records which child is showing, so asking
 * again for the page already shown is ignored.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.offical;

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

/**
 * 官方图库按类型分
 */

public class OfficalBaseFragment extends BaseFragment {

    private View mContentView;
    private TabLayout mTabLayout;
    private List<String> tabNameList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.imagelib_content_offical, container, false);
        prepareData();
        attachView();
        setListener();
        switchView(getDefaultPage());
        return mContentView;
    }

    private void prepareData() {
        // Labels are added in tab order, and attachView reads positions 0 to 2, so all three must
        // be present.
        tabNameList = new ArrayList<String>();
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_offical_home));
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_offical_device));
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_offical_button));
    }

    private void attachView() {
        mTabLayout = (TabLayout) mContentView.findViewById(R.id.imagelib_offical_tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(1)));
        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(2)));
        // With -1 the tabs stay visible, and switchView(-1) falls to its default branch and shows
        // the home page.
        if (getDefaultPage() != -1) {
            mTabLayout.setVisibility(View.GONE);
        }
        // Cleared so that the first switchView call always creates and commits a child instead of
        // finding a matching one.
        mCurrentFragment = null;
    }

    private void setListener() {
        // Attached only after the tabs are added, so any selection made while the tabs are being
        // added does not reach switchView.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                switchView(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting usually does nothing, because switchView returns when the child
                // already matches. It has an effect only after an earlier switch was skipped, for
                // example while isDoTaskNow was set.
                switchView(tab.getPosition());
            }
        });
    }

    private void switchView(int index) {
        // While the activity reports a running task, every page switch is dropped, including the
        // first one from onCreateView.
        if(((ImageLibMainActivity)getActivity()).isDoTaskNow){
            return;
        }
        // Any index other than 1 or 2, including -1, shows the home page. Each branch returns
        // early when a child of the wanted type is already showing, so no new instance or
        // transaction is made.
        switch (index) {
            case 1:
                if (mCurrentFragment == null || !(mCurrentFragment instanceof OfficalDeviceFragment)) {
                    mCurrentFragment = new OfficalDeviceFragment();
                } else {
                    return;
                }
                break;
            case 2:
                if (mCurrentFragment == null || !(mCurrentFragment instanceof OfficalButtonFragment)) {
                    mCurrentFragment = new OfficalButtonFragment();
                } else {
                    return;
                }
                break;
            default:
                if (mCurrentFragment == null || !(mCurrentFragment instanceof OfficalHomeFragment)) {
                    mCurrentFragment = new OfficalHomeFragment();
                } else {
                    return;
                }
                break;
        }
        if (mCurrentFragment != null) {
            // The child is a new instance every time, and each child calls onRefrush(true) in
            // onCreateView, so switching back to a page loads its images again.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.imagelib_offical_content, mCurrentFragment);
            transaction.commit();
        }
    }


}
