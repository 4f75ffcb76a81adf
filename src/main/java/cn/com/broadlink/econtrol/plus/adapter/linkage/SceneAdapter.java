/*
 * Shows selectable scene rows, each with an icon, a name and a check mark. The selection lives
 * outside the adapter: the owner passes the selected module ids to notifyDataSetChanged(List), and
 * a row shows its mark when its module id is in that list. Icons load asynchronously through the
 * image loader, and a load that completes without a bitmap falls back to a default scene picture.
 */
package cn.com.broadlink.econtrol.plus.adapter.linkage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the family's scenes a linkage can run, marking those whose module id is among the
 * selected ids.
 */
public class SceneAdapter extends ArrayAdapter<BLModuleInfo> {

    private LayoutInflater mInflater;

    private BLImageLoaderUtils mBlImageLoaderUtils;

    /**
     * Starts empty so rows render unmarked before any selection is passed in.
     */
    private List<String> mSelectIds = new ArrayList<String>();

    public SceneAdapter(Context context, List<BLModuleInfo> objects) {
        super(context, 0, 0, objects);
        mInflater = LayoutInflater.from(context);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
    }

    /**
     * Redraws the list with these module ids marked as selected.
     */
    public void notifyDataSetChanged(List<String> selectIds) {
        // A null argument clears the selection; keeping a non-null list here lets getView call
        // contains without a null check.
        mSelectIds = selectIds != null ? selectIds : new ArrayList<String>();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.linkage_scene_select_item_layout, null);
            holder.sceneIcon = (ImageView) convertView.findViewById(R.id.scene_icon);
            holder.sceneName = (TextView) convertView.findViewById(R.id.scene_name);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.icon_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BLModuleInfo scene = getItem(position);
        holder.sceneName.setText(scene.getName());
        // INVISIBLE rather than GONE keeps the mark's space, so names stay aligned whether or not
        // a row is selected.
        holder.selectIcon.setVisibility(mSelectIds.contains(scene.getModuleId()) ? View.VISIBLE : View.INVISIBLE);
        mBlImageLoaderUtils.displayImage(scene.getIconPath(), holder.sceneIcon, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // A finished load with no bitmap gets the default scene icon instead.
                if (loadedImage == null) {
                    ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView sceneIcon;
        TextView sceneName;
        ImageView selectIcon;
    }
}
