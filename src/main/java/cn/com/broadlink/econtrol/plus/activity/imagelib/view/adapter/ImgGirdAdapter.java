/*
 * Turns a list of image entries into grid cells whose behavior depends on a view status constant.
 * In the two user-defined non-edit statuses, the grid adds one trailing cell wired to the add
 * listener. In the two select statuses, clicking an image passes its url through the view tag to
 * the click listener. In edit status, each cell shows a delete icon whose tag is its position.
 * Images load through the shared image loader, which falls back to the add drawable when loading
 * fails or returns no bitmap.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpHeader;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.broadlink.lib.imageloader.download.HttpHeaderFactoryer;

import java.util.ArrayList;

public class ImgGirdAdapter extends BaseAdapter {
    /**
     * Status values for viewStatus; getCount, getItem and getView branch on them, and
     * STATUS_OFFICE_NONE is the default.
     */
    public static int STATUS_OFFICE_NONE = 0x00;
    public static int STATUS_OFFICE_SELECT = 0x01;
    public static int STATUS_USER_DEFINED_NONE = 0x02;
    public static int STATUS_USER_DEFINED_SELECTED = 0x03;
    public static int STATUS_USER_DEFINED_EDIT = 0x04;

    private BLImageLoaderUtils mBLImageLoaderUtils;

    private View.OnClickListener addListener;
    private View.OnClickListener delListener;
    private View.OnClickListener cliListener;
    private int imgAddID;
    private int imgBackID;
    private Context mContext;
    private HttpHeader httpHeader;
    private ImageView.ScaleType scaleType;
    private ArrayList<HttpResponse.DataBean> urlList = new ArrayList<HttpResponse.DataBean>();


    private int width, height;
    private int viewStatus;

    public ImgGirdAdapter(Context context, ArrayList<HttpResponse.DataBean> urlList, View.OnClickListener addListener, View.OnClickListener delListener, View.OnClickListener cliListener) {
        mContext = context;
        this.urlList = urlList;
        httpHeader = PicHttpMethod.getHeader(context, null);
        mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        // The user id and session headers are set through a static call on HttpHeaderFactoryer,
        // not on this instance.
        HttpHeaderFactoryer.setHeader("userid", AppContents.getUserInfo().getUserId());
        HttpHeaderFactoryer.setHeader("loginsession", AppContents.getUserInfo().getSession());
        this.addListener = addListener;
        this.delListener = delListener;
        this.cliListener = cliListener;
        // The default cell size of 100 only sets the delete icon's minimum size: 100 / 6 = 16
        // pixels each way.
        width = height = 100;
        imgAddID = R.drawable.imagelib_add_rect;
        imgBackID = R.drawable.common_none;
        scaleType = ImageView.ScaleType.CENTER_CROP;
        viewStatus = STATUS_OFFICE_NONE;
    }

    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Only positive resource ids replace the defaults, so passing 0 keeps the current add or
     * background drawable.
     */
    public void setImgID(int imgAddID, int imgBackID) {
        if (imgAddID > 0) {
            this.imgAddID = imgAddID;
        }
        if (imgBackID > 0) {
            this.imgBackID = imgBackID;
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Changing the status does not redraw the grid; the new count, click wiring and delete icon
     * appear only when the adapter is next asked for views.
     */
    public void setViewStatus(int status) {
        if (this.viewStatus != status) {
            this.viewStatus = status;
        }
    }

    public int getViewStatus() {
        return viewStatus;
    }

    @Override
    public int getCount() {
        // The extra cell is the add button; with four images in user-defined selected status the
        // grid has five cells, and the add cell is at position 4.
        if (viewStatus == STATUS_USER_DEFINED_NONE || viewStatus == STATUS_USER_DEFINED_SELECTED) {
            return urlList.size() + 1;
        } else {
            return urlList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (((viewStatus == STATUS_USER_DEFINED_NONE) || (viewStatus == STATUS_USER_DEFINED_SELECTED))
                && (position == urlList.size())) {
            // The add cell has no entry, so callers of getItem must handle null at position
            // urlList.size().
            return null;
        } else {
            return urlList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.imagelib_content_item_image, null);
            holder.mImageContent = (FrameLayout) convertView.findViewById(R.id.imagelib_content);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.imagelib_image);
            holder.mImageViewDel = (ImageView) convertView.findViewById(R.id.imagelib_image_del);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mImageView.setScaleType(scaleType);
        // The image tag starts as the position and is replaced by the url in the select statuses,
        // so onCli receives a url there.
        holder.mImageView.setTag(position);

        if (((viewStatus == STATUS_USER_DEFINED_NONE) || (viewStatus == STATUS_USER_DEFINED_SELECTED))
                && (position == urlList.size())) {
            holder.mImageContent.setBackgroundResource(R.drawable.common_none);
            holder.mImageView.setOnClickListener(addListener);
        } else {
            holder.mImageContent.setBackgroundResource(imgBackID);
            // Clears the image before loading, so a recycled cell does not show the previous
            // position's picture while the new one loads.
            holder.mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.common_none));
            // In the non-select statuses the click listener is removed, because a recycled cell
            // may still hold one from an earlier status.
            if ((viewStatus == STATUS_OFFICE_NONE) || (viewStatus == STATUS_USER_DEFINED_NONE) || (viewStatus == STATUS_USER_DEFINED_EDIT)) {
                holder.mImageView.setOnClickListener(null);
            } else {
                holder.mImageView.setTag(urlList.get(position).getUrl());
                holder.mImageView.setOnClickListener(cliListener);
            }
        }
        // the trailing "add" cell has no url
        String url = ((viewStatus == STATUS_USER_DEFINED_NONE) || (
                viewStatus == STATUS_USER_DEFINED_SELECTED)) && (position ==
                urlList.size()) ? "" : urlList.get(position).getUrl();
        mBLImageLoaderUtils.displayImage(url, holder.mImageView, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                BLLog.e("displayImage", "onLoadingComplete");
                // A load that completes without a bitmap shows the add drawable, the same as a
                // failed load below.
                if (loadedImage == null) {
                    BLLog.e("displayImage", "onLoadingComplete null");
                    ((ImageView) view).setImageDrawable(mContext.getResources().getDrawable(imgAddID));
                } else {
                    ((ImageView) view).setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                BLLog.e("displayImage", "onLoadingFailed");
                ((ImageView) view).setImageDrawable(mContext.getResources().getDrawable(imgAddID));
            }
        });

        holder.mImageViewDel.setMinimumWidth(width / 6);
        holder.mImageViewDel.setMinimumHeight(height / 6);
        holder.mImageViewDel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.mImageViewDel.setTag(position);
        holder.mImageViewDel.setOnClickListener(delListener);

        // Only edit status shows the delete icon, whose click reaches delListener with the cell
        // position as its tag.
        if (viewStatus == STATUS_USER_DEFINED_EDIT) {
            holder.mImageViewDel.setVisibility(View.VISIBLE);
        } else {
            holder.mImageViewDel.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        private FrameLayout mImageContent;
        private ImageView mImageView;
        private ImageView mImageViewDel;
    }
}
