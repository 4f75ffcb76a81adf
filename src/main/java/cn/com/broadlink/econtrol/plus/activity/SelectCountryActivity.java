/*
 * Shows a searchable, grouped list of countries and returns the chosen one to the caller. onCreate
 * shows a progress dialog, then posts work from a new thread back to the UI thread. That work
 * dismisses the dialog, sets the layout, loads the grouped country list and attaches the
 * listeners. Typing filters the list and toggles the clear button. Tapping a country returns
 * RESULT_OK with its name and id and closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.CountryListView;
import cn.com.broadlink.econtrol.plus.view.CountryUtils;
import cn.com.broadlink.econtrol.plus.view.GroupListView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

//CHECKSTYLE:OFF
public class SelectCountryActivity extends TitleActivity implements TextWatcher, GroupListView.OnItemClickListener {

    private CountryListView   listView;

    private EditText          editText;

    private ImageView         mClearButton;

    private BLProgressDialog  mBLProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_account_signup_select_county);
        setBackWhiteVisible();
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        mBLProgressDialog.show();
        // The new thread only posts a runnable, so inflation and list loading still run on the UI
        // thread. The view fields stay null until that runnable runs, which is why setListener is
        // called inside it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SelectCountryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBLProgressDialog.dismiss();
                        setContentView(R.layout.country_list_page);
                        listView = (CountryListView) findViewById(R.id.clCountry);
                        editText = (EditText) findViewById(R.id.et_put_identify);
                        mClearButton = (ImageView) findViewById(R.id.iv_clear);
                        listView.init(SelectCountryActivity.this, CountryUtils.getGroupedCountryList(SelectCountryActivity.this));
                        setListener();
                    }
                });
            }
        }).start();
    }

    private void setListener() {
        listView.setOnItemClickListener(this);
        editText.addTextChangedListener(this);

        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                editText.setText(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The typed text is lower-cased before it reaches CountryListView.onSearch, so the search
        // always receives lower-case input.
        listView.onSearch(s.toString().toLowerCase());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button shows only while the field has text. Tapping it sets null text, which
        // empties the field and hides the button again through this callback.
        if (s.length() != 0) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(GroupListView parent, View view, int groupPosition, int childPosition) {
        // Negative child positions are not country picks and leave the screen open. For a country
        // row, element 0 is returned as INTENT_NAME and element 1 as INTENT_ID.
        if (childPosition >= 0) {
            String[] country = listView.getCountry(groupPosition, childPosition);

            Intent result = new Intent();
            result.putExtra("INTENT_NAME", country[0]);
            result.putExtra("INTENT_ID", country[1]);

            setResult(RESULT_OK, result);
            finish();
        }
    }
}
//CHECKSTYLE:ON
