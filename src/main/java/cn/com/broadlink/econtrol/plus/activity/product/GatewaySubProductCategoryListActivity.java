package cn.com.broadlink.econtrol.plus.activity.product;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding a device under a gateway (INTENT_DEVICE): only the categories and products that speak
 * one of the protocols the gateway's profile takes, and the set-up runs under that gateway.
 */
public class GatewaySubProductCategoryListActivity extends ProductCategoryListActivity {

    private BLDeviceInfo gateway() {
        return (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
    }

    @Override
    protected List<String> protocols() {
        BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(gateway().getPid());
        return profile == null ? new ArrayList<String>() : profile.getProtocol();
    }

    @Override
    protected String defaultTitle() {
        return getString(R.string.add_parts);
    }

    @Override
    protected List<BLDeviceInfo> gatewayDevices() {
        List<BLDeviceInfo> list = new ArrayList<BLDeviceInfo>();
        list.add(gateway());
        return list;
    }
}
