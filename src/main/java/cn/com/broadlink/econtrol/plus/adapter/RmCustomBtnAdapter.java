/*
 * Backs a drag-sortable grid of custom remote buttons. Outside edit mode the grid has one extra
 * cell after the last button, drawn as an add icon; in edit mode that cell is gone and each button
 * shows a delete icon. A delete tap opens a confirm dialog and passes the chosen button to
 * mOnItemDeleteLister. Cell positions are kept in view tags so image-load callbacks and click
 * handlers can tell the add cell from a button.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.DragGridViewBaseAdapter;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RmCustomBtnAdapter extends BaseAdapter implements DragGridViewBaseAdapter{

    /**
     * Replaced by the list given to the constructor; reorderItems and removeItem change that list
     * in place.
     */
    private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();
    private BLImageLoaderUtils   mImageLoaderUtils;
    private boolean              mInEditBtn = false;
    private Context              mContext;
    private LayoutInflater       mInflater;
    private OnItemDeleteLister   mOnItemDeleteLister;

    /**
     * Position drawn INVISIBLE while it is being dragged; -1 hides no cell.
     */
    private int                  mHidePosition = -1;

    public RmCustomBtnAdapter(Context context,List<BLRmButtonInfo> btnList){
        this.mContext = context;
        this.mBtnList = btnList;
        this.mInflater = LayoutInflater.from(context);
        this.mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
    }

    @Override
    public int getCount() {
        // E.g. 5 buttons give 6 cells outside edit mode, the sixth being the add cell, and 5 cells
        // in edit mode.
        return mInEditBtn ? mBtnList.size() : mBtnList.size()+1;
    }

    public void enableEdit(boolean enableEdit){
        // Redraws so the add cell and the delete icons follow the new mode.
        this.mInEditBtn = enableEdit;
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Returns null, and getItemId returns 0; getView reads mBtnList directly by position
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder{
        ImageView channelIconView;
        TextView channelNameView;
        ImageView deleteBtn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.rm_custom_item_layout, null);
            viewHolder.channelIconView = ((ImageView) view.findViewById(R.id.channel_icon_view));

            viewHolder.deleteBtn = (ImageView)view.findViewById(R.id.btn_delete);
            viewHolder.channelNameView = (TextView)view.findViewById(R.id.channel_name_view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Both branches are set because a recycled view may still be INVISIBLE from an earlier
        // hidden position.
        if (mHidePosition == position) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        // 非编辑状态下最后一项为添加按钮
        if (!mInEditBtn && position == mBtnList.size()) {
            // The add cell hides its delete icon and label; INVISIBLE keeps their space in the
            // layout.
            viewHolder.deleteBtn.setVisibility(View.INVISIBLE);
            viewHolder.channelNameView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.channelNameView.setText(mBtnList.get(position).getName());
            viewHolder.channelNameView.setVisibility(View.VISIBLE);

            // Delete icons show only in edit mode.
            viewHolder.deleteBtn.setVisibility(mInEditBtn ? View.VISIBLE: View.INVISIBLE);
        }

        // Positions are written into the tags on every bind, so a recycled view never keeps an old
        // position.
        viewHolder.deleteBtn.setTag(position);
        viewHolder.channelIconView.setTag(position);

        // The add cell loads a null URI; both callbacks then spot it by tag equal to the list size
        // and set the add drawable, while a button whose image loads as null gets the default
        // channel icon.
        mImageLoaderUtils.displayImage(position != mBtnList.size() ? mBtnList.get(position).getBackgroud() : null, viewHolder.channelIconView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The tag is read from the callback's view, so a view rebound before loading
                // finishes is judged by its new position.
                if ((Integer)view.getTag()==mBtnList.size()) {
                    ((ImageView)view).setImageResource(R.drawable.rm_add_black);
                }else{
                    if (loadedImage==null) {
                        ((ImageView)view).setImageResource(R.drawable.stb_default_channel_icon);
                    }
                }
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                if ((Integer)view.getTag()==mBtnList.size()) {
                    ((ImageView)view).setImageResource(R.drawable.rm_add_black);
                }
            }
        });
        viewHolder.deleteBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The position is read from the tag at click time rather than captured at bind
                // time.
                final int index = (Integer) v.getTag();
                deleteBtnHint(index);
            }
        });

        return view;
    }

    /**
     * Shows a confirm dialog; on confirm the button at that position goes to the listener and the
     * grid redraws, and this method does not remove the button from mBtnList itself.
     */
    private void deleteBtnHint(final int position){
        BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.str_settings_place_confirm_delete_member,
                R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                if (mOnItemDeleteLister != null) {
                    mOnItemDeleteLister.item(mBtnList.get(position));
                }
                notifyDataSetChanged();
            }
        });
    }



    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Moves the dragged button by adjacent swaps; e.g. [A,B,C] from 2 to 0: swap(2,1) gives
        // [A,C,B], then swap(1,0) gives [C,A,B]. A position of -1 moves nothing, and no redraw is
        // sent here.
        if (oldPosition != -1) {
            BLRmButtonInfo temp = mBtnList.get(oldPosition);
            if (oldPosition < newPosition) {
                for (int i = oldPosition; i < newPosition; i++) {
                    Collections.swap(mBtnList, i, i + 1);
                }
            } else if (oldPosition > newPosition) {
                for (int i = oldPosition; i > newPosition; i--) {
                    Collections.swap(mBtnList, i, i - 1);
                }
            }
            mBtnList.set(newPosition, temp);
        }
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int removePosition) {
        mBtnList.remove(removePosition);
        notifyDataSetChanged();
    }

    @Override
    public int getItemHeight() {
        return 0;
    }

    /**
     * May be null; confirming a delete then only redraws.
     */
    public void setOnItemDeleteLister(OnItemDeleteLister deleteLister){
        this.mOnItemDeleteLister=deleteLister;
    }

    public interface OnItemDeleteLister{
        void item(BLRmButtonInfo buttonInfo);
    }

}
