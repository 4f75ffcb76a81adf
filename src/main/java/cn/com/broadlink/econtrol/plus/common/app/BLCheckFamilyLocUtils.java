/*
 * Decides what happens when the user tries to add a device to the current family. It checks
 * whether the family held in HomePageActivity.mBlFamilyInfo has a country set in its location and
 * whether the signed-in user is its admin, then opens a location tip screen, shows a no-permission
 * alert or opens the product category list. getInstance keeps one shared instance and rebuilds it
 * whenever a different activity is passed in, holding that activity only through a weak reference.
 * While the alert stored in mFamilyLocAlertDialog is showing, both entry points return early; its
 * dismiss listener clears the field again.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.family.NoLocTipActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductCategoryListActivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;

import java.lang.ref.WeakReference;

public class BLCheckFamilyLocUtils {

    private static volatile BLCheckFamilyLocUtils      instance;

    private                 WeakReference<BaseActivity> mCurrentActivity;
    private Dialog mFamilyLocAlertDialog;

    BLCheckFamilyLocUtils(BaseActivity activity){
        mCurrentActivity = new WeakReference<BaseActivity>(activity);

        if (mFamilyLocAlertDialog != null){
            mFamilyLocAlertDialog.dismiss();
            mFamilyLocAlertDialog = null;
        }
    }

    public static final BLCheckFamilyLocUtils getInstance(BaseActivity activity) {
        // A new instance replaces the old one when none exists or when the stored activity differs
        // from the argument, which includes the case where the old activity was collected and
        // get() now returns null.
        if (instance == null || (instance.mCurrentActivity != null && instance.mCurrentActivity.get() != activity)) {
            synchronized (BLCheckFamilyLocUtils.class) {
                instance = new BLCheckFamilyLocUtils(activity);
            }
        }
        return instance;
    }

    public void checkFamilyLoc(){
        if (mCurrentActivity.get() == null){
            return;
        }
        if (mFamilyLocAlertDialog != null){
            return;
        }

        // isLocSetUp and isFamilyAdmin both dereference mBlFamilyInfo, so nothing is checked until
        // a family is loaded.
        if (HomePageActivity.mBlFamilyInfo == null){
            return;
        }

        // A non-admin gets no prompt here; only try2AddDev tells such a user that they cannot add
        // devices.
        if (!isLocSetUp() && isFamilyAdmin()){
            showLocNotSetAlert();
        }

    }

    public void try2AddDev(){
        if (mCurrentActivity.get() == null){
            return;
        }

        if (mFamilyLocAlertDialog != null){
            return;
        }

        if (HomePageActivity.mBlFamilyInfo == null){
            return;
        }

        // Outcomes: no location and admin opens the location tip; any non-admin gets the
        // no-permission alert; location set and admin opens the product list.
        if (!isLocSetUp()){
            if (isFamilyAdmin()) {
               showLocNotSetAlert();
            } else {
                showNoPerm2AddDevAlert();
            }
        } else if (!isFamilyAdmin()) {
            showNoPerm2AddDevAlert();
        } else {
            gotoAddDev();
        }

    }

    public boolean isLocSetUp(){
        // A location counts as set only when the object exists and its country is non-empty; no
        // other location field is checked.
        return HomePageActivity.mBlFamilyInfo.getLocationObject() != null && !TextUtils.isEmpty(HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry());
    }

    public boolean isFamilyAdmin(){
        // getAdminId() must be non-null, or equals throws a NullPointerException.
        return HomePageActivity.mBlFamilyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId());
    }

    private void showNoPerm2AddDevAlert(){
        // Storing the dialog makes both entry points return early until it is dismissed.
        mFamilyLocAlertDialog = BLAlert.showDilog(mCurrentActivity.get()
                , 0
                , R.string.tip_no_perm_to_add_dev
                , R.string.str_common_sure
                , 0
                , null);

        mFamilyLocAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field lets the next check show a prompt again.
                mFamilyLocAlertDialog = null;
            }
        });
    }

    private void showLocNotSetAlert(){
        // The location prompt is an activity rather than a dialog, so mFamilyLocAlertDialog stays
        // null and repeated calls can launch it more than once.
        Intent intent = new Intent();
        intent.setClass(mCurrentActivity.get(), NoLocTipActivity.class);
        intent.putExtra("INTENT_FAMILY_ID", HomePageActivity.mBlFamilyInfo.getFamilyId());
        mCurrentActivity.get().startActivity(intent);
    }

    private void gotoAddDev(){
        if (mCurrentActivity.get() == null){
            return;
        }

        Intent intent = new Intent();
        intent.setClass(mCurrentActivity.get(), ProductCategoryListActivity.class);
        mCurrentActivity.get().startActivity(intent);
    }
}
