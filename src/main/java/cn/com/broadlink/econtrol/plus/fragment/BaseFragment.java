package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the app's fragments: the application, the database helper, and setContentView as the
 * place where a fragment builds its view.
 */
public class BaseFragment extends Fragment {

    public EControlApplication mApplication;

    private DatabaseHelper     mDatabaseHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mApplication = (EControlApplication) context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, container, savedInstanceState);
    }

    /**
     * Builds and returns the fragment's view; a fragment that builds none returns null.
     */
    public View setContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Whether the fragment's content can still scroll in the direction (negative: up); none by
     * default.
     */
    public boolean canScrollVertically(int direction) {
        return false;
    }

    /**
     * Lets the fragment take the back key first; true when it did. It takes none by default.
     */
    public boolean onBackPressed() {
        return false;
    }

    public DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }
}
