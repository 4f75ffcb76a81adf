/*
 * Fills the shared round-cover grid with artists, taking the picture from the artist logo and the
 * caption from the artist name.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.http.data.MS1ArtistInfo;

import java.util.List;

/**
 * Grid of Xiami artists: the photo and the artist's name.
 */
public class XiaMiArtistAdapter extends XiaMiCoverAdapter<MS1ArtistInfo> {

    public XiaMiArtistAdapter(Context context, List<MS1ArtistInfo> objects) {
        super(context, objects);
    }

    @Override
    protected String getLogo(MS1ArtistInfo item) {
        // The URL handed to the image loader for this cell.
        return item.getArtist_logo();
    }

    @Override
    protected String getName(MS1ArtistInfo item) {
        return item.getArtist_name();
    }
}
