/*
 * Asks the user to rate the app in an app store or send feedback, and picks which installed store
 * app should open the app's store page. getInstance hands out one lazily created shared object.
 * checkShouldPop keeps a per-user counter in preferences and shows the rate/feedback prompt when
 * that counter reaches three. In the prompt, the first option opens this app's store details page
 * and the second opens the support feedback page. popSelectMarketDialog builds a list of candidate
 * store packages, keeps only those actually installed, and then either opens the single match
 * directly or lets the user pick one from a list dialog.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.adapter.common.CommonAdapter;
import cn.com.broadlink.econtrol.plus.adapter.common.ViewHolder;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLAppInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLCustomAlert;
import cn.com.broadlink.econtrol.plus.view.BLListBtnAlert;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class BLRateAndFeedbackUnit {
    private static final String TAG = "BLRateAndFeedbackUnit";
    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully built
     * object.
     */
    private static volatile BLRateAndFeedbackUnit instance = null;

    /**
     * Package-private, so classes in this package can still create instances other than the shared
     * one.
     */
    BLRateAndFeedbackUnit() {
    }

    /**
     * The first null check skips the lock once the object exists; the second check, inside the
     * lock, stops two racing threads from each creating one.
     */
    public static final BLRateAndFeedbackUnit getInstance() {
        if (instance == null) {
            synchronized (BLRateAndFeedbackUnit.class) {
                if (instance == null) {
                    instance = new BLRateAndFeedbackUnit();
                }
            }
        }
        return instance;
    }

    // Counts calls per user and shows the rating prompt once, on the third call
    public void checkShouldPop(BaseActivity activity) {
        // The preference key is the current user's id, so each user on the device has a separate
        // count.
        int doCount = BLPreferencesUtils.getInt(activity, AppContents.getUserInfo().getUserId());
        // Example: a stored 2 becomes 3, is saved, and the prompt shows; the next call reads 3 and
        // does nothing, so the prompt never shows again for that user.
        if (doCount < 3) {
            doCount++;
            BLPreferencesUtils.putInt(activity, AppContents.getUserInfo().getUserId(), doCount);
            if (doCount == 3) {
                popFeedbackAlert(activity);
            }
        }
    }

    public void popFeedbackAlert(Activity mActivity) {
        // The order of entries in this array must match the switch positions below.
        String[] strings = mActivity.getResources().getStringArray(R.array.market_rank_array);
        BLListBtnAlert.showAlert(mActivity, null, mActivity.getString(R.string.tip_market_rank), strings, new BLListBtnAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int pos) {
                        // Position 0 rates in the store and 1 opens feedback; any other position
                        // just closes the prompt.
                        switch (pos) {
                            case 0:
                                // A null package means no store app is forced, so the system
                                // resolves the market URI itself.
                                gotoMarket(mActivity, null);
                                break;
                            case 1:
                                BLCommonUtils.gotoCordovaActivity(mActivity, BLApiUrls.BL_SUPPORT_FEEDBACK);
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
    }

    private void gotoMarket(Context context, String pkgName) {
        try {
            // The URI always names this app's own package; pkgName only decides which store app
            // handles it.
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The new-task flag lets this start an activity from a plain Context, as
            // popSelectMarketDialog may pass.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(pkgName)) {
                intent.setPackage(pkgName);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            BLCommonUtils.toastShow(context, R.string.err_dont_have_market_app);
            e.printStackTrace();
        }
    }


    public void popSelectMarketDialog(final Context context) {
        // Step one gives package names; step two keeps the installed ones along with their labels
        // and icons.
        final ArrayList<String> instlaledMarketApp = getInstallAppMarkets(context);
        final ArrayList<BLAppInfo> markets = getFilterInstallMarkets(context, instlaledMarketApp);
        if (markets == null || markets.isEmpty()) {
            BLCommonUtils.toastShow(context, R.string.err_dont_have_market_app);
            return;
        }
        // With exactly one store installed, it opens directly and no dialog is shown.
        if (markets.size() == 1) {
            gotoMarket(context, markets.get(0).getPackageName());
            return;
        }
        // Reuses the generic list alert layout, hiding its message view and showing a title
        // instead.
        BLCustomAlert.showAlert(context, R.layout.bl_list_btn_alert_layout, new BLCustomAlert.InflatCallback() {
            @Override
            public void onInflat(View anchor, final Dialog dlg) {
                final ListView listView = (ListView) anchor.findViewById(R.id.dialog_list);

                // Rows follow the order of markets, so a clicked position indexes straight into
                // that list.
                listView.setAdapter(new CommonAdapter<BLAppInfo>(context, markets, R.layout.market_item_layout) {
                    @Override
                    public void convert(ViewHolder holder, BLAppInfo data) {
                        holder.setText(R.id.popup_text, data.getAppName());
                        holder.setImageDrawable(R.id.ico_info, data.getAppIcon());
                    }

                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        gotoMarket(context, markets.get(position).getPackageName());
                        dlg.dismiss();
                        listView.requestFocus();
                    }
                });
                TextView diamsg = (TextView) anchor.findViewById(R.id.dialog_msg);
                diamsg.setVisibility(View.GONE);
                TextView diaTile = (TextView) anchor.findViewById(R.id.dialog_title);
                diaTile.setText(R.string.tip_seletct_market);
                diaTile.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns the packages whose activities answer MAIN with the APP_MARKET category, followed by
     * the fixed entries not already present; fixed entries may not be installed, which is why the
     * caller filters afterwards.
     */
    private ArrayList<String> getInstallAppMarkets(Context context) {
        ArrayList<String> firmMarketApp = new ArrayList<String>();
        firmMarketApp.add("com.xiaomi.market");
        firmMarketApp.add("com.qihoo.appstore");
        firmMarketApp.add("com.wandoujia.phoenix2");
        firmMarketApp.add("com.tencent.android.qqdownloader");
        firmMarketApp.add("com.taobao.appcenter");
        firmMarketApp.add("com.hiapk.marketpho");
        firmMarketApp.add("cn.goapk.market");

        ArrayList<String> marketsList = new ArrayList<String>();
        if (context == null) {
            return marketsList;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.APP_MARKET");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
        // When the query finds nothing, the fixed list is not added, the result is empty, and the
        // caller shows the no-market toast.
        if (resInfos != null && resInfos.size() != 0) {
            int size = resInfos.size();
            String pkgName = "";
            for (int i = 0; i < size; i++) {
                try {
                    // A package with several matching activities is added once for each of them.
                    pkgName = resInfos.get(i).activityInfo.packageName;
                } catch (Exception e) {
                    e.printStackTrace();
                    pkgName = "";
                }
                if (!TextUtils.isEmpty(pkgName)) {
                    marketsList.add(pkgName);
                }
                Log.i(TAG, "getInstallAppMarkets: " + JSON.toJSONString(marketsList, true));
            }

            // Removing the found names first keeps them from being repeated: a query result of [A,
            // com.xiaomi.market] gives [A, com.xiaomi.market] followed by the other six fixed
            // names.
            firmMarketApp.removeAll(marketsList);
            marketsList.addAll(firmMarketApp);
        }
        return marketsList;
    }

    /**
     * For each candidate, in order, scans every installed package; on a match it builds a
     * BLAppInfo and breaks to the next candidate. The result keeps the candidate order and leaves
     * out packages that are not installed.
     */
    private ArrayList<BLAppInfo> getFilterInstallMarkets(Context context, ArrayList<String> installedApps) {
        ArrayList<BLAppInfo> apps = new ArrayList<BLAppInfo>();
        // Missing input gives an empty list, which the caller turns into a toast.
        if (context == null || installedApps == null || installedApps.size() == 0) {
            return apps;
        }
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        int packageSize = packageInfos.size();
        int marketsSize = installedApps.size();
        for (int i = 0; i < marketsSize; i++) {
            for (int j = 0; j < packageSize; j++) {
                String marketApp = installedApps.get(i);
                PackageInfo info = packageInfos.get(j);
                String pkgName = "";
                try {
                    pkgName = info.packageName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(pkgName) && pkgName.equals(marketApp)) {
                    BLAppInfo packageInfo = new BLAppInfo();
                    // The label and icon are loaded here so the selection dialog can show each
                    // store's own name and icon.
                    packageInfo.setAppName(info.applicationInfo.loadLabel(context.getPackageManager()).toString());
                    packageInfo.setAppIcon(info.applicationInfo.loadIcon(context.getPackageManager()));
                    packageInfo.setPackageName(info.packageName);
                    packageInfo.setVersionCode(info.versionCode);
                    packageInfo.setVersionName(info.versionName);

                    apps.add(packageInfo);
                    Log.i(TAG, "getFilterInstallMarkets: " + packageInfo.getAppName());
                    break;
                }
            }
        }
        return apps;
    }

}
