/*
 * Provides the energy page of the control centre by inflating a fixed layout, with no data loading
 * or state of its own.
 */
package cn.com.broadlink.econtrol.plus.activity.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;

public class CtrlEneryFragment extends BaseFragment {

    @Override
    public View setContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.ctrl_energy_layout, container, false);
    }

}
