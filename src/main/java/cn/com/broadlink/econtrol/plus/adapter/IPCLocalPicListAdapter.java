/*
 * Shows each file in a list as a thumbnail row, loading the picture from the file's absolute path
 * with the shared image loader.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;

import java.io.File;
import java.util.List;

/**
 * The pictures a camera screen saved, one square thumbnail a file.
 */
public class IPCLocalPicListAdapter extends ArrayAdapter<File> {

    private BLImageLoaderUtils mImageLoader;

    public IPCLocalPicListAdapter(Context context, List<File> files) {
        // Resource 0 is never used, since getView inflates its own row layout.
        super(context, 0, files);
        mImageLoader = BLImageLoaderUtils.getInstence(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, and the image is loaded again for each position, so a recycled row
        // shows its new file.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ipc_local_pic_list_item, parent, false);
        }
        ImageView picView = (ImageView) convertView.findViewById(R.id.local_pic_image);
        mImageLoader.displayLocalImage(getItem(position).getAbsolutePath(), picView, null);
        return convertView;
    }
}
