/*
 * Generic RecyclerView holder that inflates a layout by resource id and sets text, images and
 * visibility on its child views by id.
 */
package cn.com.broadlink.econtrol.plus.view.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class BLBaseViewHolder extends RecyclerView.ViewHolder {
    public BLBaseViewHolder(ViewGroup parent, int viewId) {
        // attachToRoot is false because RecyclerView attaches items itself; passing parent still
        // applies the layout root's params.
        super(LayoutInflater.from(parent.getContext()).inflate(viewId,
                parent, false));
    }

    public void setTextView(int viewId, String text) {
        ((TextView) (itemView.findViewById(viewId))).setText(text);
    }

    public void setTextView(int viewId, int resId) {
        ((TextView) (itemView.findViewById(viewId))).setText(resId);
    }

    public void setImgView(int viewId, int resId) {
        ((ImageView) (itemView.findViewById(viewId))).setImageResource(resId);
    }

    public void setViewVisiable(int viewId, int type) {
        ((itemView.findViewById(viewId))).setVisibility(type);
    }

}
