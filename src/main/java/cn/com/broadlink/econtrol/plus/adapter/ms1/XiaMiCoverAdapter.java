/*
 * Base grid adapter for music items that each show a picture and a caption. Subclasses only say
 * where an item's picture URL and name are. This class inflates the cell layout and keeps its two
 * views in a tag holder. It then starts an asynchronous image load and, when the bitmap arrives,
 * replaces it with a circular crop.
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

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Grid of Xiami items (artists, collections, albums): a round picture and a name each.
 */
public abstract class XiaMiCoverAdapter<T> extends ArrayAdapter<T> {

    private LayoutInflater     mInflater;
    private BLImageLoaderUtils mBitmapUtils;

    public XiaMiCoverAdapter(Context context, List<T> objects) {
        super(context, 0, 0, objects);
        mBitmapUtils = BLImageLoaderUtils.getInstence(context);
        mInflater = LayoutInflater.from(context);
    }

    /** The picture's URL of this item. */
    protected abstract String getLogo(T item);

    /** The name shown under the picture. */
    protected abstract String getName(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ms1_xiami_collect_item_layout, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The load completes later; the listener then works on the view it is handed, not on this
        // holder.
        mBitmapUtils.displayImage(getLogo(getItem(position)), holder.icon, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only a real bitmap is rounded; when it is null the view is left as the loader
                // set it.
                if (view != null && loadedImage != null) {
                    ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            }
        });
        // The caption is set right away, without waiting for the picture.
        holder.name.setText(getName(getItem(position)));
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView  name;
    }
}
