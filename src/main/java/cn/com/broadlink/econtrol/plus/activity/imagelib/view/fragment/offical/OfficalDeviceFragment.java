/*
 * Lists official device images in a four-column pull-to-refresh grid, always with one fixed
 * filter: type offical-device, subtype default, userid offical. onCreateView fills fileInfo and
 * filterInfo, builds the grid adapter over imgUrlList, binds the views and the refresh handler,
 * and then loads through the activity's newGetImgTask. Later pulls reload in the same way. Bitmaps
 * pass through unchanged, and onCli sends a clicked item's String to the activity's setResult.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.offical;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.FilterInfo;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.adapter.ImgGirdAdapter;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.ContentFragment;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;

import java.util.ArrayList;

public class OfficalDeviceFragment extends ContentFragment {

    private View mContentView;

    private GridView mGridView;
    private ImgGirdAdapter mGirdAdapter;

    private PtrClassicFrameLayout mRefrushView;

    private ArrayList<HttpResponse.DataBean> imgUrlList;

    @Override
    public void switchStatus() {
        // Puts the grid back to the no-selection status and redraws it right away.
        mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_OFFICE_NONE);
        mGirdAdapter.notifyDataSetChanged();
    }

    @Override
    public void setFileInfo() {
        fileInfo.setType("offical-device");
        // Matches the subtype condition that setFilterInfo writes.
        fileInfo.setSubtype("default");
        fileInfo.setUserid("offical");
    }

    @Override
    public void setFilterInfo() {
        if (filterInfo == null) {
            filterInfo = new FilterInfo();
        }
        // A new list on every call, so calling this again does not stack duplicate conditions.
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();

        // One variable is reused for all three conditions. Each bean is added before the variable
        // is reassigned, so the list ends up with three distinct beans.
        FilterInfo.FiltersBean bean = new FilterInfo.FiltersBean();
        bean.setK("type");
        bean.setFiltertype("=");
        bean.setV(new ArrayList<>());
        bean.getV().add("offical-device");

        filterInfo.getFilters().add(bean);

        bean = new FilterInfo.FiltersBean();
        bean.setK("subtype");
        bean.setFiltertype("=");
        bean.setV(new ArrayList<>());
        bean.getV().add("default");

        filterInfo.getFilters().add(bean);

        bean = new FilterInfo.FiltersBean();
        bean.setK("userid");
        bean.setFiltertype("=");
        bean.setV(new ArrayList<>());
        bean.getV().add("offical");

        filterInfo.getFilters().add(bean);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.imagelib_content_offical_device, container, false);
        prepareData();
        attachView();
        setListener();
        // The first load starts as soon as the view exists, and it needs the adapter and filter
        // that prepareData built.
        onRefrush(true);
        return mContentView;
    }

    private void prepareData() {
        // fileInfo and filterInfo are set before the adapter is built and before the first load in
        // onCreateView.
        setFileInfo();
        setFilterInfo();
        imgUrlList = new ArrayList<>();
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        mGirdAdapter.setImgID(0, R.drawable.common_none);
        // Device images fill their cell and are cropped, while the button page fits them instead.
        mGirdAdapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Uses the select status only when the activity has a requestImgInfo.
        mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_OFFICE_NONE : ImgGirdAdapter.STATUS_OFFICE_SELECT);

    }

    private void attachView() {
        ((ImageLibMainActivity) getActivity()).getRightButton().setVisibility(View.GONE);
        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView) mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(0);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setNumColumns(4);
        mGridView.setAdapter(mGirdAdapter);
    }

    private void setListener() {
        mRefrushView.setLastUpdateTimeRelateObject(this);
        mRefrushView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Whether a pull may start is decided from the grid, not from the content view
                // passed in.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                onRefrush(true);
            }
        });
    }

    @Override
    public void onAdd() {

    }

    /**
     * The object is cast to String, so any other type throws ClassCastException.
     */
    @Override
    public void onCli(Object object) {
        ((ImageLibMainActivity) getActivity()).setResult((String) object);
    }

    @Override
    public void onDel(Object object) {

    }

    @Override
    public void onRefrush(boolean use) {
        try {
            // Status is read again from the activity on every call. With use set to false, only
            // this redraw happens.
            mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_OFFICE_NONE : ImgGirdAdapter.STATUS_OFFICE_SELECT);
            mGirdAdapter.notifyDataSetChanged();
            if (use) {
                ((ImageLibMainActivity) getActivity()).newGetImgTask(imgUrlList, mGirdAdapter, mRefrushView, true);
            }
        } catch (Exception e) {
            // Any exception is caught and discarded, such as a null activity after detach or a
            // failed cast.
            e.getMessage();
        }
    }

    @Override
    public Bitmap dealBitmap(Bitmap bitmap) {
        // The bitmap is returned as is, while the button page crops it to a circle.
        return bitmap;
    }

}
