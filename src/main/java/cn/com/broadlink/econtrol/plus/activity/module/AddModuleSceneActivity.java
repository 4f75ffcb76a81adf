/*
 * Lets the user create or edit a scene module for the current family by choosing a room, a name,
 * an icon and a set of devices. The module is sent to the family service, and on success the
 * result is mirrored into the local database. onCreate reads the room, the scene template and, in
 * edit mode, the existing module from the intent. QueryDeviceTask then fills mDeviceList with the
 * devices the scene can act on and preselects those already linked, and it runs again whenever the
 * room changes. The finish button runs check and then SaveTask, which fetches a timestamp and key,
 * posts the signed request, calls createMode and returns to the home page; the adapter, listeners
 * and both tasks share mDeviceList and mSelectDeviceList.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageLibCmd;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLActionsInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLModuleSceneContent;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.SceneActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.SceneDetailInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Edit mode is the case where the intent carries an existing module under INTENT_MODEL; without it
 * the screen adds a new module built from the scene template.
 */
public class AddModuleSceneActivity extends TitleActivity {

    /**
     * Request code for the image library screen; onActivityResult only takes a new icon path when
     * this code comes back with RESULT_OK.
     */
    private static final int             EDIT_ICON   = 4;

    // salt mixed into the request signature
    private static final String          SIGN_SALT   = "SIGN_SALT_PLACEHOLDER";

    /**
     * The module name entered by the user; initView caps it at 50 characters and prefills it.
     */
    private InputTextView                mModuleNameView;

    private ListView                     mDevListView;
    /**
     * The same list instance backs DeviceAdpater, so it is refreshed in place with clear and
     * addAll rather than reassigned, or the adapter would keep showing the old list.
     */
    private List<BLModuleInfo>           mDeviceList = new ArrayList<BLModuleInfo>();
    private DeviceAdpater                mDeviceAdpater;
    private TextView                     mDevHintView;
    private LinearLayout                 mAllDeviceLayout;
    /**
     * Ticked subset of mDeviceList. Membership is tested with List.contains, so BLModuleInfo
     * equality decides whether a row shows as chosen.
     */
    private List<BLModuleInfo>           mSelectDeviceList = new ArrayList<BLModuleInfo>();
    private ImageView                    mAllSelcectButton;
    private BLImageLoaderUtils           mBlImageLoaderUtils;

    private LinearLayout                 mIconContent;
    private RelativeLayout               mIconLayout;
    private ImageView                    mIconImage;

    /**
     * Taken from HomePageActivity's static field once in onCreate; its version is replaced after a
     * successful save.
     */
    private BLFamilyInfo                 mBlFamilyInfo;
    /**
     * Null means the whole family is the scope, both for the device query and for the request's
     * room id.
     */
    private BLRoomInfo                   mRoomInfo;
    /**
     * Non-null only in edit mode; it supplies the module id, the starting name, the starting icon
     * and the stored device links.
     */
    private BLModuleInfo                 mModuleInfo;
    private SceneDetailInfo              mSceneDetailInfo;
    /**
     * Written on the UI thread in onActivityResult and read on the SaveTask worker thread;
     * volatile makes the latest write visible there.
     */
    private volatile String              mIconPath;
    private TextView                     mRoomView;
    /**
     * Loaded once in initView. Picker position i maps to mRoomList.get(i - 1), because position 0
     * is reserved for the whole family.
     */
    private List<BLRoomInfo>             mRoomList         = new ArrayList<BLRoomInfo>();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Order matters here: mIconPath is resolved before findView, which uses it to show or hide
        // the icon row, and the adapter is set before initView and QueryDeviceTask refresh it.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.add_module_scene_layout );
        setBackWhiteVisible();
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;

        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra( "INTENT_ROOM" );
        mSceneDetailInfo = (SceneDetailInfo) getIntent().getSerializableExtra( "INTENT_SCENE" );
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra( "INTENT_MODEL" );
        if ( mModuleInfo != null ) {
            // Icon falls back from the module's own icon to the scene's default icon; when both
            // are null, findView hides the icon row.
            mIconPath = mModuleInfo.getIconPath();
        }
        if ( mIconPath == null ) {
            mIconPath = mSceneDetailInfo.getDefaulticon();
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence( this );
        findView();
        setListener();
        setTitle( mSceneDetailInfo.getName() );
        // The adapter wraps mDeviceList directly, so later in-place changes show up after
        // notifyDataSetChanged.
        mDeviceAdpater = new DeviceAdpater( this, mDeviceList );
        mDevListView.setAdapter( mDeviceAdpater );
        initView();
        // First device load for the starting scope; it runs off the UI thread on the application's
        // shared executor.
        new QueryDeviceTask().executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );
    }

    private void findView() {
        mAllSelcectButton = (ImageView) findViewById( R.id.btn_all_select );
        mDevHintView = (TextView) findViewById( R.id.device_hint_view );
        mRoomView = (TextView) findViewById( R.id.room_view );
        mAllDeviceLayout = (LinearLayout) findViewById( R.id.select_all_layout );
        mModuleNameView = (InputTextView) findViewById( R.id.module_name_view );
        mDevListView = (ListView) findViewById( R.id.device_listview );
        mIconContent = (LinearLayout) findViewById( R.id.module_icon );
        mIconLayout = (RelativeLayout) findViewById( R.id.module_icon_content );
        mIconImage = (ImageView) findViewById( R.id.module_icon_content_img );
        // Visibility is decided only here, so a null path at startup keeps the icon row hidden for
        // the life of the screen.
        if ( mIconPath == null ) {
            mIconContent.setVisibility( View.GONE );
        } else {
            mIconContent.setVisibility( View.VISIBLE );
            mBlImageLoaderUtils.displayImage( mIconPath, mIconImage, null );
        }
    }

    private void setListener() {
        mAllDeviceLayout.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // Select-all toggle: if not every device is ticked, all are ticked; otherwise all
                // are cleared. With 3 devices and 1 ticked, a tap ticks all 3; a second tap clears
                // them.
                if ( mSelectDeviceList.size() != mDeviceList.size() ) {
                    mSelectDeviceList.clear();
                    mSelectDeviceList.addAll( mDeviceList );
                } else {
                    mSelectDeviceList.clear();
                }
                // The overridden notifyDataSetChanged also repaints the select-all button.
                mDeviceAdpater.notifyDataSetChanged();
            }
        } );
        mDevListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // A row tap flips that one device in or out of the selection.
                if ( mSelectDeviceList.contains( mDeviceList.get( position ) ) ) {
                    mSelectDeviceList.remove( mDeviceList.get( position ) );
                } else {
                    mSelectDeviceList.add( mDeviceList.get( position ) );
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        } );
        mRoomView.setOnClickListener( new OnSingleClickListener() {

            public void doOnClick( View v ) {
                // One extra slot for the whole family at index 0. With 2 rooms, items holds 3
                // entries, and if the current room is the second room, position becomes 2.
                String[] items = new String[mRoomList.size() + 1];
                int position = 0;
                items[0] = getString( R.string.str_place_whole_family );
                for ( int i = 1; i < items.length; i++ ) {
                    items[i] = mRoomList.get( i - 1 ).getName();
                    if ( mRoomInfo != null && mRoomList.get( i - 1 ).getRoomId().equals( mRoomInfo.getRoomId() ) ) {
                        position = i;
                    }
                }
                BLWheelViewAlert.showAlert( AddModuleSceneActivity.this, items, position,
                        new BLListAlert.OnItemClickLister() {

                            public void onClick( int position ) {
                                // Position 0 clears the room so the family name is shown; any
                                // other position maps back to mRoomList.get(position - 1).
                                if ( position == 0 ) {
                                    mRoomInfo = null;
                                    mRoomView.setText( mBlFamilyInfo.getName() );
                                    mDevHintView.setText( getString( R.string.str_appliances_room,
                                            mBlFamilyInfo.getName() ) );
                                } else {
                                    mRoomInfo = mRoomList.get( position - 1 );
                                    mRoomView.setText( mRoomInfo.getName() );
                                    mDevHintView.setText( getString( R.string.str_appliances_room, mRoomInfo.getName() ) );
                                }
                                // Reloads devices for the new scope. Its onPostExecute replaces
                                // the selection with the stored links (edit mode) or with nothing,
                                // so ticks made before the switch are not kept.
                                new QueryDeviceTask().executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );
                            }
                        } );
            }
        } );
        setRightButtonOnClickListener( R.string.str_common_finish, getResources().getColor( R.color.green ),
                new OnSingleClickListener() {

                    public void doOnClick( View v ) {
                        String moduleName = mModuleNameView.getTextString();
                        // The name is validated and then handed to SaveTask as its single
                        // parameter.
                        if ( check( moduleName ) ) {
                            new SaveTask().executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR, moduleName );
                        }
                    }
                } );
        mIconLayout.setOnClickListener( new View.OnClickListener() {

            public void onClick( View v ) {
                // In edit mode the image library request carries the module id; in add mode no id
                // is set.
                UpdateTypeBean temp = new UpdateTypeBean();
                temp.setUpdateCmd( ImageLibCmd.UPDATE_CMD_DEVICE );
                if ( mModuleInfo != null ) {
                    temp.setId( mModuleInfo.getModuleId() );
                }
                temp.setIdType( String.valueOf( 1 ) );
                Intent intent = new Intent( AddModuleSceneActivity.this, ImageLibMainActivity.class );
                intent.putExtra( "imagelib_update_cmd", temp );
                // The chosen image comes back through onActivityResult under EDIT_ICON.
                startActivityForResult( intent, EDIT_ICON );
            }
        } );
    }

    /**
     * Returns false with a toast when the name is null or empty, or when no device is ticked;
     * SaveTask only starts when this returns true.
     */
    private boolean check( String moduleName ) {
        if ( TextUtils.isEmpty( moduleName ) ) {
            BLCommonUtils.toastShow( this, R.string.str_settings_enter_place_name );
            return false;
        }
        if ( mSelectDeviceList.size() <= 0 ) {
            BLCommonUtils.toastShow( this, R.string.str_scene_batch_choose_appliances );
            return false;
        }
        return true;
    }

    private void initView() {
        if ( mModuleInfo != null ) {
            // In edit mode the stored module name is prefilled; otherwise the scene's name is
            // used.
            mModuleNameView.setText( mModuleInfo.getName() );
        } else {
            mModuleNameView.setText( mSceneDetailInfo.getName() );
        }
        // The hint and the room label both fall back to the family name when no room is chosen.
        if ( mRoomInfo != null ) {
            mDevHintView.setText( getString( R.string.str_appliances_room, mRoomInfo.getName() ) );
        } else {
            mDevHintView.setText( getString( R.string.str_appliances_room, mBlFamilyInfo.getName() ) );
        }
        if ( mRoomInfo != null ) {
            mRoomView.setText( mRoomInfo.getName() );
        } else {
            mRoomView.setText( mBlFamilyInfo.getName() );
        }
        try {
            // On SQLException mRoomList stays empty, so the room picker offers only the
            // whole-family entry.
            FamilyRoomRelationDao dao = new FamilyRoomRelationDao( getHelper() );
            mRoomList.clear();
            mRoomList.addAll( dao.queryFamilyAllRoomList( mBlFamilyInfo.getFamilyId() ) );
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        mModuleNameView.setMaxLength( 50 );
    }

    /**
     * Builds the lists in private fields on the worker thread and publishes them in onPostExecute,
     * so the shared lists are only changed on the UI thread; each run uses a new instance.
     */
    private class QueryDeviceTask extends AsyncTask<Void, Void, Void> {

        List<BLModuleInfo> newModuleList = new ArrayList<BLModuleInfo>();

        List<BLModuleInfo> newSelectList = new ArrayList<BLModuleInfo>();

        @Override
        protected Void doInBackground( Void... params ) {
            // Without a family, both result lists stay empty and onPostExecute clears the screen's
            // lists.
            if ( mBlFamilyInfo != null ) {
                try {
                    newModuleList = new ArrayList<BLModuleInfo>();
                    BLModuleInfoDao moduleDao = new BLModuleInfoDao( getHelper() );
                    List<BLModuleInfo> moduleList;
                    // With no room the whole family's modules are queried; otherwise only the
                    // chosen room's.
                    if ( mRoomInfo == null ) {
                        moduleList = moduleDao.queryFamilyAllModuleList( mBlFamilyInfo.getFamilyId() );
                    } else {
                        moduleList = moduleDao.queryModuleListByFamilyId( mBlFamilyInfo.getFamilyId(),
                                mRoomInfo.getRoomId() );
                    }

                    for ( int i = 0; i < moduleList.size(); i++ ) {
                        // A module skips the profile check only when it is one of the listed RM
                        // types and the scene's interface list contains "pwr". For example, RM_AC
                        // with "pwr" is added directly, while RM_AC without "pwr", or any other
                        // type, must pass hasStatisticsGuid.
                        if ( (moduleList.get( i ).getType() != BLModuleType.RM_AC
                                && moduleList.get( i ).getType() != BLModuleType.RM_CURTAIN
                                && moduleList.get( i ).getType() != BLModuleType.RM_LAMP
                                && moduleList.get( i ).getType() != BLModuleType.RM_LAMP_RADIO
                                && moduleList.get( i ).getType() != BLModuleType.RM_CURTAIN_RADIO
                                && moduleList.get( i ).getType() != BLModuleType.RM_TC_1
                                && moduleList.get( i ).getType() != BLModuleType.RM_TC_2
                                && moduleList.get( i ).getType() != BLModuleType.RM_TC_3
                                )
                                || !mSceneDetailInfo.getBliflist().contains( "pwr" ) ) {
                            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByDid( moduleList.get( i )
                                    .getDid() );
                            // Only the first suid's interface list is checked. A missing profile
                            // or a null list leaves the module out.
                            if ( profileInfo != null && profileInfo.getSuids().get( 0 ).getIntfsList() != null ) {
                                if ( hasStatisticsGuid( profileInfo.getSuids().get( 0 ).getIntfsList() ) ) {
                                    newModuleList.add( moduleList.get( i ) );
                                }
                            }
                        } else {
                            newModuleList.add( moduleList.get( i ) );
                        }
                    }

                    // Cleared first so that add mode ends with no preselection.
                    newSelectList.clear();
                    // 编辑模式
                    if ( mModuleInfo != null ) {
                        // Each stored link takes the first module in newModuleList with the same
                        // module id. Links to modules that were filtered out or lie outside the
                        // current room are dropped, and the resulting order follows the links.
                        List<BLModuleDevInfo> moduleDevList = new BLModuleDevTableDao( getHelper() ).queryModuleDevList( mModuleInfo
                                .getModuleId() );
                        for ( BLModuleDevInfo blModuleDevInfo : moduleDevList ) { // 已选择的列表
                            for ( int i = 0; i < newModuleList.size(); i++ ) { // 所有可选择的列表
                                if ( newModuleList.get( i ).getModuleId().equals( blModuleDevInfo.getDevModuleId() ) ) {
                                    newSelectList.add( newModuleList.get( i ) );
                                    break;
                                }
                            }
                        }
                    }

                } catch ( SQLException e ) {
                    // Modules added before an SQLException are still published by onPostExecute.
                    e.printStackTrace();
                }

            }
            return null;
        }

        /**
         * Returns true at the first interface that also appears in the scene's interface list; an
         * empty intfsList gives false.
         */
        private boolean hasStatisticsGuid( List<String> intfsList ) {
            for ( int i = 0; i < intfsList.size(); i++ ) {
                if ( mSceneDetailInfo.getBliflist().contains( intfsList.get( i ) ) ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute( Void result ) {
            super.onPostExecute( result );
            // The lists are replaced in place because the adapter holds mDeviceList itself.
            mDeviceList.clear();
            mDeviceList.addAll( newModuleList );
            mSelectDeviceList.clear();
            mSelectDeviceList.addAll( newSelectList );
            mDeviceAdpater.notifyDataSetChanged();
        }

    }

    /**
     * Adapter over the shared mDeviceList. The resource ids passed to super are 0 because getView
     * inflates its own row layout.
     */
    private class DeviceAdpater extends ArrayAdapter<BLModuleInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;

        public DeviceAdpater( Context context, List<BLModuleInfo> objects ) {
            super( context, 0, 0, objects );
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence( context );
        }

        /**
         * Every refresh also updates the select-all icon, which shows chosen only when the
         * selection is non-empty and matches the device count; 0 devices with 0 ticked shows
         * unchosen.
         */
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if ( mSelectDeviceList.size() != 0 && mSelectDeviceList.size() == mDeviceList.size() ) {
                mAllSelcectButton.setBackgroundResource( R.drawable.icon_chosen );
            } else {
                mAllSelcectButton.setBackgroundResource( R.drawable.icon_unchose );
            }
        }

        public View getView( final int position, View convertView, ViewGroup parent ) {
            ViewHolder holder;
            // A new row view is inflated and its holder stored in the tag only when no recycled
            // view is given.
            if ( convertView == null ) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate( R.layout.device_select_item_layout, null );
                holder.deivceIconView = (ImageView) convertView.findViewById( R.id.device_icon_view );
                holder.selectView = (ImageView) convertView.findViewById( R.id.icon_select_view );
                holder.deivceNameView = (TextView) convertView.findViewById( R.id.device_name_tv );
                convertView.setTag( holder );
            }

            // The holder is read back from the tag for both new and recycled rows.
            holder = (ViewHolder) convertView.getTag();
            BLModuleInfo devInfo = getItem( position );
            if ( devInfo != null ) {
                holder.deivceNameView.setText( devInfo.getName() );
                mBlImageLoaderUtils.displayImage( devInfo.getIconPath(), holder.deivceIconView, null );
            }

            // The tick mark is set on every bind so that recycled rows do not keep the previous
            // row's state.
            if ( mSelectDeviceList.contains( getItem( position ) ) ) {
                holder.selectView.setBackgroundResource( R.drawable.icon_chosen );
            } else {
                holder.selectView.setBackgroundResource( R.drawable.icon_unchose );
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView deivceIconView;
            TextView  deivceNameView;
            ImageView selectView;
        }

    }

    /**
     * A two-request save: first a timestamp and key, then the signed module post. The result
     * decides whether local data is written.
     */
    private class SaveTask extends AsyncTask<String, Void, CreateModuleResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown before the network work and dismissed in onPostExecute whatever
            // the outcome.
            progressDialog = BLProgressDialog.createDialog( AddModuleSceneActivity.this, null );
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground( String... params ) {
            BLHttpGetAccessor getAccessor = new BLHttpGetAccessor( AddModuleSceneActivity.this );
            RequestTimestampResult timestampResult = getAccessor.execute( BLApiUrls.Family.FAMILY_REQUEST_TIMESTAMP(),
                    null, RequestTimestampResult.class );
            // A null result or a non-zero error makes the task return null, so onPostExecute only
            // dismisses the dialog and the user stays on this screen.
            if ( timestampResult != null && timestampResult.getError() == 0 ) {
                String moduleName = params[0];
                CreateModuleParam blConstructorModuleParam = new CreateModuleParam();
                blConstructorModuleParam.setUserid( AppContents.getUserInfo().getUserId() );
                blConstructorModuleParam.setVersion( mBlFamilyInfo.getVersion() );
                ModuleInfo moduleInfo = new ModuleInfo();
                // The module id is sent only when editing; a new module takes the id from the
                // response, which createMode reads.
                if ( mModuleInfo != null ) {
                    moduleInfo.setModuleid( mModuleInfo.getModuleId() );
                }
                moduleInfo.setFamilyid( mBlFamilyInfo.getFamilyId() );
                // Module type SCENE here matches setType(BLModuleType.SCENE) on the local record in
                // createMode.
                moduleInfo.setModuletype( BLModuleType.SCENE );
                moduleInfo.setName( moduleName );
                if ( mRoomInfo != null ) {
                    moduleInfo.setRoomid( mRoomInfo.getRoomId() );
                }
                // Same icon fallback as createMode, so the server and the local record agree.
                if ( mIconPath != null ) {
                    moduleInfo.setIcon( mIconPath );
                } else {
                    moduleInfo.setIcon( mSceneDetailInfo.getDefaulticon() );
                }
                // Scene actions go into extend as JSON only when there are any.
                if ( !mSceneDetailInfo.getSceneactions().isEmpty() ) {
                    String extendStr = JSON.toJSONString( mSceneDetailInfo.getSceneactions() );
                    moduleInfo.setExtend( extendStr );
                }
                moduleInfo.setScenetype( mSceneDetailInfo.getScenetype() );
                // One moduledev entry per ticked device: its did plus a JSON content holding that
                // device's own module id.
                for ( BLModuleInfo blModuleInfo : mSelectDeviceList ) {
                    ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                    moduleContent.setDid( blModuleInfo.getDid() );
                    BLModuleSceneContent blModuleSceneContent = new BLModuleSceneContent();
                    blModuleSceneContent.setModuleId( blModuleInfo.getModuleId() );
                    moduleContent.setContent( JSON.toJSONString( blModuleSceneContent ) );
                    moduleInfo.getModuledev().add( moduleContent );
                }
                blConstructorModuleParam.setModuleinfo( moduleInfo );
                if ( mModuleInfo != null ) {
                    // Edit mode only: movetype 2 with a null new room for the whole family, and 1
                    // with the room id when a room is chosen.
                    blConstructorModuleParam.setMovetype( mRoomInfo == null ? 2 : 1 );
                    blConstructorModuleParam.setNewroomid( mRoomInfo == null ? null : mRoomInfo.getRoomId() );
                }
                // The single json string feeds both the encrypted body and the MD5 signature, so
                // both describe the same content.
                String json = JSON.toJSONString( blConstructorModuleParam );
                byte[] data = BLEncryptUtils.aesNoPadding( timestampResult.getKey(), json );
                UserHeadParam head = new UserHeadParam( timestampResult.getTimestamp(), BLEncryptUtils.MD5String( json
                        + SIGN_SALT + timestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId() ) );
                head.setLoginsession( AppContents.getUserInfo().getSession() );
                head.setUserid( AppContents.getUserInfo().getUserId() );
                head.setFamilyid( mBlFamilyInfo.getFamilyId() );
                // Add mode and edit mode post to different endpoints with the same body and
                // header.
                String url = mModuleInfo == null ? BLApiUrls.Family.ADD_MODULE() : BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM();
                FamilyHttpPostAccesser postAccesser = new FamilyHttpPostAccesser( AddModuleSceneActivity.this );
                return postAccesser.execute( url, mBlFamilyInfo.getFamilyId(), head, data, CreateModuleResult.class );
            }
            return null;
        }

        @Override
        protected void onPostExecute( CreateModuleResult result ) {
            super.onPostExecute( result );
            progressDialog.dismiss();
            // On success the local records are written first; then the family version is replaced
            // with the one returned and persisted, and the home page is opened with the room
            // before this screen closes.
            if ( result != null && result.getError() == 0 ) {
                createMode( result );
                mBlFamilyInfo.setVersion( result.getVersion() );
                mApplication.mBLFamilyManager.updateFamilyInfo( getHelper(), mBlFamilyInfo );
                Intent intent = new Intent();
                if ( mRoomInfo != null ) {
                    intent.putExtra( "INTENT_ROOM", mRoomInfo );
                }
                intent.setClass( AddModuleSceneActivity.this, HomePageActivity.class );
                startActivity( intent );
                back();
            }
        }
    }

    /**
     * Mirrors the saved module into the local database: the module row, its device links and, when
     * present, its scene actions.
     */
    private void createMode( CreateModuleResult result ) {
        try {
            BLModuleInfo moduleInfo = new BLModuleInfo();
            moduleInfo.setFamilyId( mBlFamilyInfo.getFamilyId() );
            // Edit mode keeps the existing id; add mode uses the id assigned in the response.
            moduleInfo.setModuleId( mModuleInfo != null ? mModuleInfo.getModuleId() : result.getModuleid() );
            // The name is read again from the input view, which still holds the value that was
            // sent.
            moduleInfo.setName( mModuleNameView.getTextString() );
            if ( mIconPath != null ) {
                moduleInfo.setIconPath( mIconPath );
            } else {
                moduleInfo.setIconPath( mSceneDetailInfo.getDefaulticon() );
            }
            if ( mRoomInfo != null ) {
                moduleInfo.setRoomId( mRoomInfo.getRoomId() );
            }
            moduleInfo.setType( BLModuleType.SCENE );
            moduleInfo.setSceneType( mSceneDetailInfo.getScenetype() );
            new BLModuleInfoDao( getHelper() ).createOrUpdate( moduleInfo );
            BLModuleDevTableDao dao = new BLModuleDevTableDao( getHelper() );
            // In edit mode the old links are deleted before the current selection is inserted, so
            // devices that were unticked no longer stay linked.
            if ( mModuleInfo != null ) {
                dao.deleteByModuleId( mModuleInfo.getModuleId() ); // 删除旧的关系
            }
            for ( BLModuleInfo blModuleInfo : mSelectDeviceList ) {
                BLModuleDevInfo entity = new BLModuleDevInfo();
                entity.setDid( blModuleInfo.getDid() );
                entity.setDevModuleId( blModuleInfo.getModuleId() );
                entity.setModuleId( moduleInfo.getModuleId() );
                dao.createOrUpdate( entity );
            }
            // Actions are only rewritten when the scene has any. In edit mode the old actions are
            // removed first, and each action is inserted through createIfNotExists.
            if ( !mSceneDetailInfo.getSceneactions().isEmpty() ) {
                BLActionsInfoDao actionsInfoDao = new BLActionsInfoDao( getHelper() );
                if ( mModuleInfo != null ) {
                    actionsInfoDao.deleteModuleActionsInfo( mModuleInfo.getModuleId() );
                }
                for ( SceneActionInfo actionInfo : mSceneDetailInfo.getSceneactions() ) {
                    BLActionsInfo entity = new BLActionsInfo();
                    entity.setModuleId( moduleInfo.getModuleId() );
                    entity.setActionName( actionInfo.getActionname() );
                    entity.setIconPath( actionInfo.getActionicon() );
                    entity.setExtend( JSON.toJSONString( actionInfo.getBlifrelated() ) );
                    actionsInfoDao.createIfNotExists( entity );
                }
            }

        } catch ( SQLException e ) {
            // An SQLException stops the remaining writes but keeps those already made; the caller
            // goes on to update the family version anyway.
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if ( requestCode == EDIT_ICON && resultCode == Activity.RESULT_OK ) {
            // When the result carries no INTENT_PHONE extra, the previous icon path is kept.
            mIconPath = data.getStringExtra( "INTENT_PHONE" ) == null ? mIconPath : data.getStringExtra( "INTENT_PHONE" );
            if ( mIconPath != null ) {
                mBlImageLoaderUtils.displayImage( mIconPath, mIconImage, null );
            }
        }
    }

}
