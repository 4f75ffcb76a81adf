/*
 * RecyclerView adapter that lists appliance actions by name and icon. onCreateViewHolder inflates
 * each row and keeps its two views in the holder. onBindViewHolder then fills them from the action
 * at that position and loads the action's low-light icon URL through the shared image loader. The
 * list is kept by reference, so the count and contents follow the caller's list.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceActionInfo;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class SpApplianceActionAdapter extends RecyclerView.Adapter<SpApplianceActionAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    private List<ApplianceActionInfo> actionList;

    public SpApplianceActionAdapter(Context context, List<ApplianceActionInfo> mActionList) {
        mInflater = LayoutInflater.from(context);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        this.actionList = mActionList;
    }


    @Override
    public int getItemCount() {

        // The list passed at construction must be non-null, because size() is called on it
        // directly.
        return actionList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.actionName.setText(actionList.get(position).getName());
        // The icon loads asynchronously. When loading completes, the listener runs the base
        // handler and then sets the bitmap onto the view it was given.
        mBlImageLoaderUtils.displayImage(actionList.get(position).getLowlighticon(), holder.actionIcon
                , new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ((ImageView) view).setImageBitmap(loadedImage);
                    }
                });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.appliance_action_item_layout, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        // The views are looked up once per created row and kept in the holder, so binding does not
        // search the view tree again.
        holder.actionIcon = (ImageView) itemView.findViewById(R.id.action_icon);
        holder.actionName = (TextView) itemView.findViewById(R.id.action_name);
        return holder;
    }

    /**
     * Inner holder for the two row views, whose fields are assigned in onCreateViewHolder rather
     * than in its constructor.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView actionName;
        public ImageView actionIcon;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }


}
