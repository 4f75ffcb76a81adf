package cn.com.broadlink.econtrol.plus.activity.devinfo;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.AppWalker;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * What the device-info, firmware, H5, virtual device and image library tests share: a fresh cloud
 * and SDK, a signed-in user with a family "Home", devices of the SDK's stand-in given to the app
 * (its device list) with a module each, and screens opened on a walker that acts as the system.
 */
final class DevInfoTestSupport {

    static final String SP_PID = "00000000000000000000000011270000";

    static final String SP_PROFILE = "{\"srvs\":[\"1.1.1\"],\"issubdev\":0,\"wificonfigtype\":1,"
            + "\"suids\":[{\"suid\":\"00\",\"intfs\":{\"pwr\":[{\"idx\":1,\"ifttt\":1,\"act\":3,\"in\":[1,0,1]}]}}]}";

    private DevInfoTestSupport() {
    }

    /**
     * A device of the SDK's stand-in brought up and given to the app (as adding it does), with a
     * module of its own in the family's database.
     */
    static BLDeviceInfo device(String pid, String name) throws Exception {
        if (SP_PID.equals(pid)) {
            write(BLLet.Controller.queryScriptPath(SP_PID), "-- script of product " + SP_PID + "\n-- profile: " + SP_PROFILE + "\n");
        }
        BLDNADevice dna = BLLet.Controller.addSimulatedDevice(pid, name);
        app().mBLDeviceManager.insterDevice(dna, null, HomePageActivity.mBlFamilyInfo.getFamilyId());
        BLDeviceInfo device = app().mBLDeviceManager.queryDeivceFromCache(dna.getDid());
        assertNotNull("device not in the app's list", device);
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId("m" + dna.getDid());
        module.setFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId());
        module.setDid(dna.getDid());
        module.setName(name);
        module.setType(1);
        module.setIconPath("icon_" + name + ".png");
        new BLModuleInfoDao(helper()).createOrUpdate(module);
        com.alibaba.fastjson.JSONObject cloudModule = new com.alibaba.fastjson.JSONObject();
        cloudModule.put("moduleid", module.getModuleId());
        cloudModule.put("name", name);
        cloudModule.put("icon", module.getIconPath());
        cloudFamily().getJSONArray("moduleinfo").add(cloudModule);
        return device;
    }

    /** The current family as the cloud keeps it. */
    static com.alibaba.fastjson.JSONObject cloudFamily() {
        return CloudState.<com.alibaba.fastjson.JSONObject>table("families").get(HomePageActivity.mBlFamilyInfo.getFamilyId());
    }

    /** A module of the current family as the cloud keeps it. */
    static com.alibaba.fastjson.JSONObject cloudModule(String moduleId) {
        for (Object o : cloudFamily().getJSONArray("moduleinfo")) {
            if (moduleId.equals(((com.alibaba.fastjson.JSONObject) o).getString("moduleid"))) {
                return (com.alibaba.fastjson.JSONObject) o;
            }
        }
        return null;
    }

    static BLModuleInfo module(BLDeviceInfo device) throws Exception {
        return new BLModuleInfoDao(helper()).queryForId("m" + device.getDid());
    }

    static String uiFolder(String pid) {
        return BLStorageUtils.getH5Folder(pid);
    }

    static AppWalker open(Class<? extends Activity> screen, Intent intent) {
        intent.setClass(app(), screen);
        return new AppWalker().asSystem().open(screen, intent).settle(500);
    }

    /** Settles until the text of a view is the one expected (or about ms milliseconds pass). */
    static String waitText(AppWalker walker, String name, String expected, long ms) {
        long end = System.currentTimeMillis() + ms;
        String text = null;
        while (System.currentTimeMillis() < end) {
            walker.settle(100);
            View view = walker.find(name);
            text = view == null ? null : ((TextView) view).getText().toString();
            if (expected.equals(text)) {
                break;
            }
        }
        return text;
    }

    /**
     * Calls the bridge from the shown page as the page's script does on a tap (ARGS a JS array);
     * what its callback wrote in the page's "out": the answer, or "error " and the failure's.
     */
    static String exec(AppWalker walker, String service, String action, String args) {
        walker.js("function show(r) { return typeof r == 'string' ? r : JSON.stringify(r) }"
                + " cordova.exec(function (r) { document.getElementById('out').innerHTML = show(r) },"
                + " function (e) { document.getElementById('out').innerHTML = 'error ' + show(e) }, '"
                + service + "', '" + action + "', " + args + ")");
        return out(walker);
    }

    /** What the shown page's scripts wrote last: its last line. */
    static String out(AppWalker walker) {
        String page = walker.page();
        return page.substring(page.lastIndexOf("\n") + 1).trim();
    }

    static String string(int id) {
        return app().getString(id);
    }
}
