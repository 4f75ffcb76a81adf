/*
 * Lets the user edit the nickname, up to 50 characters, and saves it to the account service in a
 * background task. On success the new nickname goes into the shared user info and the screen
 * closes, and the profile screen shows the new nickname when it resumes.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class AccountUserInfoEditNickActivity extends TitleActivity {

    private InputTextView mNickNameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_userinfo_edit_nick_layout);

        setTitle(R.string.str_account_nickname);

        setBackWhiteVisible();

        findView();

        setListener();

        mNickNameTextView.setText(AppContents.getUserInfo().getUserNickName());
        // Puts the cursor after the prefilled nickname.
        mNickNameTextView.getEditText().setSelection(mNickNameTextView.getEditText().length());
        mNickNameTextView.setMaxLength(50);
    }

    private void findView() {
        mNickNameTextView = (InputTextView) findViewById(R.id.nick_name_text);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String nickName = mNickNameTextView.getTextString();
                if (TextUtils.isEmpty(nickName)) {
                    // An empty nickname is refused with a hint instead of being sent.
                    BLCommonUtils.toastShow(AccountUserInfoEditNickActivity.this, R.string.str_account_hint_nickname);
                } else {
                    // execute uses AsyncTask's default serial executor, unlike the tasks on the
                    // profile screen.
                    new SaveNickNameTask().execute(nickName);
                }
            }
        });
    }

    /**
     * Shows a progress dialog while the nickname is saved, then stores it and closes the screen on
     * success, or shows a toast on error.
     */
    private class SaveNickNameTask extends AsyncTask<String, Void, BLBaseResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountUserInfoEditNickActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            return BLAccount.modifyUserNickname(params[0]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {

                // The nickname is read again from the field and stored with the unchanged icon
                // path, because updateUserInfo sets both.
                AppContents.getUserInfo().updateUserInfo(mNickNameTextView.getTextString(), AppContents.getUserInfo().getUserIconPath());
                back();

            } else if (result != null) {
                // A non-zero error code is turned into a message by BLHttpErrCode; a null result
                // is reported as a network failure.
                BLCommonUtils.toastShow(AccountUserInfoEditNickActivity.this, BLHttpErrCode.getErrorMsg(AccountUserInfoEditNickActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountUserInfoEditNickActivity.this, R.string.str_err_network);
            }
        }
    }

}
