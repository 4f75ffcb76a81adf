/*
 * Activity that lets the user browse, add, delete and pick images from two tabs: an official set
 * and a user-defined set. Each tab is a BaseFragment swapped into one container, and each exposes
 * an inner page as mCurrentFragment. That inner page supplies filter and file info, bitmap
 * processing and the edit-mode toggle. Fragments call the public methods here to start load,
 * delete and add jobs, and a picked URL is handed to setResult. Every job is an AsyncTask on
 * EControlApplication.FULL_TASK_EXECUTOR that sets isDoTaskNow and shows the shared progress
 * dialog until its onPostExecute. While that flag is set, tab switches and the edit button do
 * nothing.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageLibCmd;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageUrl;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.adapter.ImgGirdAdapter;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.offical.OfficalBaseFragment;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.user.UserBaseFragment;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment.user.UserIconFragment;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;

public class ImageLibMainActivity extends TitleActivity {

    private View.OnClickListener mTabOnClicklistener;

    private RadioGroup mTabContent;
    private RadioButton mTabOffical;
    private RadioButton mTabUser;

    /**
     * Tab fragment now in the container; null until the first switchView. It is volatile because
     * doInBackground methods read its inner page from worker threads.
     */
    private volatile BaseFragment mCurrentFragment;

    /**
     * Request codes passed to startActivityForResult in showAddItem and matched again in
     * onActivityResult.
     */
    private final static int FROMCAMERA = 1;// 拍照
    private final static int FROMALBUN = 2;

    /**
     * One dialog shared by every task: shown in onPreExecute and dismissed in onPostExecute. It is
     * created in attachView, so no task may start before onCreate finishes.
     */
    private volatile BLProgressDialog mProgressDialog;

    private String mTitle;

    /**
     * Request read from the "imagelib_update_cmd" extra; null when that extra is absent or not an
     * UpdateTypeBean. switchView and doResult treat null as UPDATE_CMD_NONE.
     */
    public volatile UpdateTypeBean requestImgInfo;
    /**
     * True while any task runs; written only on the main thread in onPreExecute and onPostExecute,
     * and read by switchView and the edit button.
     */
    public volatile boolean isDoTaskNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.imagelib_main);
        mTitle = getIntent().getStringExtra("INTENT_TITLE");
        // Only warns when there is no network; setup continues and later requests may fail.
        checkNetwork();
        // Order matters: prepareData fills requestImgInfo, which attachView reads. attachView
        // looks up the tab buttons that setListener registers on. switchView(0) needs those
        // buttons and a null mCurrentFragment.
        prepareData();
        attachView();
        setListener();

        switchView(0);
    }

    private void checkNetwork() {
        if (!BLCommonUtils.checkNetwork(getApplicationContext())) {
            Toast.makeText(this, R.string.str_err_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareData() {

        try {
            // A wrong extra type makes the cast throw ClassCastException; it is caught so the
            // activity still opens as if no request were given.
            requestImgInfo = (UpdateTypeBean) getIntent().getSerializableExtra("imagelib_update_cmd");
        } catch (Exception e) {
            requestImgInfo = null;
        }

        isDoTaskNow = false;

        mTabOnClicklistener = new View.OnClickListener() {
            public void onClick(View view) {
                // The cast holds because this listener is only registered on the two tab
                // RadioButtons.
                switch (((RadioButton) view).getId()) {
                    case R.id.imagelib_main_tabs_offical:
                        switchView(0);
                        break;
                    case R.id.imagelib_main_tabs_define:
                        switchView(1);
                        break;
                    default:
                        break;
                }
            }

        };

    }

    private void attachView() {
        if (!TextUtils.isEmpty(mTitle)) {
            setTitle(mTitle);
        } else {
            setTitle(R.string.iamgeLib_title_mid);
        }

        mTabContent = (RadioGroup) findViewById(R.id.imagelib_main_tabs);

        // With UPDATE_CMD_BUTTON the tab bar is hidden, so the user stays on the official tab
        // opened in onCreate.
        if (requestImgInfo != null && requestImgInfo.getUpdateCmd() == ImageLibCmd.UPDATE_CMD_BUTTON) {
            mTabContent.setVisibility(View.GONE);
        }

        mTabOffical = (RadioButton) findViewById(R.id.imagelib_main_tabs_offical);
        // Both tabs start unchecked and the fragment is reset to null, so the switchView(0) call
        // in onCreate creates the official fragment and checks its tab.
        mTabOffical.setChecked(false);
        mTabUser = (RadioButton) findViewById(R.id.imagelib_main_tabs_define);
        mTabUser.setChecked(false);
        mCurrentFragment = null;
        
        mProgressDialog = BLProgressDialog.createDialog(this, null);
    }

    /**
     * Puts the edit label back on the right button; DelImgJsonAndFileTask calls it when it leaves
     * edit mode so the label matches the grid.
     */
    public void changeRightButtonText() {
        getRightButton().setText(R.string.iamgeLib_title_right_edit);
    }

    private void setListener() {
        setLeftButtonOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                finish();
            }
        });

        setRightButtonOnClickListener(R.string.iamgeLib_title_right_edit, -1, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Button mRightButton = (Button) v;
                // Taps are ignored while a task runs, so the label and the inner page's mode are
                // changed together or not at all.
                if (!isDoTaskNow) {
                    // The next label is chosen by comparing the current text with the edit string:
                    // edit becomes done, anything else becomes edit. The inner page then toggles
                    // its own mode to match.
                    if (mRightButton.getText().equals(getString(R.string.iamgeLib_title_right_edit))) {
                        mRightButton.setText(R.string.str_done);
                    } else {
                        mRightButton.setText(R.string.iamgeLib_title_right_edit);
                    }
                    mCurrentFragment.mCurrentFragment.switchStatus();
                }
            }
        });

        mTabOffical.setOnClickListener(mTabOnClicklistener);

        mTabUser.setOnClickListener(mTabOnClicklistener);
    }

    // 0: official images tab, 1: user-defined images tab
    private void switchView(int tabIndex) {

        // No tab change while a task runs; the task's onPostExecute may still touch the fragment
        // it started with.
        if (isDoTaskNow) {
            return;
        }

        FragmentTransaction transaction;
        switch (tabIndex) {
            case 0:
                mTabOffical.setChecked(true);
                // Tapping the tab already shown returns before any transaction, so the existing
                // fragment and its loaded list are kept.
                if (mCurrentFragment == null || !(mCurrentFragment instanceof OfficalBaseFragment)) {
                    mCurrentFragment = new OfficalBaseFragment();
                    // The default page is the update command, or UPDATE_CMD_NONE without request info.
                    mCurrentFragment.setDefaultPage(requestImgInfo != null ? requestImgInfo.getUpdateCmd() : ImageLibCmd.UPDATE_CMD_NONE);
                } else {
                    return;
                }

                break;
            case 1:
                mTabUser.setChecked(true);
                if (mCurrentFragment == null || !(mCurrentFragment instanceof UserBaseFragment)) {
                    mCurrentFragment = new UserBaseFragment();
                    mCurrentFragment.setDefaultPage(requestImgInfo != null ? requestImgInfo.getUpdateCmd() : ImageLibCmd.UPDATE_CMD_NONE);
                } else {
                    return;
                }
                break;
        }

        if (mCurrentFragment != null) {

            // replace removes the previous tab fragment, so only one BaseFragment is attached at a
            // time.
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.imagelib_main_content, mCurrentFragment);

            transaction.commit();
        }
    }

    /**
     * Offers take photo (position 0) or choose from gallery (position 1). The result arrives in
     * onActivityResult, which starts the upload.
     */
    public void showAddItem() {
        BLListAlert.showAlert(ImageLibMainActivity.this, null,
                new String[]{getResources().getString(R.string.str_common_take_photo),
                        getResources().getString(R.string.str_common_choose_from_photos)},
                new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int position) {
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                                // The camera writes its full image to CACHE_PATH/temp.png through
                                // a content URI from the FileProvider with this authority.
                                // onActivityResult rebuilds the same path, so both places must
                                // keep the same file name.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ImageLibMainActivity.this,
                                        "cn.com.broadlink.econtrol.plus.fileprovider",
                                        new File(BLStorageUtils.CACHE_PATH, "temp.png")));
                                startActivityForResult(intent, FROMCAMERA);
                                break;
                            case 1:
                                intent = new Intent(Intent.ACTION_PICK);
                                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, FROMALBUN);
                                break;

                            default:
                                break;
                        }
                    }
                });

    }

    /**
     * When getOrther is UPDATE_CMD_NO_URL ("10"), the image is only downloaded and its local
     * path returned. Otherwise a URL containing "ownerlimit" is downloaded and re-uploaded, and
     * any other URL is returned as is.
     */
    public void setResult(String data) {
        // getOrther is a string, so the numeric command is converted with String.valueOf before
        // comparing.
        if (requestImgInfo != null && String.valueOf(ImageLibCmd.UPDATE_CMD_NO_URL).equals(requestImgInfo.getOrther())) {
            new TransferURLTask(false).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, data);
        } else {

            if (data.contains("ownerlimit")) {
                new TransferURLTask(true).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, data);
            } else {
                doResult(data);
            }

        }

    }

    /**
     * Turns a picked image URL into the value returned to the caller. It always downloads the
     * image first. When isOnlineCommon is set, it uploads the copy and returns a lookup URL for
     * the new server id; otherwise it returns the local path. A null result means the download
     * failed.
     */
    private class TransferURLTask extends AsyncTask<String, Void, String> {

        private boolean isOnlineCommon;

        public TransferURLTask(boolean isOnlineCommon) {
            this.isOnlineCommon = isOnlineCommon;
        }

        @Override
        protected void onPreExecute() {
            isDoTaskNow = true;
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String fileUrl = null;

            // ownerlimit 必须下载图片，再上传
            if (mCurrentFragment.mCurrentFragment instanceof UserIconFragment) {
                fileUrl = PicHttpMethod.downloadImage(ImageLibMainActivity.this, params[0],
                        ImageUrl.CHCHE_PATH_IMAGE_DOWN, Bitmap.CompressFormat.PNG);
            } else {
                fileUrl = PicHttpMethod.downloadImage(ImageLibMainActivity.this, params[0],
                        ImageUrl.CHCHE_PATH_IMAGE_DOWN, Bitmap.CompressFormat.JPEG);
            }

            // The upload is attempted only when the download produced a path.
            if (isOnlineCommon && fileUrl != null) {
                File file = new File(fileUrl);
                // The upload name is everything after the last separator, e.g. ".../down/abc.png"
                // gives "abc.png".
                String name = fileUrl.substring(fileUrl.lastIndexOf(File.separator) + 1);
                String responString = PicHttpMethod.uploadImage(ImageLibMainActivity.this,
                        ImageUrl.getAddImgFileUrl(true), file, name);
                // Renames "_id" keys to "id" so fastjson fills HttpResponse's id, e.g.
                // {"_id":"x1"} becomes {"id":"x1"}. The loop repeats until no "_id" remains.
                while (responString.contains("_id")) {
                    responString = responString.replace("_id", "id");
                }
                HttpResponse responsebean = null;
                try {
                    // A parse failure leaves the bean null, so the code falls through and returns
                    // the local downloaded path.
                    responsebean = JSON.parseObject(responString, HttpResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only status 0 counts as success; on any other status fileUrl stays the local
                // path.
                if (responsebean != null && responsebean.getStatus() == 0) {
                    fileUrl = ImageUrl.getFindImgFileUrlByKey(true, responsebean.getId());
                }
            }

            return fileUrl;
        }

        @Override
        protected void onPostExecute(String result) {
            // On a null result the dialog closes and the activity stays open, with no message
            // shown.
            mProgressDialog.dismiss();
            isDoTaskNow = false;
            if (result != null) {
                doResult(result);
            }
        }

    }

    /**
     * Reached from setResult directly or from TransferURLTask with a non-null value. It always
     * finishes the activity.
     */
    private void doResult(String data) {
        // Commands UPDATE_CMD_NONE to UPDATE_CMD_BUTTON return data as "INTENT_PHONE" with
        // RESULT_OK. Any other value finishes without setting a result, so the caller receives
        // RESULT_CANCELED.
        switch (requestImgInfo != null ? requestImgInfo.getUpdateCmd() : ImageLibCmd.UPDATE_CMD_NONE) {
            case ImageLibCmd.UPDATE_CMD_NONE:
            case ImageLibCmd.UPDATE_CMD_HOME:
            case ImageLibCmd.UPDATE_CMD_DEVICE:
            case ImageLibCmd.UPDATE_CMD_BUTTON:
                Intent intent = new Intent();
                intent.putExtra("INTENT_PHONE", data);
                ImageLibMainActivity.this.setResult(RESULT_OK, intent);
                finish();
                break;

            default:
                finish();
                break;
        }
    }

    /**
     * Loads the official or user image list using the inner page's filterInfo. On success it
     * replaces the contents of the caller's list and notifies the adapter. On a null result the
     * old list is kept. The refresh view is stopped either way.
     */
    private class GetImgJsonTask extends AsyncTask<Void, Void, ArrayList<HttpResponse.DataBean>> {

        private ArrayList<HttpResponse.DataBean> imgUrlList;

        private ImgGirdAdapter mGirdAdapter;

        private PtrClassicFrameLayout mRefrushView;

        private boolean isOffical;

        public GetImgJsonTask(ArrayList<HttpResponse.DataBean> imgUrlList, ImgGirdAdapter mGirdAdapter, PtrClassicFrameLayout mRefrushView,
                          boolean isOffical) {
            this.imgUrlList = imgUrlList;
            this.mGirdAdapter = mGirdAdapter;
            this.mRefrushView = mRefrushView;
            this.isOffical = isOffical;
        }

        @Override
        protected void onPreExecute() {
            isDoTaskNow = true;
            mProgressDialog.show();
            mRefrushView.setRefreshing();
        }

        @Override
        protected ArrayList<HttpResponse.DataBean> doInBackground(Void... params) {

            return PicHttpMethod.getImgJson(ImageLibMainActivity.this, isOffical,
                    mCurrentFragment.mCurrentFragment.filterInfo);
        }

        @Override
        protected void onPostExecute(ArrayList<HttpResponse.DataBean> result) {

            if (result != null) {
                // The list passed in is changed in place rather than replaced, so anyone holding
                // the same list object, such as the adapter, sees the new items.
                imgUrlList.clear();
                imgUrlList.addAll(result);
                mGirdAdapter.notifyDataSetChanged();
            }
            mRefrushView.refreshComplete();
            mProgressDialog.dismiss();
            isDoTaskNow = false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // path stays null for cancelled or unmatched results, so no upload is started.
        String path = null;
        if (requestCode == FROMCAMERA && resultCode == RESULT_OK) {
            // With EXTRA_OUTPUT the camera returns no usable data intent; the photo is in the file
            // named in showAddItem.
            path = BLStorageUtils.CACHE_PATH + File.separator + "temp" + ".png";
        }
        if (requestCode == FROMALBUN && resultCode == RESULT_OK && data != null) {
            // The gallery returns a content URI, which getPhotoPath turns into a file path for
            // decoding.
            path = BLCommonUtils.getPhotoPath(this, data.getData());
        }

        if (path != null) {
            newAddImgTask(path);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public entry for a list load; the caller supplies the list, adapter and refresh view that
     * the task updates on the main thread.
     */
    public void newGetImgTask(ArrayList<HttpResponse.DataBean> imgUrlList, ImgGirdAdapter mGirdAdapter,
                              PtrClassicFrameLayout mRefrushView, boolean isOffical) {

        new GetImgJsonTask(imgUrlList, mGirdAdapter, mRefrushView, isOffical)
                .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private void newAddImgTask(String path) {
        new AddImgJsonAndFileTask(path).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Public entry for deleting one image; the task removes dataBean from imgUrlList only after
     * the server reports success.
     */
    public void newDelImgTask(ArrayList<HttpResponse.DataBean> imgUrlList, ImgGirdAdapter mGirdAdapter,
                              PtrClassicFrameLayout mRefrushView, HttpResponse.DataBean dataBean) {

        new DelImgJsonAndFileTask(imgUrlList, mGirdAdapter, mRefrushView, dataBean)
                .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Deletes an image's record and file through PicHttpMethod. On success it drops the bean from
     * the list and may leave edit mode; on false or null the list is left unchanged.
     */
    private class DelImgJsonAndFileTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<HttpResponse.DataBean> imgUrlList;

        private ImgGirdAdapter mGirdAdapter;

        private PtrClassicFrameLayout mRefrushView;

        private HttpResponse.DataBean dataBean;

        public DelImgJsonAndFileTask(ArrayList<HttpResponse.DataBean> imgUrlList, ImgGirdAdapter mGirdAdapter,
                                     PtrClassicFrameLayout mRefrushView, HttpResponse.DataBean dataBean) {
            this.imgUrlList = imgUrlList;
            this.mGirdAdapter = mGirdAdapter;
            this.mRefrushView = mRefrushView;
            this.dataBean = dataBean;
        }

        @Override
        protected void onPreExecute() {
            isDoTaskNow = true;
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return PicHttpMethod.delImgJsonAndFile(ImageLibMainActivity.this, false, dataBean);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The Boolean may be null, so it is checked before unboxing.
            if (result != null && result) {
                imgUrlList.remove(dataBean);
                // Edit mode is left only when the activity was opened with request info. Without
                // request info the grid stays in edit mode after each deletion.
                if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_USER_DEFINED_EDIT) {
                    if (requestImgInfo != null) {
                        mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_USER_DEFINED_NONE);
                        changeRightButtonText();
                    }
                }
                mGirdAdapter.notifyDataSetChanged();
            }

            mProgressDialog.dismiss();
            isDoTaskNow = false;
        }

    }

    /**
     * Adds a camera or gallery image. It decodes the file, lets the inner page transform it, saves
     * it under CHCHE_PATH_IMAGE_UP and uploads it with the inner page's fileInfo. It returns the
     * server's true or false, or null on any exception.
     */
    private class AddImgJsonAndFileTask extends AsyncTask<Object, Void, Boolean> {

        private String path;

        private final int SERVER_DEFAULT_PIC_SIZE = 512;

        public AddImgJsonAndFileTask(String path) {
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            isDoTaskNow = true;
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Bitmap bitmap = null;
            File file = null;
            try {

                // Decodes with 1920 by 1080 as the size bounds, then passes the bitmap through the
                // inner page's dealBitmap before it is saved.
                bitmap = BLBitmapUtils.getBitmapFromFile(new File(path), 1920, 1080);
                bitmap = mCurrentFragment.mCurrentFragment.dealBitmap(bitmap);

                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // Names come from the current time in milliseconds, e.g. 1234567890123.jpg; the
                // icon page switches both format and extension to PNG.
                String fileName = System.currentTimeMillis() + ".jpg";

                if (mCurrentFragment.mCurrentFragment instanceof UserIconFragment) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    fileName = System.currentTimeMillis() + ".png";
                }

                // Quality is derived from the bitmap by getCompressQuality, not fixed.
                file = BLFileUtils.saveBitmapToFile(bitmap, compressFormat, BLFileUtils.getCompressQuality(bitmap),
                        ImageUrl.CHCHE_PATH_IMAGE_UP, fileName);
                return PicHttpMethod.addImgJsonAndFile(ImageLibMainActivity.this, false, file,
                        mCurrentFragment.mCurrentFragment.fileInfo);
            } catch (Exception e) {
                // Any failure while decoding, saving or uploading returns null, which
                // onPostExecute reports as a network error.
                e.getMessage();
                return null;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressDialog.dismiss();
            // There are three outcomes: null shows a network error, true asks the inner page to
            // reload, and false shows an image error.
            if (result == null) {
                Toast.makeText(ImageLibMainActivity.this, R.string.err_network, Toast.LENGTH_SHORT).show();
            } else if (result == true) {
                mCurrentFragment.mCurrentFragment.onRefrush(true);
            } else {
                Toast.makeText(ImageLibMainActivity.this, R.string.imagelib_error_img, Toast.LENGTH_SHORT).show();
            }
            isDoTaskNow = false;

        }

    }

}
