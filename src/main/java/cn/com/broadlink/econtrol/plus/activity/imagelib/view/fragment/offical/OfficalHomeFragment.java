/*
 * Shows official home background images in a three-column grid, using download work that is run by
 * the host ImageLibMainActivity. onCreateView calls prepareData, attachView, setListener and then
 * onRefrush(true), in that order. The adapter and image list must exist before the grid is bound,
 * and the grid and pull view must exist before they are handed to newGetImgTask. The inherited
 * fileInfo and filterInfo both name type "offical-home", subtype "default" and userid "offical". A
 * pull-down repeats the same download, and a click on an item passes its value to the activity's
 * setResult.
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

public class OfficalHomeFragment extends ContentFragment {

    private View                    mContentView;
    private GridView                mGridView;
    private PtrClassicFrameLayout   mRefrushView;

    private ImgGirdAdapter          mGirdAdapter;

    /**
     * The same list instance goes to the adapter and to every newGetImgTask call, so it is created
     * once in prepareData and never replaced.
     */
    private ArrayList<HttpResponse.DataBean>             imgUrlList;     //经过网络请求到的图片列表

    /**
     * This always forces STATUS_OFFICE_NONE, so unlike UserIconFragment there is no edit state to
     * toggle.
     */
    @Override
    public void switchStatus() {
        mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_OFFICE_NONE);
        mGirdAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAdd() {
    }

    @Override
    public void onDel(Object position) {
    }

    /**
     * The clicked value is cast to String, so a value of any other type throws ClassCastException.
     */
    @Override
    public void onCli(Object info) {
        ((ImageLibMainActivity) getActivity()).setResult((String) info);
    }

    @Override
    public void onRefrush(boolean isNeedDownload) {
        try {
            // The grid state comes from the activity's requestImgInfo: null gives
            // STATUS_OFFICE_NONE, and anything else gives STATUS_OFFICE_SELECT.
            mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_OFFICE_NONE
                : ImgGirdAdapter.STATUS_OFFICE_SELECT);
            mGirdAdapter.notifyDataSetChanged();
            // The final true passed to newGetImgTask is where this fragment differs from
            // UserIconFragment, which passes false.
            if (isNeedDownload) {
                ((ImageLibMainActivity) getActivity()).newGetImgTask(imgUrlList, mGirdAdapter, mRefrushView, true);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Official images are shown as they arrive, with no resizing or cropping.
     */
    @Override
    public Bitmap dealBitmap(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * Unlike setFilterInfo, this does not create its object, so it needs fileInfo to be set
     * already by ContentFragment.
     */
    @Override
    public void setFileInfo() {
        fileInfo.setType("offical-home");
        fileInfo.setSubtype("default");
        fileInfo.setUserid("offical");
    }

    /**
     * Builds three equality filters that match the values in setFileInfo: type = "offical-home",
     * subtype = "default" and userid = "offical".
     */
    @Override
    public void setFilterInfo() {
        if (filterInfo == null)
            filterInfo = new FilterInfo();
        // A fresh list is installed on every call, so repeated calls replace the filters instead
        // of adding a second set of three.
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();
        FilterInfo.FiltersBean tmp = new FilterInfo.FiltersBean();
        tmp.setK("type");
        tmp.setFiltertype("=");
        tmp.setV(new ArrayList<String>());
        tmp.getV().add("offical-home");
        filterInfo.getFilters().add(tmp);
        tmp = new FilterInfo.FiltersBean();
        tmp.setK("subtype");
        tmp.setFiltertype("=");
        tmp.setV(new ArrayList<String>());
        tmp.getV().add("default");
        filterInfo.getFilters().add(tmp);
        tmp = new FilterInfo.FiltersBean();
        tmp.setK("userid");
        tmp.setFiltertype("=");
        tmp.setV(new ArrayList<String>());
        tmp.getV().add("offical");
        filterInfo.getFilters().add(tmp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.imagelib_content_offical_home, container, false);
        prepareData();
        attachView();
        setListener();
        // Starts the first download as soon as the view is built, so the grid is filled without
        // waiting for a pull.
        onRefrush(true);
        return mContentView;
    }

    private void prepareData() {
        setFileInfo();
        setFilterInfo();
        imgUrlList = new ArrayList<>();
        // The add, delete and click listeners come from ContentFragment, and they route back to
        // onAdd, onDel and onCli.
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        // The first id is 0 here, where UserIconFragment passes R.drawable.imagelib_add_circle.
        mGirdAdapter.setImgID(0, R.drawable.imagelib_background_item_home);
        mGirdAdapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_OFFICE_NONE
            : ImgGirdAdapter.STATUS_OFFICE_SELECT);
    }

    private void attachView() {
        ((ImageLibMainActivity) getActivity()).getRightButton().setVisibility(View.GONE);
        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView) mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mGridView.setVerticalSpacing(5);// 设置纵向间距
        mGridView.setHorizontalSpacing(5);// 设置横向间距
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setNumColumns(3);
        mGridView.setAdapter(mGirdAdapter);
    }

    private void setListener() {
        mRefrushView.setLastUpdateTimeRelateObject(this);
        // A pull starts only when PtrDefaultHandler judges that the grid can be pulled down, and
        // each accepted pull runs a full download.
        mRefrushView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                onRefrush(true);
            }
        });
    }
}
