/*
 * Shows the signed-in user's own images in a three-column pull-to-refresh grid inside the image
 * library activity. onCreateView fills the inherited file and filter info for type "user-image",
 * subtype "default" and the current user id. It then builds the adapter over a list, wires the
 * views and starts a first load. The list, adapter and refresh layout are passed to the host
 * activity's get and delete tasks. The adapter status picks the mode: none, edit with pulling
 * disabled, or selected when the activity holds requestImgInfo.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.user;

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
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;

import java.util.ArrayList;

public class UserImageFragment extends ContentFragment {

    /**
     * Root view from onCreateView; attachView looks up the grid and refresh layout in it, so it
     * must be inflated first.
     */
    private View mContentView;

    private PtrClassicFrameLayout mRefrushView;

    private GridView mGridView;

    private ImgGirdAdapter mGirdAdapter;

    /**
     * Backing list shared by the adapter and the activity's tasks, created once in prepareData.
     */
    private ArrayList<HttpResponse.DataBean> imgUrlList;

    @Override
    public void switchStatus() {
        // Toggles only between none and edit; in selected status neither branch matches and
        // nothing changes.
        if(mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_USER_DEFINED_NONE){
            //进入编辑状态，将刷新功能关闭
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_USER_DEFINED_EDIT);
            mGirdAdapter.notifyDataSetChanged();
            // A handler that refuses every pull, so no refresh can start while editing.
            mRefrushView.setPtrHandler(new PtrHandler() {
                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return false;
                }
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {

                }
            });
        }else if( mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_USER_DEFINED_EDIT){
            //退出编辑状态，恢复刷新功能
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_USER_DEFINED_NONE);
            mGirdAdapter.notifyDataSetChanged();
            // Restores the same handler that setListener installs.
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
    @Override
    public void setFileInfo() {
        // Describes the user's images with the same type, subtype and user id that setFilterInfo
        // matches on.
        fileInfo.setType("user-image");
        fileInfo.setSubtype("default");
        fileInfo.setUserid(AppContents.getUserInfo().getUserId());
    }
    @Override
    public void setFilterInfo() {
        // Created lazily, but the filter list is replaced on every call, so repeated calls don't
        // pile up old filters.
        if(filterInfo == null){
            filterInfo = new FilterInfo();
        }
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();

        // Three equality filters in turn: type = user-image, subtype = default, userid = current
        // user id.
        FilterInfo.FiltersBean typeBean = new FilterInfo.FiltersBean();
        typeBean.setK("type");
        typeBean.setFiltertype("=");
        typeBean.setV(new ArrayList<String>());
        typeBean.getV().add("user-image");
        filterInfo.getFilters().add(typeBean);

        FilterInfo.FiltersBean subTypeBean = new FilterInfo.FiltersBean();
        subTypeBean.setK("subtype");
        subTypeBean.setFiltertype("=");
        subTypeBean.setV(new ArrayList<String>());
        subTypeBean.getV().add("default");
        filterInfo.getFilters().add(subTypeBean);

        FilterInfo.FiltersBean userBean = new FilterInfo.FiltersBean();
        userBean.setK("userid");
        userBean.setFiltertype("=");
        userBean.setV(new ArrayList<String>());
        userBean.getV().add(AppContents.getUserInfo().getUserId());
        filterInfo.getFilters().add(userBean);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.imagelib_content_user_image, container, false);

        // Order matters: prepareData creates the adapter that attachView binds to the grid, and
        // attachView finds the refresh view that setListener configures.
        prepareData();
        attachView();
        setListener();

        // 刷新数据
        onRefrush(true);

        return mContentView;
    }

    private void prepareData() {
        setFileInfo();
        setFilterInfo();

        imgUrlList = new ArrayList<>();
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        mGirdAdapter.setImgID(R.drawable.imagelib_add_rect, R.drawable.imagelib_background_item_home);
        mGirdAdapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The grid opens in selected status when the activity carries requestImgInfo, otherwise in
        // none.
        mGirdAdapter.setViewStatus(((ImageLibMainActivity)getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_USER_DEFINED_NONE : ImgGirdAdapter.STATUS_USER_DEFINED_SELECTED);
    }

    private void attachView() {
        // The right button is visible only in the plain browsing case, when no requestImgInfo is
        // present.
        if(((ImageLibMainActivity)getActivity()).requestImgInfo == null){
            ((ImageLibMainActivity)getActivity()).getRightButton().setVisibility(View.VISIBLE);
        }else{
            ((ImageLibMainActivity)getActivity()).getRightButton().setVisibility(View.GONE);
        }

        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView) mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        mGridView.setGravity(Gravity.CENTER);
        // Fixed layout of three columns with 5-pixel spacing both ways.
        mGridView.setNumColumns(3);
        mGridView.setAdapter(mGirdAdapter);
    }

    private void setListener() {
        mRefrushView.setLastUpdateTimeRelateObject(this);
        mRefrushView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is accepted only when the grid can't scroll further up, i.e. it sits at
                // its top.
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
        ((ImageLibMainActivity)getActivity()).showAddItem();
    }

    /**
     * obj is used as an Integer position into imgUrlList; the item at that position goes to the
     * activity's delete task together with the list, adapter and refresh view.
     */
    @Override
    public void onDel(Object obj) {
        ((ImageLibMainActivity) getActivity()).newDelImgTask(imgUrlList, mGirdAdapter, mRefrushView, imgUrlList.get((Integer)obj));
    }

    /**
     * obj is cast to String and handed to the activity as the chosen result.
     */
    @Override
    public void onCli(Object obj) {
        ((ImageLibMainActivity)getActivity()).setResult((String)obj);
    }

    @Override
    public void onRefrush(boolean flag) {
        try {
            // Any refresh leaves edit status, e.g. edit with a null requestImgInfo becomes none,
            // and with one set becomes selected.
            if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_USER_DEFINED_EDIT) {
                mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_USER_DEFINED_NONE : ImgGirdAdapter.STATUS_USER_DEFINED_SELECTED);
                mGirdAdapter.notifyDataSetChanged();
            }
            // With flag false only the status reset happens and no fetch is started.
            if (flag) {
                ((ImageLibMainActivity) getActivity()).newGetImgTask(imgUrlList, mGirdAdapter, mRefrushView, false);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public Bitmap dealBitmap(Bitmap bitmap) {
        // Bitmaps are returned unchanged.
        return bitmap;
    }
}
