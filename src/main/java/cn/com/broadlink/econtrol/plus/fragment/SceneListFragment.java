/*
 * Shows the current family's custom-scene modules in a grid, with one extra trailing "add" cell
 * outside edit mode. Tapping a module runs it through a scene-execute alert, and tapping the add
 * cell opens the scene editor with no module. In edit mode, tapping opens the editor for that
 * module, and each cell's delete icon asks for confirmation before deleting through the presenter.
 * loadData rereads the list from the database on create, resume and unhide, and after each reload
 * or delete the count goes to the registered OnModuleDataListener. The adapter reads
 * mSceneModuleList directly, so each change to it is followed by notifyDataSetChanged.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLSceneExecutAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SceneListFragment extends BaseFragment {
    
    private GridView mSceneLisView;
    /**
     * Cleared and refilled in place, never replaced, so the adapter always reads the current
     * contents.
     */
    private List<BLModuleInfo> mSceneModuleList = new ArrayList<BLModuleInfo>();

    private OnModuleDataListener mOnModuleDataListener;
    private SceneListAdapter mSceneListAdapter;
    /**
     * The fragment's edit flag; the adapter keeps its own copy, and setEditStatus updates both.
     */
    private boolean mEditStatus = false;

    private BLModulePresenter mBLModulePresenter;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scene_list_layout, container, false);
        findView(view);
        setListener();
        // The presenter takes the family that is static on HomePageActivity at the time this view
        // is created.
        mBLModulePresenter = new BLModulePresenter( getActivity(),HomePageActivity.mBlFamilyInfo, getHelper());
        mSceneListAdapter = new SceneListAdapter();
        mSceneLisView.setAdapter(mSceneListAdapter);
        // Must follow the adapter setup, because loadData calls notifyDataSetChanged on
        // mSceneListAdapter, which is null before then.
        loadData();
        return view;
    }
    
    private void findView(View view) {
        mSceneLisView = (GridView) view.findViewById(R.id.scene_listview);
    }

    private void setListener() {
        mSceneLisView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In edit mode getCount leaves out the add cell, so the position always indexes a
                // module here.
                if(getEditStatus()){
                    toEditModuleInfoActivity(mSceneModuleList.get(position));
                }else{
                    // Example: with 3 modules, positions 0 to 2 run a scene, and position 3 is the
                    // add cell, which opens the editor without an INTENT_MODEL extra.
                    if(position < mSceneModuleList.size()){
                        executeScene(mSceneModuleList.get(position));
                    }else{
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SceneEditActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }
    
    private void toEditModuleInfoActivity(BLModuleInfo sceneModuleInfo){
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", sceneModuleInfo);
        intent.setClass(getActivity(), SceneEditActivity.class);
        startActivity(intent);
    }

    /**
     * Valid only after setContentView, since the adapter is created there.
     */
    public void setEditStatus(boolean isEdit){
        mEditStatus = isEdit;
        mSceneListAdapter.setEditStatus(mEditStatus);
    }
    
    public boolean getEditStatus(){
        return mEditStatus;
    }
    
    /**
     * Looks up the device entries stored for the module's id; a scene with no entries does
     * nothing, and any exception is printed and swallowed.
     */
    private void executeScene(BLModuleInfo sceneModule){
        try {
            BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao( getHelper());
            List<BLModuleDevInfo> queryModuleDevList = moduleDevTableDao.queryModuleDevList(sceneModule.getModuleId());
            if(!queryModuleDevList.isEmpty()){
                BLSceneExecutAlert sceneExecutAlert = new BLSceneExecutAlert();
                sceneExecutAlert.executeScene(getActivity(), sceneModule.getName(), queryModuleDevList, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            loadData();
        }
    }
    

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    /**
     * Returns early, keeping the old list, when no family is set; otherwise the list is refilled
     * and the listener is told the size before the grid refreshes.
     */
    private void loadData() {
        try {
            if(HomePageActivity.mBlFamilyInfo == null){
                return;
            }
            mSceneModuleList.clear();
            BLModuleInfoDao moduleTableDao = new BLModuleInfoDao(getHelper());
            // 5: 场景类型的模块
            mSceneModuleList.addAll(moduleTableDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), BLModuleType.CUSTOM_SCENE));
            if(mOnModuleDataListener != null){
                mOnModuleDataListener.getModuleListSize(mSceneModuleList.size());
            }
            mSceneListAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the positive button deletes; cancelling leaves the module in place.
     */
    private void deleteSceneAlert(final BLModuleInfo sceneModule){
        BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint),
                getString(R.string.str_appliances_confirm_delete, sceneModule.getName()),
                getString(R.string.str_common_sure),
                getString(R.string.str_common_cancel), new BLDialogOnClickListener(){
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        deleteScene(sceneModule);
                    }
                });
    }

    private void deleteScene(BLModuleInfo module){
        // On success the module is removed from the in-memory list without a database reload, and
        // the new size is reported; for example, going from 1 to 0 makes the home fragment leave
        // edit mode and hide its toggle. A family data update reloads everything instead.
        mBLModulePresenter.deleteModule( module, new BLModuleModel.DeleteInterfacer() {
            @Override
            public void onDeleteSuccess(BLModuleInfo module, BLDeviceInfo deviceInfo) {
                mSceneModuleList.remove( module);
                if(mOnModuleDataListener != null){
                    mOnModuleDataListener.getModuleListSize(mSceneModuleList.size());
                }
                mSceneListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFamilyDataUpdate() {
                loadData();
            }
        });
    }

    public void setModuleListDataListener(OnModuleDataListener onModuleDataListener){
        mOnModuleDataListener = onModuleDataListener;
    }
    
    public void removeModuleListDataListener(){
        if(mOnModuleDataListener != null){
            mOnModuleDataListener = null;
        }
    }
    
    /**
     * Receives the scene count after each load or delete; SceneHomeFragment uses it to show or
     * hide its edit toggle.
     */
    public interface OnModuleDataListener{
        void getModuleListSize(int listSize);
    }
    
    private class SceneListAdapter extends BaseAdapter{
        
        private boolean mEditStatus = false;
        /**
         * The image loader is fetched once, when the adapter is built, from the fragment's
         * activity.
         */
        private BLImageLoaderUtils mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());

        public SceneListAdapter(){
         
        }
        
        public void setEditStatus(boolean isEdit){
            mEditStatus = isEdit;
            super.notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // Example: 4 modules give 4 cells in edit mode and 5 otherwise, the last being the add
            // cell.
            if(mEditStatus){
                return mSceneModuleList.size();
            }
            return mSceneModuleList.size() + 1;
        }

        @Override
        public BLModuleInfo getItem(int position) {
            // Returns null for the add cell, which callers use to give it no name and no icon
            // path.
            return position >= mSceneModuleList.size()?null:mSceneModuleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; click handling works from the position alone.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.scene_list_item_layout, null);
                holder.sceneIconView    = (ImageView) convertView.findViewById(R.id.scene_icon_view);
                holder.sceneNameView    = (TextView) convertView.findViewById(R.id.scene_name_view);
                holder.sceneDeleteView  = (ImageView) convertView.findViewById(R.id.sene_delete_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled cells carry their current position on the icon view, so the image callbacks
            // can tell the add cell from a module.
            holder.sceneIconView.setTag(position);
            // The add cell gets a null name, which TextView shows as empty text.
            holder.sceneNameView.setText(getItem(position) != null?getItem(position).getName():null);
            holder.sceneDeleteView.setVisibility(mEditStatus? View.VISIBLE:View.INVISIBLE);
            // A new listener is set on each bind, capturing this cell's position in the shared
            // list.
            holder.sceneDeleteView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    deleteSceneAlert(mSceneModuleList.get(position));
                }
            });
            // The add cell passes a null path; the callbacks below choose a fallback image from
            // the position.
            mBlImageLoaderUtils.displayImage(getItem(position) != null?getItem(position).getIconPath():null, holder.sceneIconView,  new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Integer pos = (Integer) view.getTag();
                    if(loadedImage == null){

                        // Example: 2 modules outside edit mode give a count of 3, so position 2 is
                        // the add cell and gets the plus icon; a module with no image gets the
                        // default scene icon.
                        if(!mEditStatus && pos == getCount() -1){
                            ((ImageView)view).setImageResource(R.drawable.add_plus);
                        }else{
                            ((ImageView)view).setImageResource(R.drawable.scene_default_icon);
                        }
                    }
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    Integer pos = (Integer) view.getTag();

                    // The same choice as on completion, applied whenever loading fails.
                    if(!mEditStatus && pos == getCount() -1){
                        ((ImageView)view).setImageResource(R.drawable.add_plus);
                    }else{
                        ((ImageView)view).setImageResource(R.drawable.scene_default_icon);
                    }
                }
            });
            
            return convertView;
        }
        
        /**
         * Holds the three views looked up once per inflated cell, so rebinding a recycled cell
         * skips findViewById.
         */
        private class ViewHolder{
            ImageView sceneIconView;
            TextView sceneNameView;
            ImageView sceneDeleteView;

        }
    }
}
