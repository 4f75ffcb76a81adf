/*
 * Collects a wish entry of type, brand and model and posts it to the server; type and brand are
 * required and model is optional. Submitting runs AddWishTask on the application's shared
 * executor. The task sends the fields as JSON with the user id and language as header parameters.
 * On success it shows a non-cancellable dialog whose button closes the screen, and on failure it
 * shows a toast. Leaving with any field filled asks for confirmation first.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.RMAddWishParam;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;

public class RMAddWishActivity extends TitleActivity {

    private EditText mETType;
    private EditText mETBrand;
    private EditText mETModel;
    private Button   mBtnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_add_wish_layout);
        setTitle(R.string.str_add_wish_title);
        setBackWhiteVisible();
        // findView must run before setListener and initView, which both use the fields it assigns.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mETType = (EditText) findViewById(R.id.et_type);
        mETBrand = (EditText) findViewById(R.id.et_brand);
        mETModel = (EditText) findViewById(R.id.et_model);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
    }

	private void setListener() {
		this.setLeftButtonOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Any non-empty field, including a type prefilled by initView, triggers the
                // discard prompt.
                if ((!TextUtils.isEmpty(mETType.getText().toString()))
                        || (!TextUtils.isEmpty(mETBrand.getText().toString()))
                        || (!TextUtils.isEmpty(mETModel.getText().toString()))) {
                    BLAlert.showDilog(RMAddWishActivity.this, null,getString(R.string.str_add_wish_give_up_hint),
                            getString(R.string.str_add_wish_give_up), getString(R.string.str_add_wish_continue), new BLDialogOnClickListener() {
                                @Override
                                public void onPositiveClick() {
                                    // The positive callback closes the screen without submitting;
                                    // the negative one leaves the form as it is.
                                    super.onPositiveClick();
                                    RMAddWishActivity.this.finish();
                                }

                                @Override
                                public void onNegativeClick() {
                                    super.onNegativeClick();
                                }
                            });
                } else {
                	RMAddWishActivity.this.finish();
                }
            }
        });
        mBtnSubmit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Type is checked before brand, so only the first missing field is reported; model
                // may be empty.
                if (TextUtils.isEmpty(mETType.getText().toString())) {
                    BLToast.show(RMAddWishActivity.this, R.string.str_add_wish_type_empty);
                } else if (TextUtils.isEmpty(mETBrand.getText().toString())) {
                    BLToast.show(RMAddWishActivity.this, R.string.str_add_wish_brand_empty);
                } else {
                    new AddWishTask(RMAddWishActivity.this, mETType.getText().toString(), mETBrand.getText().toString(), mETModel.getText().toString())
                            .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    private void initView() {
        // When the caller passes a name, it becomes the fixed type and the field is locked.
        String name = getIntent().getStringExtra("INTENT_NAME");
        if (name != null) {
            mETType.setText(name);
            mETType.setEnabled(false);
        }
    }

    /**
     * Static with a weak reference so a pending request does not keep a closed activity reachable;
     * the activity is looked up again at each step.
     */
    private static class AddWishTask extends AsyncTask<Void, Void, BaseResult> {
        private final WeakReference<RMAddWishActivity> mReference;
        private BLProgressDialog mProgressDialog;

        private String mType;
        private String mBrand;
        private String mModel;

        private AddWishTask(RMAddWishActivity activity, String type, String brand, String model) {
            mReference = new WeakReference<RMAddWishActivity>(activity);
            mType = type;
            mBrand = brand;
            mModel = model;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs synchronously inside executeOnExecutor on the UI thread, while the
            // click handler still holds the activity.
            mProgressDialog = BLProgressDialog.createDialog(mReference.get());
            mProgressDialog.show();
        }


        @Override
        protected BaseResult doInBackground(Void... params) {
            UserHeadParam userHeadParam = new UserHeadParam();
            // Runs off the UI thread and dereferences getUserInfo(), so a logged-in user is a
            // precondition.
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setLanguage(BLCommonUtils.getLanguage());

            RMAddWishParam param = new RMAddWishParam();
            RMAddWishParam.Data data = new RMAddWishParam.Data();
            data.setType(mType);
            data.setBrand(mBrand);
            // An empty model is left null rather than set to an empty string, and fastjson omits
            // null fields by default.
            if (!TextUtils.isEmpty(mModel)) {
                data.setModel(mModel);
            }
            param.setData(data);


            String url = BLApiUrls.RM_BACKUP_FEEDBACK();
            BLHttpPostAccessor http = new BLHttpPostAccessor(mReference.get());
            return http.execute(url, userHeadParam, JSON.toJSONString(param), BaseResult.class);
        }

        @Override
        protected void onPostExecute(BaseResult baseResult) {
            super.onPostExecute(baseResult);
            // If the activity has been collected, the result is dropped and nothing else is
            // touched.
            if (mReference.get() == null) {
                return;
            }
            mProgressDialog.dismiss();
            // A null result or one reporting failure is shown as a network error.
            if ((baseResult != null) && baseResult.isSuccess()) {
                mReference.get().showSuccessDialog();
            } else {
                BLToast.show(mReference.get(), R.string.str_add_wish_net_error);
            }
        }

    }

    /**
     * Non-cancellable, so the button is the only way out, and it also finishes the activity.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(this, R.style.PermissionDialog);
        dialog.setContentView(R.layout.rm_add_wish_suc_dialog_layout);
        Button btnGotIt = (Button) dialog.findViewById(R.id.btn_got_it);

        btnGotIt.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                dialog.dismiss();
                RMAddWishActivity.this.finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

}
