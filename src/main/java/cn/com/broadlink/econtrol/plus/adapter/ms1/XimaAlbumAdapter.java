/*
 * Shows album entries as rows with a circular cover image, a title and tags. ArrayAdapter holds
 * the entries and supplies getCount and getItem. getView builds the row from its own layout and
 * passes cover loading to the shared image loader, which calls back once the image is ready.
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
import cn.com.broadlink.econtrol.plus.http.data.MS1XiMaAlbumsResult;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class XimaAlbumAdapter extends ArrayAdapter<MS1XiMaAlbumsResult.XiMaAlbumInfo> {

    private LayoutInflater mInflater;
    private BLImageLoaderUtils mBitmapUtils;

    public XimaAlbumAdapter(Context context, List<MS1XiMaAlbumsResult.XiMaAlbumInfo> objects) {
        // Both ids are 0 because getView is overridden here, so the base class never inflates list
        // rows from them.
        super(context, 0, 0, objects);
        mBitmapUtils = BLImageLoaderUtils.getInstence(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled through a ViewHolder kept in the view tag, so the three child lookups
        // run only when a row is first inflated.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ms1_xima_album_item_layout, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.album_icon);
            holder.name = (TextView) convertView.findViewById(R.id.album_name);
            holder.tags = (TextView) convertView.findViewById(R.id.album_tags);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Loading is asynchronous. The small cover URL goes to the loader, and when the bitmap
        // arrives the listener crops it to a circle and sets it on the view the loader hands back.
        mBitmapUtils.displayImage(getItem(position).getCover_url_small(), holder.icon, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
            }
        });
        holder.name.setText(getItem(position).getTitle());
        holder.tags.setText(getItem(position).getTags());
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView  name;
        TextView  tags;
    }
}
