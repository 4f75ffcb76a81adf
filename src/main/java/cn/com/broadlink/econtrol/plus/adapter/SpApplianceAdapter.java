/*
 * Supplies items to a wheel picker of appliances, each an icon with a name, and draws the selected
 * index larger. setOnSelection records the index and raises a data-changed event. getItem then
 * builds each item view, giving the selected index a 68dp icon with 16sp text and every other
 * index a 40dp icon with 13sp text. Icons load asynchronously, and each completed load invalidates
 * the wheel so the new bitmap is drawn.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceInfo;
import cn.com.broadlink.econtrol.plus.view.wheel.AbstractWheelTextAdapter;
import cn.com.broadlink.econtrol.plus.view.wheel.WheelView;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SpApplianceAdapter extends AbstractWheelTextAdapter  {
    private List<ApplianceInfo> mApplianceList = new ArrayList<>();
    private WheelView mApplianceGallery;
    /**
     * Selected index compared in getItem. It starts at 0, so the first item is drawn large until
     * setOnSelection is called.
     */
    int postion;
    private int selectionWidth;
    private int selectionHeight;
    private int unSelectionWidth;
    private int unSelectionHeight;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    public SpApplianceAdapter(Context context, WheelView mApplianceGallery, List<ApplianceInfo> mApplianceList) {
        super(context, R.layout.appliance_item_layout, 0);
        this.mApplianceGallery = mApplianceGallery;
        this.mApplianceList = mApplianceList;
        setItemTextResource(R.id.name);
        // Icon sizes are converted from dp to pixels once here, because LayoutParams take pixel
        // values.
        selectionWidth = BLCommonUtils.dip2px(context, (float) 68);
        selectionHeight = BLCommonUtils.dip2px(context,  (float) 68);
        unSelectionWidth = BLCommonUtils.dip2px(context,  (float)40);
        unSelectionHeight = BLCommonUtils.dip2px(context, (float)40);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
    }


    /**
     * Storing the index alone would not resize anything. The data-changed event is what makes item
     * views be built again with the new sizes.
     */
    public void setOnSelection(int postion) {
        this.postion = postion;
        notifyDataChangedEvent();

    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView name = (TextView) view.findViewById(R.id.name);
        // The loader fills the icon later. The listener invalidates the wheel because the wheel
        // must redraw to show the bitmap.
        mBlImageLoaderUtils.displayImage(mApplianceList.get(index).getIcon(), icon, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                mApplianceGallery.invalidate();
                ((ImageView) view).setImageBitmap(loadedImage);
            }
        });
        // Only the item whose index equals postion gets the large icon and text, and all other
        // items get the small sizes.
        if (postion == index) {
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            icon.setLayoutParams(new LinearLayout.LayoutParams(selectionWidth, selectionHeight));
        } else {
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            icon.setLayoutParams(new LinearLayout.LayoutParams(unSelectionWidth, unSelectionHeight));
        }
        return view;
    }

    @Override
    public int getItemsCount() {
        return mApplianceList.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        // The appliance name is the text the base adapter places into the R.id.name view.
        return  mApplianceList.get(index).getName();
    }
}
