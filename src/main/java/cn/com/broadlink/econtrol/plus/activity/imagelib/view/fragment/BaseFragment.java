/*
 * Holds a default page index, which is -1 until set, and a volatile public reference to the
 * current ContentFragment.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    private int defaultPage = -1;
    public volatile ContentFragment mCurrentFragment;

    public int getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(int defaultPage) {
        this.defaultPage = defaultPage;
    }
}
