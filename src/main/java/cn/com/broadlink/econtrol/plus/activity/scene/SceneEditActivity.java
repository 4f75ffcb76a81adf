/*
 * Lets the user build or change a custom scene: a name, an icon and an ordered list of device
 * commands, each with a delay. It then saves the scene to the family cloud service and to the
 * local database. onCreate reads an optional existing module from the Intent and loads its stored
 * commands into mCmdDevList, which the list adapter shows directly. Child activities started for
 * result add, insert or replace commands, rename the scene, or supply an image that goes through
 * CropActivity and ends up as a local icon file. SaveContentTask uploads any new icon first, then
 * posts the encrypted, signed module, and on success updates the family version and rewrites the
 * module rows in the database.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.CropActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageLibCmd;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostFileAccessor;
import cn.com.broadlink.econtrol.plus.http.data.AddPicResult;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleResult;
import cn.com.broadlink.econtrol.plus.http.data.FilePostParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.UserIdParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLSceneDelayWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SceneEditActivity extends TitleActivity {

	/**
	 * NONE is 0, the same value as Activity.RESULT_CANCELED, so onActivityResult treats a
	 * cancelled child screen as nothing to do.
	 */
	private final static int	NONE 			= 0;
	/**
	 * PHOTOHRAPH (camera), PHOTOZOOM (gallery) and EDIT_ICON (image library) each hand an image to
	 * the crop screen, and only PHOTO_CODE, the crop result, sets the icon.
	 */
	private final static int	PHOTOHRAPH 		= 1;// 拍照
	private final static int	PHOTOZOOM 		= 2;
	private static final int	PHOTO_CODE 			= 3;

	/**
	 * EDIT_COMMAND, ADD_COMMAND and INSERT_COMMAND share one result path in editCmd and differ
	 * only in how the returned command is placed in the list.
	 */
	private final static int	EDIT_NAME 		= 4;
	private final static int	EDIT_COMMAND 	= 5;
	private final static int	ADD_COMMAND 	= 6;
	private final static int	INSERT_COMMAND 	= 7;
	private final static int	EDIT_ICON 		= 8;
	
	
	private LinearLayout			mIconLayout;
	private RelativeLayout			mNameLayout;
	private ImageView 				mSceneIconView;
	private TextView 				mSceneNameView;
	private String 					mName;
	/**
	 * Non-null means an existing scene is being edited. This decides the upload URL, the module id
	 * that is sent and stored, and whether old command rows are deleted when saving.
	 */
	private BLModuleInfo 			mModuleInfo;
	/**
	 * Taken from HomePageActivity's static field. Its version goes into the save request and is
	 * replaced by the version the server returns.
	 */
	private BLFamilyInfo 			mFamilyInfo;
	/**
	 * The adapter wraps this same list instance, so every add, set or remove followed by
	 * notifyDataSetChanged shows up on screen. List order is the order the commands are sent, and
	 * each item's extend string holds a BLCutomSceneCmdItemInfo as JSON.
	 */
	private List<BLModuleDevInfo>	mCmdDevList = new ArrayList<BLModuleDevInfo>();
	private ListView 				mCmdListView;
	private Button 					mAddCommandBtn;
	private SceneCmdAdapter			mSceneCmdAdapter;
	/**
	 * Set only after a crop succeeds. A non-empty value makes SaveContentTask upload this file
	 * before saving the scene.
	 */
	private String 					mNewIconPath; // 新的icon图标的路径
	/**
	 * Chooses what happens after a successful save: open the home page, or return the module to
	 * the caller.
	 */
	private boolean					mFromAddMore;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_scene_layout);
		setTitle(R.string.str_add_scene_custom_scene);
		setBackWhiteVisible();
		mFamilyInfo=HomePageActivity.mBlFamilyInfo;
		mModuleInfo=(BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mName=getIntent().getStringExtra("INTENT_NAME");
		mFromAddMore=getIntent().getBooleanExtra("INTENT_ACTION", false);
		// Order matters: views must be found before listeners are set, and initData fills
		// mCmdDevList before initView builds the adapter around it. refreshView runs last so the
		// button and list visibility match the loaded list.
		findView();
		setListener();
		initData();
		initView();
		refreshView();
	}


	private void findView() {
		mIconLayout = (LinearLayout) findViewById(R.id.icon_layout);
		mNameLayout = (RelativeLayout) findViewById(R.id.name_layout);
		mSceneIconView = (ImageView) findViewById(R.id.scene_icon_view);
		mSceneNameView = (TextView) findViewById(R.id.scene_name_view);
		mCmdListView = (ListView) findViewById(R.id.dev_listview);
		mAddCommandBtn = (Button) findViewById(R.id.btn_add_command);
	}
	

	private void setListener() {
		mIconLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				selectIcon();
			}
		});
		mNameLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("INTENT_NAME", mSceneNameView.getText().toString());
				intent.setClass(SceneEditActivity.this, SceneNameEditActivity.class);
				startActivityForResult(intent, EDIT_NAME);
			}
		});
		mAddCommandBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// ADD_COMMAND ignores the index, because editCmd appends the new command to the
				// end of the list.
				addCammendActivity(ADD_COMMAND, 0);
			}
		});
		setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				saveSceneContent();
			}
		});
	}


	/**
	 * Sends the caller's class name and the tapped position to the device picker. editCmd later
	 * reads INTENT_INDEX back from the result Intent, using 0 when it is absent.
	 */
	private void addCammendActivity(int requestCode, int index) {
		Intent intent=new Intent();
		intent.setClass(SceneEditActivity.this, SceneSelectDevListActivity.class);
		intent.putExtra("INTENT_CLASS", SceneEditActivity.class.getName());
		intent.putExtra("INTENT_INDEX", index);
		startActivityForResult(intent, requestCode);
	}


	private void initView() {
		mSceneNameView.setTextColor(getResources().getColor(R.color.bl_black_color));
		mSceneCmdAdapter = new SceneCmdAdapter(SceneEditActivity.this, mCmdDevList);
		// The footer is added before setAdapter, the order ListView has long required for header
		// and footer views.
		View footer=getLayoutInflater().inflate(R.layout.scene_cmd_list_footer_layout, null);
		mCmdListView.addFooterView(footer);
		mCmdListView.setAdapter(mSceneCmdAdapter);
		// An existing module's name wins over the INTENT_NAME extra.
		if(mModuleInfo!=null){
			mSceneNameView.setText(mModuleInfo.getName());
		}else {
			mSceneNameView.setText(mName);
		}
		View addCmdText = footer.findViewById(R.id.btn_add_command);
		addCmdText.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				addCammendActivity(ADD_COMMAND, 0);
			}
		});
        // The icon is loaded only for an existing module that has a path. A new scene keeps the
        // layout's default image until an icon is cropped.
        if (mModuleInfo != null && !TextUtils.isEmpty(mModuleInfo.getIconPath())) {
            BLImageLoaderUtils.getInstence(SceneEditActivity.this).displayImage(mModuleInfo.getIconPath(), mSceneIconView, null);
        }

	}

	/**
	 * With no commands, the standalone add button shows and the list hides; otherwise the reverse.
	 * The adapter calls this from notifyDataSetChanged, so every list change re-runs it.
	 */
	private void refreshView() {
		if(mCmdDevList.isEmpty()){
			mAddCommandBtn.setVisibility(View.VISIBLE);
			mCmdListView.setVisibility(View.GONE);
		}else {
			mAddCommandBtn.setVisibility(View.GONE);
			mCmdListView.setVisibility(View.VISIBLE);
		}
	}




	private void selectIcon() {
		BLListAlert.showAlert(SceneEditActivity.this, null, new String[] { getString(R.string.str_common_take_photo),
		        getString(R.string.str_common_choose_from_photos), getString(R.string.str_common_choose_from_imagelib) },
		    new BLListAlert.OnItemClickLister() {

			    @Override
			    public void onClick(int which) {
				    // The item order of the string array above sets which: 0 is the camera, 1 is
				    // the gallery, 2 is the image library.
				    switch (which) {
					    case 0:
					 		initCamera();
						    break;
					    case 1:
					 		startToImage();
						    break;
					    case 2:
					        startToImageLib();
					        break;
					    default:
						    break;
				    }
			    }
		    });
	}
    private void initCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
        // The camera writes straight to temp.png in the cache directory through a FileProvider
        // URI. The PHOTOHRAPH result later crops that same path, because the camera returns no
        // image data in the result Intent.
        Uri uri = FileProvider.getUriForFile(SceneEditActivity.this, "cn.com.broadlink.econtrol.plus.fileprovider", new File(BLStorageUtils.CACHE_PATH, "temp.png"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, PHOTOHRAPH);
    }

	private void startToImage(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The gallery returns the chosen image as a content URI in data.getData(), which is
		// handled as PHOTOZOOM.
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent,PHOTOZOOM);

	}

	private void startToImageLib(){
        UpdateTypeBean typeBean=new UpdateTypeBean();
		typeBean.setUpdateCmd(ImageLibCmd.UPDATE_CMD_DEVICE);
        // The module id is sent only when editing. The chosen picture comes back as a file path in
        // the INTENT_PHONE extra under EDIT_ICON.
        if (mModuleInfo != null) {
            typeBean.setId(mModuleInfo.getModuleId());
        }
        typeBean.setIdType(String.valueOf(1));
        typeBean.setOrther(String.valueOf(ImageLibCmd.UPDATE_CMD_NO_URL));
        Intent intent=new Intent(SceneEditActivity.this, ImageLibMainActivity.class);
        intent.putExtra("imagelib_update_cmd",typeBean);
        startActivityForResult(intent,EDIT_ICON);
    }

	/**
	 * A null command in the result leaves the list unchanged. Otherwise the command is placed by
	 * request code, and the adapter is refreshed so the view and the add button update.
	 */
	private void editCmd(int requestCode, Intent data){
		BLModuleDevInfo moduleDevInfo=(BLModuleDevInfo) data.getSerializableExtra("INTENT_OBJECT");
		int index=data.getIntExtra("INTENT_INDEX", 0);
		if(moduleDevInfo!=null){
			if(requestCode==EDIT_COMMAND){
				// 编辑
				BLCutomSceneCmdItemInfo lastItemInfo = JSON.parseObject(mCmdDevList.get(index).getExtend(),BLCutomSceneCmdItemInfo.class);
				if(lastItemInfo!=null){
					int lastDelay=lastItemInfo.getDelay();
					BLCutomSceneCmdItemInfo cmdItemInfo = JSON.parseObject(moduleDevInfo.getExtend(),BLCutomSceneCmdItemInfo.class);
					cmdItemInfo.setDelay(lastDelay);
					moduleDevInfo.setExtend(JSON.toJSONString(cmdItemInfo));
				}
				mCmdDevList.set(index, moduleDevInfo);
				
			}else if (requestCode==INSERT_COMMAND) {
				// 插入
				mCmdDevList.add(index, moduleDevInfo);
			}else {
				// 添加
				mCmdDevList.add(moduleDevInfo);
			}
			mSceneCmdAdapter.notifyDataSetChanged();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 用户没有进行有效的设置操作，返回
		if (resultCode == NONE){
			return;
		}
        // Command and name results are handled here without calling super. Only the image branch
        // below forwards to super.onActivityResult.
        if (requestCode == ADD_COMMAND || requestCode == INSERT_COMMAND || requestCode == EDIT_COMMAND) {
        	editCmd(requestCode, data);
		}else if(requestCode == EDIT_NAME){
			mSceneNameView.setText(data.getStringExtra("INTENT_NAME"));
		}else{
			if (requestCode == PHOTOHRAPH) {
				// This runs before the null check on data, because a camera that saved to
				// EXTRA_OUTPUT returns no data Intent.
				startPhotoZoom(null, BLStorageUtils.CACHE_PATH + File.separator + "temp.png");
			}
			
			if(data == null){
				return;
			}

			if (requestCode == PHOTOZOOM) {
				startPhotoZoom(data.getData(), null);
			}
			if(requestCode==EDIT_ICON && resultCode==RESULT_OK){
                String picPath=data.getStringExtra("INTENT_PHONE");
                startPhotoZoom(null,picPath);
            }
			// A crop result is loaded from the returned path, scaled to 300x300, clipped to a
			// circle, shown, and saved under a name made from the current milliseconds. That name
			// gives each crop its own file, whose path is kept for upload.
			if (requestCode == PHOTO_CODE && resultCode == RESULT_OK) {
				String resultPath = data.getStringExtra("data");
	            Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(resultPath));
	            bitmap=BLBitmapUtils.changBitmapSize(bitmap, 300, 300);
	            bitmap=BLBitmapUtils.toImageCircle(bitmap);
	            mSceneIconView.setImageDrawable(new BitmapDrawable(bitmap));
	            String filename = System.currentTimeMillis() + ".png";
	            BLFileUtils.saveBitmapToFile(bitmap, BLStorageUtils.CACHE_PATH, filename);
	            mNewIconPath = BLStorageUtils.CACHE_PATH + File.separator + filename;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}

	/**
	 * Callers pass either a URI or a file path and leave the other null. The crop target is
	 * 160x160, and the result returns as PHOTO_CODE.
	 */
	public void startPhotoZoom(Uri uri, String resultPath) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_CROP_X", 160);
		intent.putExtra("INTENT_CROP_Y", 160);
		intent.putExtra("INTENT_IMAGE_URI", uri);
		intent.putExtra("INTENT_IMAGE_PATH", resultPath);

		intent.setClass(this, CropActivity.class);
		startActivityForResult(intent, PHOTO_CODE);
	}
	
	/**
	 * Saving requires a non-empty name and at least one command. Either failure shows a toast and
	 * nothing is sent.
	 */
	private void saveSceneContent() {
		String name = mSceneNameView.getText().toString();
		if(TextUtils.isEmpty(name)){
			BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
			return;
		}
		if(mCmdDevList.isEmpty()){
			BLCommonUtils.toastShow(this, R.string.scene_null_content);
			return;
		}
		new SaveContentTask().execute(name);
	}

	private void initData() {
        try {
		// Runs only when editing, and replaces the list with the rows stored for that module id.
		// If the query throws, the list keeps its earlier contents, which are empty in onCreate.
		if(mModuleInfo!=null){
			BLModuleDevTableDao devTableDao=new BLModuleDevTableDao(getHelper());
			List<BLModuleDevInfo> queryModuleDevList = devTableDao.queryModuleDevList(mModuleInfo.getModuleId());
			mCmdDevList.clear();
			mCmdDevList.addAll(queryModuleDevList);
		}
        } catch (Exception e) {
        }
	}


	/**
	 * Resource ids of 0 are passed because getView inflates its own layout. The backing list is
	 * mCmdDevList itself, so changes made through either are the same.
	 */
	private class SceneCmdAdapter extends ArrayAdapter<BLModuleDevInfo>{
		
		public SceneCmdAdapter(Context context, List<BLModuleDevInfo> list) {
			super(context, 0, 0, list);
		}

		/**
		 * Hooks refreshView into every data change, so adding the first command or removing the
		 * last one switches between the list and the add button.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			refreshView();
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				viewHolder=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.scene_cmd_list_item_layout, null);
				viewHolder.topView=(ImageView) convertView.findViewById(R.id.top_point_view);
				viewHolder.delayBtn=(Button) convertView.findViewById(R.id.delay_btn);
				viewHolder.cmdNameView=(TextView) convertView.findViewById(R.id.cmd_name_view);
				convertView.setTag(viewHolder);
			}else {
				viewHolder=(ViewHolder) convertView.getTag();
			}
			BLModuleDevInfo item = getItem(position); 
			final BLCutomSceneCmdItemInfo cmdItemInfo = JSON.parseObject(item.getExtend(),BLCutomSceneCmdItemInfo.class);
			// The first command is forced to a 0 delay, and the change is written back into the
			// item's extend JSON, so that is what gets saved. If the first item is deleted and the
			// next one had 2000 ms, that delay is reset to 0 when the row is next bound.
			if(position==0){
				// 第一条指令不延时
				if(cmdItemInfo!=null && cmdItemInfo.getDelay()!=0){
					cmdItemInfo.setDelay(0);
					getItem(position).setExtend(JSON.toJSONString(cmdItemInfo));
				}
				viewHolder.topView.setVisibility(View.VISIBLE);
				viewHolder.delayBtn.setVisibility(View.GONE);
			}else {
				viewHolder.topView.setVisibility(View.GONE);
				viewHolder.delayBtn.setVisibility(View.VISIBLE);
			}
			if(cmdItemInfo!=null){
				viewHolder.cmdNameView.setText(cmdItemInfo.getName());
				// Delays are in milliseconds. From 60000 up the label shows whole minutes by
				// integer division (90000 gives "1m"); below that it shows seconds as a float
				// (1500 gives "1.5s", 0 gives "0.0s").
				if(cmdItemInfo.getDelay()>59999){
					viewHolder.delayBtn.setText((String.valueOf(cmdItemInfo.getDelay()/60000))+"m");
				}else {
					viewHolder.delayBtn.setText(String.valueOf(cmdItemInfo.getDelay()/1000f)+"s");
				}
			}
			// Listeners are set again on every bind because recycled rows may belong to a
			// different position. Each one captures this bind's position and parsed cmdItemInfo.
			viewHolder.delayBtn.setOnClickListener(new OnSingleClickListener() {
				
				@Override
				public void doOnClick(View v) {
					selectDelayTimerAlert(getItem(position),cmdItemInfo);
				}
			});
			viewHolder.cmdNameView.setOnClickListener(new OnSingleClickListener() {
				
				@Override
				public void doOnClick(View v) {
					cmdEditAlert(position);
				}
			});
			return convertView;
		}

		/**
		 * The array order sets the action: 0 inserts before this position, 1 replaces this
		 * command, 2 deletes it at once without asking.
		 */
		private void cmdEditAlert(final int position) {
			BLListAlert.showAlert(SceneEditActivity.this, null,
			    getResources().getStringArray(R.array.scene_more_action_array), new BLListAlert.OnItemClickLister() {
				    @Override
				    public void onClick(int which) {
					    switch (which) {
						    case 0:
							    addCammendActivity(INSERT_COMMAND, position);
							    break;
						    case 1:
							    addCammendActivity(EDIT_COMMAND, position);
							    break;
						    case 2:
							    mCmdDevList.remove(position);
								mSceneCmdAdapter.notifyDataSetChanged();
							    break;
						    default:
							    break;
					    }
				    }
			    });
		}
		
		/**
		 * Nothing happens when the item's extend JSON did not parse. Otherwise the chosen delay is
		 * serialized back into the item, and the refresh redraws its label.
		 */
		private void selectDelayTimerAlert(final BLModuleDevInfo moduleDevInfo, final BLCutomSceneCmdItemInfo cmdItemInfo) {
			if(cmdItemInfo==null){
				return;
			}
			BLSceneDelayWheelViewAlert.showAlert(SceneEditActivity.this, cmdItemInfo.getDelay(), new BLSceneDelayWheelViewAlert.OnValueSelectListener() {

				@Override
				public void onSelect(int delayValue) {
					cmdItemInfo.setDelay(delayValue);
					moduleDevInfo.setExtend(JSON.toJSONString(cmdItemInfo));
					mSceneCmdAdapter.notifyDataSetChanged();
				}
			});
		}

		private class ViewHolder {
			ImageView topView;
			Button delayBtn;
			TextView cmdNameView;
		}
		
	}
	

	/**
	 * 保存场景控制模块数据到服务器
	 */
	private class SaveContentTask extends AsyncTask<String, Void, CreateModuleResult> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute whether or not the save
		 * succeeded.
		 */
		private BLProgressDialog progressDialog;
		/**
		 * Built on the background thread and read in onPostExecute for the database write.
		 * AsyncTask runs onPostExecute after doInBackground finishes, so the value is set by then.
		 */
		private ModuleInfo cloudModuleInfo;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(SceneEditActivity.this, R.string.str_common_saving);
			progressDialog.show();
		}

		@Override
		protected CreateModuleResult doInBackground(String... params) {
			String iconPath=null;
			// A new icon must be uploaded first, and an upload failure aborts the whole save with
			// null. onPostExecute then only dismisses the dialog, and the screen stays open with
			// no message.
			if(!TextUtils.isEmpty(mNewIconPath)){
				// 新设置的icon图标，需要先上传到服务器
				iconPath=postPic();
				if(iconPath==null){
					return null;
				}
			}else {
				// Without a new icon the existing path is kept. A new scene with no icon sends a
				// null icon.
				if(mModuleInfo!=null){
					iconPath=mModuleInfo.getIconPath();
				}
			}
			// The timestamp result supplies the AES key and the timestamp used for both the body
			// encryption and the signature below.
			RequestTimestampResult signTimestamp = BLFamilyTimestampPresenter.getTimestamp(SceneEditActivity.this);
			if (signTimestamp != null && signTimestamp.getError() == 0) {
				String name = params[0];
				CreateModuleParam postParam = new CreateModuleParam();
				postParam.setUserid(AppContents.getUserInfo().getUserId());
				postParam.setVersion(mFamilyInfo.getVersion());// 设置家庭版本号
				cloudModuleInfo = new ModuleInfo();
				if(mModuleInfo!=null){
					cloudModuleInfo.setModuleid(mModuleInfo.getModuleId());
				}
				cloudModuleInfo.setFamilyid(mFamilyInfo.getFamilyId());
				
				cloudModuleInfo.setModuletype(BLModuleType.CUSTOM_SCENE);
				cloudModuleInfo.setName(name);
				cloudModuleInfo.setIcon(iconPath);
				cloudModuleInfo.setFlag(2);
				// Each command becomes one content entry holding its did, its sdid and its extend
				// JSON, in list order.
				for (BLModuleDevInfo devInfo : mCmdDevList) {
					ModuleInfo.ModuleContent content=new ModuleInfo.ModuleContent();
					content.setDid(devInfo.getDid());
					content.setSdid(devInfo.getSdid());
					content.setContent(devInfo.getExtend());
					cloudModuleInfo.getModuledev().add(content);
				}
				postParam.setModuleinfo(cloudModuleInfo);
				String contentString = JSON.toJSONString(postParam);
				// The JSON body is AES-encrypted with the server key. The header signature is an
				// MD5 of that same plaintext joined with a fixed string, the timestamp and the
				// user id.
				byte[] postContent = BLEncryptUtils.aesNoPadding(signTimestamp.getKey(), contentString);
				String uuidString = contentString + "SIGN_SALT_PLACEHOLDER" + signTimestamp.getTimestamp()
				        + AppContents.getUserInfo().getUserId();
				UserHeadParam userHeadParam = new UserHeadParam(signTimestamp.getTimestamp(), BLEncryptUtils.MD5String(uuidString));
				userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				userHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser createModuleAccesser = new FamilyHttpPostAccesser(SceneEditActivity.this);
				// A null mModuleInfo means a new scene and selects the add URL; otherwise the edit
				// URL is used.
				String url=mModuleInfo==null?BLApiUrls.Family.ADD_MODULE():BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM();
				return createModuleAccesser.execute(url,
				                                                                              mFamilyInfo.getFamilyId(), userHeadParam, postContent,
				                                                                              CreateModuleResult.class);
			}
			return null;
			
		}

		@Override
		protected void onPostExecute(CreateModuleResult result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				progressDialog.dismiss();
			}
			// On success the family takes the version the server returned, and the module and its
			// commands are written locally before leaving the screen. A null result or a non-zero
			// error leaves the user on the screen.
			if (result != null && result.getError() == 0) {
				mFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
				//update db module info and mid list
				BLModuleInfo moduleInfo=saveModuleInfoToDB(result,cloudModuleInfo);
				// Coming from "add more" opens the home page with page id 2. Otherwise the saved
				// module goes back to the caller, and is null if the database write failed.
				if(mFromAddMore){
					Intent intent=new Intent();
					intent.putExtra("INTENT_PAGE_ID", 2);
					intent.setClass(SceneEditActivity.this, HomePageActivity.class);
					startActivity(intent);
				}else {
					Intent data = new Intent();
					data.putExtra("INTENT_MODULE", moduleInfo);
					setResult(RESULT_OK, data);
				}
				back();
			}
		}

		/**
		 * The module id comes from the edited module or, for a new scene, from the server result.
		 * Old command rows are deleted and the current list is inserted under that id, so the
		 * stored rows match the list. A SQLException returns null.
		 */
		private BLModuleInfo saveModuleInfoToDB(CreateModuleResult result, ModuleInfo moduleInfo) {
			try {
				BLModuleInfo module=new BLModuleInfo();
				module.setModuleId(mModuleInfo!=null?mModuleInfo.getModuleId():result.getModuleid());
				module.setFamilyId(mFamilyInfo.getFamilyId());
				module.setName(moduleInfo.getName());
				module.setType(moduleInfo.getModuletype());
				module.setIconPath(moduleInfo.getIcon());
				BLModuleInfoDao moduleInfoDao=new BLModuleInfoDao(getHelper());
				moduleInfoDao.createOrUpdate(module);
				BLModuleDevTableDao moduleDevTableDao=new BLModuleDevTableDao(getHelper());
				if(mModuleInfo!=null){
					moduleDevTableDao.deleteByModuleId(mModuleInfo.getModuleId());
				}
				for (BLModuleDevInfo moduleDevInfo : mCmdDevList) {
					moduleDevInfo.setModuleId(module.getModuleId());
				}
				moduleDevTableDao.insertData(mCmdDevList);
				return module;
				
			} catch (SQLException e) {
				e.printStackTrace();
				return null;
			}
			
		}

		/**
		 * Uses the same key-and-signature scheme as the module save, but the encrypted body holds
		 * only the user id, and a language header is added. It returns the server's picture path,
		 * or null when the timestamp request or the upload fails.
		 */
		private String postPic() {
			RequestTimestampResult signTimestamp = BLFamilyTimestampPresenter.getTimestamp(SceneEditActivity.this);
			if (signTimestamp != null && signTimestamp.getError() == 0) {
				UserIdParam param = new UserIdParam();
				param.setUserid(AppContents.getUserInfo().getUserId());
				String jsonData = JSON.toJSONString(param);
				byte[] sendData = BLEncryptUtils.aesNoPadding(signTimestamp.getKey(), jsonData);
				String uuidString = jsonData + "SIGN_SALT_PLACEHOLDER" + signTimestamp.getTimestamp() + AppContents.getUserInfo().getUserId();
				UserHeadParam head = new UserHeadParam(signTimestamp.getTimestamp(), BLEncryptUtils.MD5String(uuidString));
				head.setLoginsession(AppContents.getUserInfo().getSession());
				head.setUserid(AppContents.getUserInfo().getUserId());
				head.setLanguage(BLCommonUtils.getLanguage());
				FilePostParam postParam = new FilePostParam();
				postParam.setText(sendData);
				postParam.setPicdata(new File(mNewIconPath));
				BLHttpPostFileAccessor fileAccessor = new BLHttpPostFileAccessor(SceneEditActivity.this);
				AddPicResult fileResult = fileAccessor.execute(BLApiUrls.Family.ADD_PIC(), head, postParam, AddPicResult.class);
				if (fileResult != null && fileResult.getError() == 0) {
					return fileResult.getPicpath();
				}
			}
			return null;
		}

		
		
		
	}
}
