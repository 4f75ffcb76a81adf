/*
 * Binds song rows that show the artist's picture, the song name and the artist name. Each row's
 * three views are cached in a tag holder. The picture is fetched asynchronously by the image
 * loader and drawn as a circular crop once it loads, while both texts are set at once.
 */
package cn.com.broadlink.econtrol.plus.adapter.ms1;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.http.data.MS1SongInfo;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * List of Xiami songs: the artist's photo, the song's name and the artist.
 */
public class XiaMiSongAdapter extends ArrayAdapter<MS1SongInfo> {

    private LayoutInflater     mInflater;
    private BLImageLoaderUtils mBitmapUtils;

    public XiaMiSongAdapter(Context context, List<MS1SongInfo> objects) {
        super(context, 0, 0, objects);
        mBitmapUtils = BLImageLoaderUtils.getInstence(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ms1_xiami_song_item_layout, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.artist = (TextView) convertView.findViewById(R.id.artist);
            // Tagging the holder lets recycled rows skip the three findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The picture comes from the artist logo, so songs by one artist show the same picture.
        mBitmapUtils.displayImage(getItem(position).getArtist_logo(), holder.icon, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A missing view or a failed load leaves the loader's own result in place.
                if (view != null && loadedImage != null) {
                    ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            }
        });
        holder.name.setText(getItem(position).getSong_name());
        holder.artist.setText(getItem(position).getArtist_name());
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView  name;
        TextView  artist;
    }
}
