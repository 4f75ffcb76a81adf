/*
 * Shows the signed-in user's own icons in a five-column grid, with a side list of subtypes.
 * Downloads and deletes are run by ImageLibMainActivity tasks. fileInfo and filterInfo both use
 * type "user-icon", the selected subtype and the current user's id from AppContents, so the file
 * description and the query filter name the same set. switchStatus toggles the grid between a
 * plain state and an edit state, and in the edit state pull-to-refresh is blocked. A refresh
 * leaves the edit state and hands imgUrlList, the adapter and the pull view to newGetImgTask.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.FilterInfo;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.adapter.ImgBtnAdapter;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.adapter.ImgGirdAdapter;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.ContentFragment;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class UserIconFragment extends ContentFragment {

    private View                    mContentView;

    private ImgBtnAdapter           mBtnAdapter;
    private GridView                mGridView;
    private PtrClassicFrameLayout   mRefrushView;

    private List<String>           mListSubTabs;
    private ImgGirdAdapter          mGirdAdapter;
    private ListView                mBtnListView;
    private RelativeLayout          mBtnlistContent;

    /**
     * The same list instance is shared with the adapter and the activity tasks. onDel indexes it
     * with the grid position, so it must stay in step with what the grid shows.
     */
    private ArrayList<HttpResponse.DataBean>                 imgUrlList;         //经过网络请求到的图片列表

   /**
    * Positions clicked in the subtype list index this array, so that list must not have more
    * entries than this array.
    */
   private final String[] USER_BUTTON_SUBTYPE = new String[] { "default" };

    @Override
    public void switchStatus() {
        // Only the plain and edit states are toggled. Any other state, such as
        // STATUS_USER_DEFINED_SELECTED, leaves the grid and the pull handler unchanged.
        if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_USER_DEFINED_NONE) {
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_USER_DEFINED_EDIT);
            mGirdAdapter.notifyDataSetChanged();
            // While editing, this handler never allows a pull, so a refresh cannot rebuild the
            // list during a delete.
            mRefrushView.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return false;
                }
            });
        } else if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_USER_DEFINED_EDIT) {
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_USER_DEFINED_NONE);
            mGirdAdapter.notifyDataSetChanged();
            // Leaving the edit state puts back the same pull handler that setListener installs.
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
    public void onAdd() {
        ((ImageLibMainActivity) getActivity()).showAddItem();
    }

    /**
     * The position arrives as an Object and is cast to int, so it must be an Integer. The DataBean
     * at that index is passed together with the list it came from.
     */
    @Override
    public void onDel(Object position) {
        ((ImageLibMainActivity) getActivity()).newDelImgTask(imgUrlList, mGirdAdapter, mRefrushView, imgUrlList.get((int) position));
    }

    @Override
    public void onCli(Object info) {
        ((ImageLibMainActivity) getActivity()).setResult((String) info);
    }

    @Override
    public void onRefrush(boolean isNeedDownload) {
        try {
            // Only the edit state is reset: to STATUS_USER_DEFINED_SELECTED when the activity has
            // a requestImgInfo, and to STATUS_USER_DEFINED_NONE otherwise. Other states are kept.
            if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_USER_DEFINED_EDIT) {
                mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_USER_DEFINED_NONE
                    : ImgGirdAdapter.STATUS_USER_DEFINED_SELECTED);
                mGirdAdapter.notifyDataSetChanged();
            }
            if (isNeedDownload) {
                ((ImageLibMainActivity) getActivity()).newGetImgTask(imgUrlList, mGirdAdapter, mRefrushView, false);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public Bitmap dealBitmap(Bitmap bitmap) {
        // Each bitmap is first scaled to 160 by 160 and then cut to a circle, so every icon has
        // the same round size.
        return BLBitmapUtils.toImageCircle(BLBitmapUtils.changBitmapSize(bitmap, 160, 160));
    }

    @Override
    public void setFileInfo() {
        fileInfo.setType("user-icon");
        fileInfo.setSubtype(USER_BUTTON_SUBTYPE[0]);
        // The user id is read from AppContents each time, so fileInfo follows the currently
        // signed-in user.
        fileInfo.setUserid(AppContents.getUserInfo().getUserId());
    }

    @Override
    public void setFilterInfo() {
        setFilterDetail(USER_BUTTON_SUBTYPE[0]);
    }

    /**
     * For example, setFilterDetail("default") gives the filters type = "user-icon", subtype =
     * "default" and userid = the current id. A null subtype also falls back to "default".
     */
    private void setFilterDetail(String subType) {
        if (filterInfo == null)
            filterInfo = new FilterInfo();
        // A new filter list on each call means that switching subtype replaces the three filters
        // instead of appending more.
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();
        FilterInfo.FiltersBean tmp = new FilterInfo.FiltersBean();
        tmp.setK("type");
        tmp.setFiltertype("=");
        tmp.setV(new ArrayList<String>());
        tmp.getV().add("user-icon");
        filterInfo.getFilters().add(tmp);
        tmp = new FilterInfo.FiltersBean();
        tmp.setK("subtype");
        tmp.setFiltertype("=");
        tmp.setV(new ArrayList<String>());
        tmp.getV().add(subType == null ? "default" : subType);
        filterInfo.getFilters().add(tmp);
        tmp = new FilterInfo.FiltersBean();
        tmp.setK("userid");
        tmp.setFiltertype("=");
        tmp.setV(new ArrayList<String>());
        tmp.getV().add(AppContents.getUserInfo().getUserId());
        filterInfo.getFilters().add(tmp);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.imagelib_content_user_icon, container, false);
        prepareData();
        attachView();
        setListener();
        onRefrush(true);
        return mContentView;
    }

    private void prepareData() {
        setFileInfo();
        setFilterInfo();
        mListSubTabs = new ArrayList<>();
        mBtnAdapter = new ImgBtnAdapter(getActivity(), mListSubTabs);
        // Position 0 matches USER_BUTTON_SUBTYPE[0], which setFileInfo and setFilterInfo have just
        // used.
        mBtnAdapter.setSelectPosition(0);
        imgUrlList = new ArrayList<>();
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        mGirdAdapter.setImgID(R.drawable.imagelib_add_circle, R.drawable.imagelib_background_item_button);
        // FIT_CENTER keeps the whole icon visible, where the official grid uses CENTER_CROP.
        mGirdAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_USER_DEFINED_NONE
            : ImgGirdAdapter.STATUS_USER_DEFINED_SELECTED);
    }

    private void attachView() {
        // The right button is offered only when no image request is pending. When one is pending,
        // the grid starts in the selected state instead.
        if (((ImageLibMainActivity) getActivity()).requestImgInfo == null)
            ((ImageLibMainActivity) getActivity()).getRightButton().setVisibility(View.VISIBLE);
        else
            ((ImageLibMainActivity) getActivity()).getRightButton().setVisibility(View.GONE);
        mBtnlistContent = (RelativeLayout) mContentView.findViewById(R.id.imagelib_user_icon_tabs);
        // mListSubTabs is created empty in prepareData and this class never adds to it, so the
        // subtype list container is hidden here.
        if (mListSubTabs.size() == 0)
            mBtnlistContent.setVisibility(View.GONE);
        mBtnListView = (ListView) mContentView.findViewById(R.id.imagelib_user_icon_tabs_list);
        mBtnListView.setAdapter(mBtnAdapter);
        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView) mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mGridView.setVerticalSpacing(5);// 设置纵向间距
        mGridView.setHorizontalSpacing(5);// 设置横向间距
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setNumColumns(5);
        mGridView.setAdapter(mGirdAdapter);
    }

    private void setListener() {
        mBtnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the subtype already selected does nothing. Any other click updates
                // fileInfo and the filters, moves the highlight and downloads again.
                if (position != mBtnAdapter.getmSelectPosition()) {
                    fileInfo.setSubtype(USER_BUTTON_SUBTYPE[position]);
                    setFilterDetail(USER_BUTTON_SUBTYPE[position]);
                    mBtnAdapter.setSelectPosition(position).notifyDataSetChanged();
                    onRefrush(true);
                }
            }
        });
        mRefrushView.setLastUpdateTimeRelateObject(this);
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
