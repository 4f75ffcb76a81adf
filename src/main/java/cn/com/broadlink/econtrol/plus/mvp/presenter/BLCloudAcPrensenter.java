/*
 * Manages one cloud air-conditioner infrared code file: it maps a code URL to a local file under
 * CONCODE_PATH, downloads and saves that file if it is absent, then hands the file to BLIrdaConLib
 * to read product info or build IR output for a given state. getCloudAcModule either parses the
 * cached file at once or starts DownLoadCodeTask, which runs downLoadIrCodeSyn in the background
 * and calls the listener back from onPostExecute. The URL and path are static fields, so all
 * instances share whichever values init or setmCodeUrl set last.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.sdk.BLLet;

import java.io.File;

public class BLCloudAcPrensenter {
    public interface LoadIrCodeListener{
        void complete(BLIrdaConProduct mIRModuleInfo);
    }


    /**
     * The file name is the MD5 of the URL, so each distinct URL gets its own cached file in the
     * same directory.
     */
    private static String mCodePath ;

    private Context mContext;
    private BLIrdaConLib   mBLIrdaConLibPareser;
    private static  String mCodeUrl;

    private BLCloudAcPrensenter(Context context){
        this.mContext = context;
        this.mBLIrdaConLibPareser = new BLIrdaConLib();
    }

    /**
     * A null URL leaves the previous static URL and path in place, so the new instance still
     * points at the last code file that was set.
     */
    public  static BLCloudAcPrensenter init(Context context, String codeUrl){
        if(codeUrl!=null){
            mCodeUrl=codeUrl;
            mCodePath = BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(codeUrl);
        }

        return new BLCloudAcPrensenter(context);
    }

    public void setmCodeUrl(String codeUrl) {
        if(codeUrl!=null){
            mCodeUrl=codeUrl;
            mCodePath = BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(codeUrl);
        }
    }
    /**
     * 云端码文件是否存在
     */
    public boolean cloudAcCodeExit(){
        File file = new File(mCodePath);
        return file.exists();
    }

    public String cloudAcCodePath(){
        return mCodePath;
    }

    /**
     * 获取云端码的设备信息
     */
    public void  getCloudAcModule(LoadIrCodeListener listener){
        // With a cached file, the listener runs synchronously on the caller's thread. Otherwise it
        // runs later from onPostExecute. Without a listener, nothing is downloaded.
        if(cloudAcCodeExit()){
            if(listener!=null){
                listener.complete(mBLIrdaConLibPareser.irda_con_get_info(mCodePath));
            }
        }
        else {
            if(listener!=null){
                downLoadIrCodeAsyn(listener);
            }
        }
    }

    /**
     * 获取红外指令
     * @param type 指令类型
     * @param powerState
     * @param tmep
     * @param model
     * @param wind
     * @param direct
     */
    public  byte[]   getAcIrCode(int type, int powerState, int tmep, int model , int wind, int direct){
        BLIrdaConState mBLIrdaConState = new BLIrdaConState();
        mBLIrdaConState.status = powerState;
        mBLIrdaConState.temperature = tmep;
        mBLIrdaConState.mode = model;
        mBLIrdaConState.wind_speed = wind;
        mBLIrdaConState.wind_direct = direct;
        // Hour and minute are taken from the device clock at the moment of the call, not from the
        // caller.
        mBLIrdaConState.hour = BLDateUtils.getCurrrentHour();
        mBLIrdaConState.minute = BLDateUtils.getCurrrentMin();
        return   getAcIrCode(type,mBLIrdaConState);
    }

    /**
     * 获取红外指令
     * @param type 指令类型
     * @param state
     */
    public  byte[]   getAcIrCode(int type, BLIrdaConState state ){
        // Returns whatever the library produces for the stored path, the command type, the fixed
        // value 38 and the state.
        return mBLIrdaConLibPareser.irda_low_data_output(mCodePath, type, 38, state);
    }

    /**
     * 异步下载码库
     */
    public void downLoadIrCodeAsyn(LoadIrCodeListener listener){
        new DownLoadCodeTask( listener).execute();
    }


    /**
     * 同步下载码库，文件已存在时直接返回成功
     */
    public boolean downLoadIrCodeSyn() {

        boolean isSuccess = false;

        byte[] data = null;

        String codeUrl = mCodeUrl;
        // Rebuilds the path with the same formula as mCodePath, so an existing file returns true
        // before any header or network work.
        File codefile = new File(BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(codeUrl));
        if (codefile.exists()) {
            return true;
        }

        UserHeadParam userHeadParam = new UserHeadParam();
        userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        userHeadParam.setLanguage(BLCommonUtils.getLanguage());
        userHeadParam.setLicenseid(BLLet.getLicenseId());
        userHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));

        userHeadParam.setSign(codeUrl.replaceAll("\\?.+", ""), null);
        HttpAccessor accessor = new HttpAccessor(mContext, HttpAccessor.METHOD_GET);
        data = accessor.execute(codeUrl, userHeadParam, null, byte[].class);

        if (data != null && data.length > 0) {
            // Only URLs accepted by isNewUrl are decrypted. The key comes from a fixed prefix plus
            // a per-file part taken from the URL. It is unwrapped by aeskeyDecrypt and then used
            // with a fixed IV and PKCS7 padding.
            if (BLFileUtils.isNewUrl(codeUrl)) {
                // 解密
                String appEnAesKey = "AES_KEY_PREFIX_PLACEHOLDER" + BLFileUtils.getFileKeyByUrlNew(codeUrl);
                byte[] destKey = BLEncryptUtils.aeskeyDecrypt(appEnAesKey);
                data = BLEncryptUtils.aesPKCS7PaddingDecryptToByte(destKey, BLConstants.BYTES_RM_CODE_IV, data);
            }

            // Checked again because decryption may yield null or an empty array.
            if (data != null && data.length > 0) {
                String temp = new String(data);
                // Text containing "error" or "status" is treated as a server reply rather than
                // code data. It is not saved, and the method returns false.
                if (!(temp.contains("error") || temp.contains("status"))) {
                    BLFileUtils.saveBytesToFile(data, codefile);
                    isSuccess = true;
                }
            }
        }

        return isSuccess;
    }



    /**
     * 异步下载码库任务
     */
    private class DownLoadCodeTask extends AsyncTask<Void, Void, Boolean> {

        private LoadIrCodeListener downloadIrCodeListener;

        public DownLoadCodeTask(LoadIrCodeListener downloadIrCodeListener) {
            this.downloadIrCodeListener = downloadIrCodeListener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread, since the download blocks.
            return downLoadIrCodeSyn();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(downloadIrCodeListener!=null){
                // On success, the file just saved is parsed. On failure, the listener receives
                // null, so every listener must accept null.
                downloadIrCodeListener.complete(result?mBLIrdaConLibPareser.irda_con_get_info(mCodePath):null);

            }
            // Any failure, whether network, decryption or a rejected body, shows the same network
            // error toast.
            if (result == null || !result) {
                BLCommonUtils.toastShow(mContext, R.string.err_network);
            }
        }


    }


}
