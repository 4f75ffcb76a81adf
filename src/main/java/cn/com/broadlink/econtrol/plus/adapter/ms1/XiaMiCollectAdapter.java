/*
 * Fills the shared round-cover grid with song collections, taking the picture from the collection
 * logo and the caption from its name.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiCollectInfo;

import java.util.List;

/**
 * Grid of Xiami song collections: the cover and the collection's name.
 */
public class XiaMiCollectAdapter extends XiaMiCoverAdapter<MS1XiaMiCollectInfo> {

    public XiaMiCollectAdapter(Context context, List<MS1XiaMiCollectInfo> objects) {
        super(context, objects);
    }

    @Override
    protected String getLogo(MS1XiaMiCollectInfo item) {
        // Loaded by the base adapter and cut to a circle once it arrives.
        return item.getLogo();
    }

    @Override
    protected String getName(MS1XiaMiCollectInfo item) {
        return item.getCollect_name();
    }
}
