package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.UUID;

/**
 * A virtual device: one that stands for a product without hardware of its own (so that a module
 * can be made for it), known to the SDK like a real device.
 */
public class BLVirtualDevPresenter {

    private Context mContext;

    public BLVirtualDevPresenter(Context context) {
        mContext = context;
    }

    /**
     * Makes a virtual device of the product pid with the name, adds it to the SDK's devices and
     * returns it (null without a pid). roomId is the room the caller puts its module in.
     */
    public BLDNADevice create(String name, String roomId, String pid, String extend) {
        if (pid == null || pid.length() < 28) {
            return null;
        }
        String did = UUID.randomUUID().toString().replace("-", "");
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            mac.append(mac.length() == 0 ? "" : ":").append(did.substring(20 + i, 22 + i));
        }
        BLDNADevice device = new BLDNADevice();
        device.setDid(did);
        device.setPid(pid);
        device.setMac(mac.toString());
        device.setName(name);
        device.setType((int) BLCommonUtils.hexto10(pid.substring(24, 28)));
        device.setExtend(extend);
        BLLet.Controller.addDevice(device);
        return device;
    }
}
