/*
 * Backs a drag-sortable grid of modules, where each cell shows a name, an icon and, in drag mode,
 * a delete button for all module types but 14 and 4. While resumed, a Timer polls the status of
 * each module that asks for it every 3 s and stores the results in mModuleStatusMap, which getView
 * reads to pick each icon. Icons of devices the SDK reports in state 3 are shown greyed, and the
 * grey copy is saved as a PNG file for later binds. The drag grid drives reorderItems, setHideItem
 * and removeItem, and onPause cancels the timer that onResume starts.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleStatusUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.view.DragGridViewBaseAdapter;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ModuleAdapter extends ArrayAdapter<BLModuleInfo> implements DragGridViewBaseAdapter {

    /**
     * Receives the adapter position of a tapped delete button; when null, taps do nothing.
     */
    private OnDeleteListener            mOnDeleteListener;

    private Context                     mContext;

    private LayoutInflater              mInflater;

    /**
     * Drag mode flag: while true, delete buttons are shown and both the timer task and the status
     * callbacks skip their redraws.
     */
    private boolean                     mDrage;

    /**
     * Same list reference handed to ArrayAdapter, so reorderItems and removeItem change what
     * getItem and getCount return.
     */
    private List<BLModuleInfo>          mModuleList;

    private BLImageLoaderUtils          mBlImageLoaderUtils;

    /**
     * Position drawn INVISIBLE while it is being dragged; -1 hides no cell.
     */
    private int                         mHidePosition       = -1;

    /**
     * Latest polled status per module id, written by refreshModuleState callbacks; entries are
     * only put or replaced in this class, so a module's last status stays after it leaves the
     * list.
     */
    private HashMap<String, BLModuleStatusInfo> mModuleStatusMap    = new HashMap<String, BLModuleStatusInfo>();

    private BLModuleStatusUtils         mBlModuleStatusUtils;

    private DatabaseHelper              mHelper;

    /**
     * Null when no polling runs; onResume creates it and onPause cancels and clears it.
     */
    private Timer                       mRefreshModuleTimer;

    /**
     * Bound to the thread that built the adapter; used to run notifyDataSetChanged from the timer
     * thread.
     */
    private Handler                     mHandler;

    /**
     * Milliseconds counted since the last full redraw, stepped by 3000 on each tick.
     */
    private int                         mRefreshTime        = 0;

    public ModuleAdapter(Context context, DatabaseHelper helper, OnDeleteListener onDeleteListener,
            List<BLModuleInfo> moduleInfos) {
        super(context, 0, 0, moduleInfos);
        this.mContext = context;
        this.mHelper = helper;
        this.mBlModuleStatusUtils = BLModuleStatusUtils.getInstance();
        this.mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        this.mOnDeleteListener = onDeleteListener;
        this.mModuleList = moduleInfos;
        this.mInflater = LayoutInflater.from(context);
        this.mHandler = new Handler();
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // A position of -1 means no item is being dragged, so nothing moves.
        if (oldPosition != -1) {
            BLModuleInfo temp = mModuleList.get(oldPosition);
            // Moves the dragged item by adjacent swaps, shifting the items between by one step;
            // e.g. [A,B,C,D] from 1 to 3: swap(1,2) gives [A,C,B,D], then swap(2,3) gives
            // [A,C,D,B].
            if (oldPosition < newPosition) {
                for (int i = oldPosition; i < newPosition; i++) {
                    Collections.swap(mModuleList, i, i + 1);
                }
            } else if (oldPosition > newPosition) {
                for (int i = oldPosition; i > newPosition; i--) {
                    Collections.swap(mModuleList, i, i - 1);
                }
            }
            // After the swaps the saved item already sits at its target, so this set changes
            // nothing; no notify is sent here, so the grid redraws on a later call such as
            // setHideItem.
            mModuleList.set(newPosition, temp);
        }
    }

    public boolean isDrage() {
        return mDrage;
    }

    public void setDrag(boolean drage) {
        this.mDrage = drage;
        // Redraws so every cell shows or hides its delete button for the new mode.
        super.notifyDataSetChanged();
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }
    @Override
    public void removeItem(int removePosition) {
        mModuleList.remove(removePosition);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView deleteButton;
        ImageView moduleIcon;
        TextView  moduleName;
    }

    @Override
    public int getItemHeight() {
        // Converts 100 dp to pixels for the current screen density.
        return BLCommonUtils.dip2px(getContext(), 100);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // Inflates a new cell only when no recycled view is given; otherwise reuses the ViewHolder
        // kept in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.module_item_layout, null);
            viewHolder.deleteButton = (ImageView) view.findViewById(R.id.btn_delete);
            viewHolder.moduleIcon = (ImageView) view.findViewById(R.id.module_icon);
            viewHolder.moduleName = (TextView) view.findViewById(R.id.module_name);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Visibility is set in both branches because a recycled view may still be INVISIBLE from
        // an earlier hidden position.
        if (mHidePosition == position) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        viewHolder.moduleName.setText(getItem(position).getName());

        // A module with a polled status goes through showMoudStatus; one not polled yet shows its
        // stored icon path.
        if (mModuleStatusMap.get(getItem(position).getModuleId())!=null) {
            showMoudStatus(getItem(position), viewHolder.moduleIcon);
        }else{
            showModuleIcoc(getItem(position), getItem(position).getIconPath(), viewHolder.moduleIcon);
        }

        if (mDrage) {
            // Types 14 and 4 never get a delete button, even in drag mode.
            if (getItem(position).getType() == 14 
                    || getItem(position).getType() == 4) {
                viewHolder.deleteButton.setVisibility(View.GONE);
            } else {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            // The listener is set anew on each bind, so a recycled view reports its current
            // position.
            viewHolder.deleteButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (mOnDeleteListener != null) {
                        mOnDeleteListener.delete(position);
                    }
                }
            });
        }else{
            viewHolder.deleteButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Returns the last polled status for this module id, or null if none has arrived yet.
     */
    public BLModuleStatusInfo queryModuleState(String moduleId){
        return mModuleStatusMap.get(moduleId);
    }

    private void showMoudStatus(BLModuleInfo blModuleInfo,ImageView iconImageView) {
        // Only type 1 takes its icon from the polled status; other types show the module's own
        // icon.
        if (blModuleInfo.getType() == 1){
            showModuleIcoc(blModuleInfo, mModuleStatusMap.get(blModuleInfo.getModuleId()).getIconPath(),iconImageView);
        }else{
            showModuleIcoc(blModuleInfo, blModuleInfo.getIconPath(), iconImageView);
        }
    }

    /**
     * Chooses between the default icon, a greyed icon and the plain icon from the path and the
     * device's SDK state, and stores the Bitmap it shows in the view's tag.
     */
    private void showModuleIcoc(BLModuleInfo blModuleInfo, String icon,final ImageView iconImageView) {
        // An empty icon path shows the default icon.
        if (TextUtils.isEmpty(icon)){
            iconImageView.setImageResource(R.drawable.default_module_icon);
            iconImageView.setTag(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_module_icon));
            return;
        }
        // 离线设备显示灰色图标
        if (!TextUtils.isEmpty(blModuleInfo.getDid()) && BLLet.Controller.queryDeviceState(blModuleInfo.getDid()) == 3) {
            // The grey copy is looked up under OFF_LINE_ICON by a file name derived from the icon
            // URL.
            final String fileName = BLFileUtils.getFileNameByUrl(icon);
            String path = BLStorageUtils.OFF_LINE_ICON+File.separator+fileName;
            // With no saved grey file, the icon is loaded from its URL, turned grey, saved as a
            // PNG at quality 100 and shown; the next bind then finds the file and takes the local
            // branch.
            if (!new File(path).exists()) {
                mBlImageLoaderUtils.displayImage(icon, iconImageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // A null download falls back to the default icon and saves nothing, so the
                        // next bind tries the URL again.
                        if (loadedImage != null) {
                            Bitmap grayBitmap = BLBitmapUtils.bitmap2Gray(loadedImage);
                            BLFileUtils.saveBitmapToFile(grayBitmap, Bitmap.CompressFormat.PNG, 100, BLStorageUtils.OFF_LINE_ICON, fileName);
                            ((ImageView)view).setImageBitmap(grayBitmap);
                            view.setTag(grayBitmap);
                        }else{
                            ((ImageView)view).setImageResource(R.drawable.default_module_icon);
                            view.setTag(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_module_icon));
                        }
                    }
                });
            }else{
                // A saved grey file is loaded from disk; a null result falls back to the default
                // icon.
                mBlImageLoaderUtils.displayLocalImage(path, iconImageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (loadedImage == null) {
                            ((ImageView)view).setImageResource(R.drawable.default_module_icon);
                            view.setTag(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_module_icon));
                        }else{
                            view.setTag(loadedImage);
                        }
                    }
                });
            }

        }else{
            // Modules with no device id, or whose device is in any state but 3, load the icon as
            // it is.
            mBlImageLoaderUtils.displayImage(icon, iconImageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage == null) {
                        ((ImageView)view).setImageResource(R.drawable.default_module_icon);
                        view.setTag(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_module_icon));
                    }else{
                        view.setTag(loadedImage);
                    }
                }
            });
        }
    }

    public interface OnDeleteListener {
        void delete(int position);
    }
    /**
     * True when any module asks for its state, so onResume starts polling only then; an empty list
     * gives false.
     */
    private boolean isMeedRefresh(){
        for (BLModuleInfo moduleInfo : mModuleList) {
            if(moduleInfo.isNeedShowState()){
                return true;
            }
        }
        return false;
    }

    public void onPause() {
        // A cancelled Timer cannot be scheduled again, so it is dropped and the next onResume
        // builds a new one.
        if (mRefreshModuleTimer != null) {
            mRefreshModuleTimer.cancel();
            mRefreshModuleTimer = null;
        }
    }

    public void onResume() {
        if (isMeedRefresh()) {
            // The null check keeps a repeated onResume from starting a second timer.
            if (mRefreshModuleTimer == null) {
                if (mRefreshModuleTimer == null) {
                    mRefreshModuleTimer = new Timer();
                    // The first tick runs at once, then one runs every 3000 ms on the Timer's own
                    // thread.
                    mRefreshModuleTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!mDrage) {//推拽过程中暂停刷新
                                refreshModuleState();
                                // Trace: 3000, 6000, 9000, then 12000 passes 9000 and resets to 0,
                                // so every fourth tick sends the full redraw.
                                mRefreshTime+=3000;
                                if(mRefreshTime>9000){//每隔12s刷新一次图标
                                    mRefreshTime=0;
                                    // Posted through mHandler so the redraw runs on the thread
                                    // that built the adapter, not on the timer thread.
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }, 0, 3000);
                }
            }
        }
    }

    /**
     * Starts one status query per module that needs state; each success callback stores its result
     * by module id and redraws unless a drag is in progress.
     */
    private void refreshModuleState(){
        int size = mModuleList.size();
        for (int i=0;i<size;i++) {
            final BLModuleInfo moduleInfo = mModuleList.get(i);
            if(moduleInfo.isNeedShowState()){
                mBlModuleStatusUtils.queryStatus(mHelper, moduleInfo, new BLModuleStatusUtils.OnQueryListener() {
                    @Override
                    public void success(BLModuleInfo module, int requestId, BLModuleStatusInfo moduleStatus) {
                        mModuleStatusMap.put(module.getModuleId(), moduleStatus);
                        if (!mDrage) {//推拽过程中暂停刷新
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

}
