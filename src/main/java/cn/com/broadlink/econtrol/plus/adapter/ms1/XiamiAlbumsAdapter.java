/*
 * Fills the shared round-cover grid with albums, taking the picture from the album logo and the
 * caption from the album name.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.http.data.MS1XiamiAlbumsInfo;

import java.util.List;

/**
 * Grid of Xiami albums: the cover and the album's name.
 */
public class XiamiAlbumsAdapter extends XiaMiCoverAdapter<MS1XiamiAlbumsInfo> {

    public XiamiAlbumsAdapter(Context context, List<MS1XiamiAlbumsInfo> objects) {
        super(context, objects);
    }

    @Override
    protected String getLogo(MS1XiamiAlbumsInfo item) {
        // The album cover URL, loaded and rounded by the base adapter.
        return item.getAlbum_logo();
    }

    @Override
    protected String getName(MS1XiamiAlbumsInfo item) {
        return item.getAlbum_name();
    }
}
