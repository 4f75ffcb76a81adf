/*
 * Inflates recommend_layout as this fragment's content view through setContentView, leaving
 * attachment to the container to the caller.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.R;

public class RecommendFragment extends BaseFragment {

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recommend_layout, container, false);
    }
}
