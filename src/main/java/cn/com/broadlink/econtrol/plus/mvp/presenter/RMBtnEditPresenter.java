/*
 * Saves the buttons of one module to the family server and mirrors successful saves into the local
 * database. Both public edit methods call the listener's start on the caller thread. They then do
 * the network and database work on a new thread and post end back through a Handler with the
 * button list and the server result. That result is null when the timestamp request fails.
 * saveRMBtnCode always sends the whole button list as the module content, so the single-button
 * path first rebuilds that list from the database. A successful save also stores the returned
 * family version.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.Handler;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.RMBtnEditModel;
import cn.com.broadlink.econtrol.plus.mvp.view.RMBtnEditListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.List;

public class RMBtnEditPresenter implements RMBtnEditModel {
    /**
     * new Handler() binds to the constructing thread's Looper, so the presenter must be created on
     * a thread that has one; end callbacks run on that thread.
     */
    private Handler mHandler = new Handler();
    private BLModuleInfo     mModuleInfo;
    private BLFamilyInfo     mFamilyInfo;
    private Context          mContext;
    private DatabaseHelper   mHelper;
    private RMBtnEditListener mRMBtnEditListener;

    public RMBtnEditPresenter(Context context, DatabaseHelper dbHelper, BLFamilyInfo familyInfo, BLModuleInfo moduleInfo, RMBtnEditListener rmBtnEditListener) {
        mContext = context;
        mHelper = dbHelper;
        mFamilyInfo = familyInfo;
        mModuleInfo = moduleInfo;
        this.mRMBtnEditListener = rmBtnEditListener;
    }

    @Override
    public void editRMModuleBtn(final BLRmButtonInfo rmButtonInfo) {
        // Reads the module's stored buttons with this button's id and appends the edited button,
        // so the server gets the full list; if the query fails, the method returns without calling
        // start or end.
        final List<BLRmButtonInfo> btnList = queryBtnList(rmButtonInfo);
        if (btnList == null) {return;}
        btnList.add(rmButtonInfo);
        if (mRMBtnEditListener != null) {mRMBtnEditListener.start();}
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FamilyEditResult result = saveRMBtnCode(btnList);
                // Local version and database change only on error 0; otherwise end still runs with
                // the failing or null result and nothing local changes.
                if (result != null && result.getError() == 0) {
                    mFamilyInfo.setVersion(result.getVersion());
                    ((EControlApplication) mContext.getApplicationContext()).mBLFamilyManager.updateFamilyInfo(mHelper, mFamilyInfo);
                    createOrUpdateBtn(rmButtonInfo);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRMBtnEditListener != null) {
                            mRMBtnEditListener.end(btnList, result);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void editRMModuleBtnList(final List<BLRmButtonInfo> btnList) {
        if (mRMBtnEditListener != null) {mRMBtnEditListener.start();}
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FamilyEditResult result = saveRMBtnCode(btnList);
                if (result != null && result.getError() == 0) {
                    mFamilyInfo.setVersion(result.getVersion());
                    ((EControlApplication) mContext.getApplicationContext()).mBLFamilyManager.updateFamilyInfo(mHelper, mFamilyInfo);
                    // Unlike the single-button path, the module's local rows are replaced
                    // wholesale by the list that was sent.
                    updateBtnList(btnList);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRMBtnEditListener != null) {
                            mRMBtnEditListener.end(btnList, result);
                        }
                    }
                });
            }
        }).start();
    }

    private void createOrUpdateBtn(BLRmButtonInfo rmButtonInfo) {
        try {
            BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(mHelper);
            // SQLException is only printed, so end still reports the server result even if this
            // local write failed.
            btnInfoDao.createOrUpdateBtn(rmButtonInfo, mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void updateBtnList(List<BLRmButtonInfo> mRmButtonInfoList) {
        try {
            BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(mHelper);
            // Deletes every stored button of the module before writing the list, so buttons left
            // out of the list are removed locally.
            btnInfoDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
            btnInfoDao.createOrUpdateBtnListWithCode(mRmButtonInfoList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private FamilyEditResult saveRMBtnCode(final List<BLRmButtonInfo> mRmButtonInfoList) {
        // A failed or errored timestamp request yields null, which both callers treat as a failed
        // save.
        final RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (timestamp != null && timestamp.getError() == 0) {
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());

            // Version and family id come from HomePageActivity.mBlFamilyInfo, not mFamilyInfo, so
            // that static field must be set before saving.
            moduleParam.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

            ModuleInfo moduleinfo = new ModuleInfo();
            moduleinfo.setModuleid(mModuleInfo.getModuleId());
            moduleinfo.setFamilyid(mFamilyInfo.getFamilyId());
            moduleinfo.setModuletype(mModuleInfo.getType());
            moduleinfo.setName(mModuleInfo.getName());
            moduleinfo.setFollowdev(mModuleInfo.getFollowDev());
            moduleinfo.setIcon(mModuleInfo.getIconPath());
            moduleinfo.setRoomid(mModuleInfo.getRoomId());

            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mModuleInfo.getDid());
            // The full button list is serialised to JSON as one content entry under the module's
            // did.
            moduleContent.setContent(JSON.toJSONString(mRmButtonInfoList));
            moduleinfo.getModuledev().add(moduleContent);

            moduleParam.setModuleinfo(moduleinfo);

            String dataJson = JSON.toJSONString(moduleParam);

            // The body is AES-encrypted with the key from the timestamp response, while the
            // signature is an MD5 of the same plain JSON, a fixed string, the timestamp and the
            // user id.
            byte[] data = BLEncryptUtils.aesNoPadding(timestamp.getKey(), dataJson);
            String msign = BLEncryptUtils.MD5String(dataJson + "API_SIGN_KEY_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId());
            UserHeadParam headpParam = new UserHeadParam(timestamp.getTimestamp(), msign);
            headpParam.setLoginsession(AppContents.getUserInfo().getSession());
            headpParam.setUserid(AppContents.getUserInfo().getUserId());
            headpParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            return new FamilyHttpPostAccesser(mContext).execute(BLApiUrls.Family.EDIT_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(), headpParam, data, FamilyEditResult.class);
        }
        return null;
    }

    private List<BLRmButtonInfo> queryBtnList(BLRmButtonInfo rmButtonInfo) {
        List<BLRmButtonInfo> btnList = null;
        try {
            BLRmButtonInfoDao rmBtnDao = new BLRmButtonInfoDao(mHelper);
            // Any exception leaves btnList null, which makes editRMModuleBtn stop.
            btnList = rmBtnDao.queryBtnlistExBtn(mModuleInfo.getModuleId(), rmButtonInfo.getButtonId());
        } catch (Exception e) {
            return btnList;
        }
        return btnList;
    }
}
