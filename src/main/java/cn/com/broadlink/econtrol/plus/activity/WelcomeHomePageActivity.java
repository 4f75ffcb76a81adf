/*
 * Shows the welcome screen with its title bar hidden, and its start button opens country
 * selection. It also holds a background task that creates a default family through the
 * application's family manager behind a non-cancellable progress dialog. When that task gets an id
 * back, it opens the home page on its home tab and closes this screen.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

public class WelcomeHomePageActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_home_layout);
        setTitleBarGone();
    }

    /**
     * Opens country selection without finishing, so this screen stays on the back stack.
     */
    public void startSmartHome(View v) {
        Intent intent = new Intent();
        intent.setClass(WelcomeHomePageActivity.this, CountrySelectActivity.class);
        startActivity(intent);
    }

    private class CreateDefaultFamilyTask extends AsyncTask<Void, Void, String> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(WelcomeHomePageActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; a null result stands for failure and is handled in
            // onPostExecute.
            return mApplication.mBLFamilyManager.createDefaultFamilyInfo(getHelper());
        }

        @Override
        protected void onPostExecute(String familyId) {
            super.onPostExecute(familyId);
            progressDialog.dismiss();
            // On a null id the dialog is closed and the user stays on this screen with no message.
            if (null != familyId) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_PAGE_ID", HomePageActivity.PAGE_HOME);
                intent.setClass(WelcomeHomePageActivity.this, HomePageActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
