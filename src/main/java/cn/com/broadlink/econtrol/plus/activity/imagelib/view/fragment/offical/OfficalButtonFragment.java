/*
 * Lists official button images for one of three subtypes, picked from a side list, in a
 * four-column pull-to-refresh grid. onCreateView sets fileInfo and filterInfo for the first
 * subtype, builds the subtype and grid adapters, binds views and listeners, and then starts a load
 * through the activity's newGetImgTask. Picking another row writes the same subtype into both
 * fileInfo and filterInfo before reloading. Bitmaps are cropped to circles in dealBitmap, and
 * onCli passes a clicked item's value, as a String, to the activity's setResult.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.offical;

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
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class OfficalButtonFragment extends ContentFragment {

    private View mContentView;

    private List<String> mListSubTabs;
    private ListView mBtnListView;
    private ImgBtnAdapter mBtnAdapter;
    private GridView mGridView;
    private ImgGirdAdapter mGirdAdapter;
    private RelativeLayout mBtnlistContent;

    private PtrClassicFrameLayout mRefrushView;

    private ArrayList<HttpResponse.DataBean> imgUrlList;

    /**
     * Subtype keys indexed by row position in mListSubTabs. Both must keep the same order and
     * length, or a click maps to the wrong key or runs past the end of this array.
     */
    private final String[] OFFICAL_BUTTON_SUBTYPE = {"TV", "STB", "airCon"};

    @Override
    public void switchStatus() {
        // Only the adapter's status changes here. Unlike the device page, no notifyDataSetChanged
        // follows, so visible cells keep their look until the adapter is next notified.
        mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_OFFICE_NONE);
    }

    @Override
    public Bitmap dealBitmap(Bitmap bitmap) {
        // Button images are shown as circles, while the device page returns bitmaps unchanged.
        return BLBitmapUtils.toImageCircle(bitmap);
    }

    @Override
    public void setFileInfo() {
        fileInfo.setType("offical-button");
        // Starts on index 0 to match the row that prepareData marks as selected.
        fileInfo.setSubtype(OFFICAL_BUTTON_SUBTYPE[0]);
        fileInfo.setUserid("offical");
    }

    @Override
    public void setFilterInfo() {
        setFilterDetail(OFFICAL_BUTTON_SUBTYPE[0]);
    }

    /**
     * Rebuilds the filter from scratch as three equality conditions: type offical-button, subtype,
     * and userid offical. A null subtype becomes "default". For example, tapping row 2 gives
     * subtype airCon.
     */
    private void setFilterDetail(String subType) {
        if (filterInfo == null) {
            filterInfo = new FilterInfo();
        }
        // A new list on every call, so switching subtypes replaces the conditions instead of
        // adding to them.
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();
        FilterInfo.FiltersBean typeBean = new FilterInfo.FiltersBean();
        typeBean.setK("type");
        typeBean.setFiltertype("=");
        typeBean.setV(new ArrayList<>());
        typeBean.getV().add("offical-button");
        filterInfo.getFilters().add(typeBean);
        if (subType == null) {
            subType = "default";
        }
        FilterInfo.FiltersBean subTypeBean = new FilterInfo.FiltersBean();
        subTypeBean.setK("subtype");
        subTypeBean.setFiltertype("=");
        subTypeBean.setV(new ArrayList<>());
        subTypeBean.getV().add(subType);
        filterInfo.getFilters().add(subTypeBean);
        FilterInfo.FiltersBean userBean = new FilterInfo.FiltersBean();
        userBean.setK("userid");
        userBean.setFiltertype("=");
        userBean.setV(new ArrayList<>());
        userBean.getV().add("offical");
        filterInfo.getFilters().add(userBean);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.imagelib_content_offical_button, container, false);
        prepareData();
        attachView();
        setListener();
        // The first load starts as soon as the view exists, after prepareData has set the filter
        // and the adapter.
        onRefrush(true);
        return mContentView;
    }

    private void prepareData() {
        setFileInfo();
        setFilterInfo();
        mListSubTabs = new ArrayList<String>();
        mListSubTabs.add(getActivity().getResources().getString(R.string.iamgeLib_offical_button_subtype_tv));
        mListSubTabs.add(getActivity().getResources().getString(R.string.iamgeLib_offical_button_subtype_box));
        mListSubTabs.add(getActivity().getResources().getString(R.string.iamgeLib_offical_button_subtype_airControll));
        mBtnAdapter = new ImgBtnAdapter(getActivity(), mListSubTabs);
        // Row 0 is highlighted to agree with the subtype index 0 used by setFileInfo and
        // setFilterInfo.
        mBtnAdapter.setSelectPosition(0);

        imgUrlList = new ArrayList<>();
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        mGirdAdapter.setImgID(0, R.drawable.imagelib_background_item_button);
        mGirdAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Uses the select status when the activity has a requestImgInfo, and STATUS_OFFICE_NONE
        // otherwise. onRefrush recomputes this on every call.
        mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_OFFICE_NONE : ImgGirdAdapter.STATUS_OFFICE_SELECT);
    }

    private void attachView() {
        ((ImageLibMainActivity) getActivity()).getRightButton().setVisibility(View.GONE);
        mBtnlistContent = (RelativeLayout) mContentView.findViewById(R.id.imagelib_offical_button_tabs);

        // The subtype column is hidden when there are no labels.
        if (mListSubTabs.size() == 0) {
            mBtnlistContent.setVisibility(View.GONE);
        }
        mBtnListView = (ListView) mContentView.findViewById(R.id.imagelib_offical_button_tabs_list);
        mBtnListView.setAdapter(mBtnAdapter);
        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView) mContentView.findViewById(R.id.imagelib_grid);
        // 0 is View.SCROLLBARS_INSIDE_OVERLAY. Both spacings are in pixels.
        mGridView.setScrollBarStyle(0);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setNumColumns(4);
        mGridView.setAdapter(mGirdAdapter);
    }

    private void setListener() {

        mBtnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //click sub title
                if (position != mBtnAdapter.getmSelectPosition()) {
                    // Reached only for a row other than the selected one, so tapping the current
                    // row starts no duplicate load. fileInfo, the filter and the highlight are all
                    // updated before the reload starts.
                    fileInfo.setSubtype(OFFICAL_BUTTON_SUBTYPE[position]);
                    setFilterDetail(OFFICAL_BUTTON_SUBTYPE[position]);
                    mBtnAdapter.setSelectPosition(position).notifyDataSetChanged();
                    onRefrush(true);
                }
            }
        });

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
            // Status is read again from the activity on every call, and the adapter is notified
            // before any load starts.
            mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_OFFICE_NONE : ImgGirdAdapter.STATUS_OFFICE_SELECT);
            mGirdAdapter.notifyDataSetChanged();
            // With use set to false, only the redraw happens and no load starts.
            if (use) {
                ((ImageLibMainActivity) getActivity()).newGetImgTask(imgUrlList, mGirdAdapter, mRefrushView, true);
            }
        } catch (Exception e) {
            // Any exception is caught and discarded, such as a null activity after detach or an
            // activity that is not an ImageLibMainActivity.
            e.getMessage();
        }

    }
}
