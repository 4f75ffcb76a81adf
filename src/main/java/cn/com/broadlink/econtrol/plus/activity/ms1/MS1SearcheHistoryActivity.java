/*
 * Shows the saved search history and turns a chosen or typed search key into a launch of a
 * caller-supplied intent. The history is read once in onCreate into mSearchList, and SearchAdapter
 * wraps that same list, so changes to it followed by notifyDataSetChanged in initView refresh the
 * rows. Picking a row or pressing the keyboard's search action stores the key through
 * insertHistory. It then passes the key in the "INTENT_NAME" extra of the intent received as
 * "INTENT_ACTION", starts it and closes this screen. The clear button empties both the table and
 * the list.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.dao.MS1SearchHistoryInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.MS1SearchHistoryInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MS1SearcheHistoryActivity extends TitleActivity {

    private EditText                        mSerachView;
    private Button                          mClearButton;
    private ListView                        mSearchHistoryListView;
    private SearchAdapter                   mSearchAdapter;
    /**
     * Intent handed in by the caller; when it is null, a chosen key is still stored but nothing is
     * launched and the screen stays open.
     */
    private Intent                          mActionIntent;

    /**
     * Backing list shared with SearchAdapter; it is the list the adapter was built on, so row
     * positions index it directly.
     */
    private List<MS1SearchHistoryInfo>      mSearchList = new ArrayList<MS1SearchHistoryInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_search_history_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_common_search);

        findView();
        setListener();
        queryHistoryList();

        mActionIntent = getIntent().getParcelableExtra("INTENT_ACTION");

        // The adapter must exist before initView runs, because initView calls notifyDataSetChanged
        // on it.
        mSearchAdapter = new SearchAdapter(this, mSearchList);
        mSearchHistoryListView.setAdapter(mSearchAdapter);

        initView();
    }

    private void findView() {
        mSerachView = (EditText) findViewById(R.id.search_view);
        mClearButton = (Button) findViewById(R.id.btn_clear_history);
        mSearchHistoryListView = (ListView) findViewById(R.id.temp_list);
    }

    private void setListener() {
        mSearchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // insertHistory writes to the database only; mSearchList is not reloaded, so
                // initView just redraws the rows already loaded.
                insertHistory(mSearchList.get(position).getSearchKey());
                initView();
                toActivity(mSearchList.get(position).getSearchKey());
            }
        });

        mClearButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                clearHistory();
            }
        });
        
        mSerachView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Returning true for empty text consumes the search action, so nothing is
                    // stored or launched. A non-search action, or a search that went through,
                    // returns false and leaves default handling to the editor.
                    if (TextUtils.isEmpty(v.getText().toString())) {
                        return true;
                    }
                    insertHistory(v.getText().toString());
                    toActivity(v.getText().toString());
                }
                return false;
            }
        });
    }

    /**
     * Adds the key, starts the intent and then calls back() to finish this screen; without an
     * intent this does nothing.
     */
    private void toActivity(String name) {
        if (mActionIntent != null) {
            mActionIntent.putExtra("INTENT_NAME", name);
            startActivity(mActionIntent);
            back();
        }
    }

    private void clearHistory() {
        try {
            MS1SearchHistoryInfoDao dao = new MS1SearchHistoryInfoDao(getHelper());
            dao.clearTable();
            // Reached only if clearTable did not throw, so a failed clear leaves the old rows and
            // the clear button on screen.
            mSearchList.clear();
            initView();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void insertHistory(String name) {
        try {
            MS1SearchHistoryInfoDao dao = new MS1SearchHistoryInfoDao(getHelper());
            // Keeps history at ten rows: when exactly ten were loaded and the key is new, the row
            // at the end of the list is deleted by its key before the new one is written.
            if (mSearchList.size() == 10 && !hasSearchKey(name)) {
                dao.deleteById(mSearchList.get(mSearchList.size() - 1).getSearchKey());
            }
            MS1SearchHistoryInfo info = new MS1SearchHistoryInfo();
            info.setSearchKey(name);
            info.setSearchTime(System.currentTimeMillis());
            // Writes the key with the current time in milliseconds. deleteById above is given a
            // search key, so the key serves as the row id, and a repeated key goes to
            // createOrUpdate under the same id.
            dao.createOrUpdate(info);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear, case-sensitive scan of the loaded rows; name must be non-null because equals is
     * called on it.
     */
    private boolean hasSearchKey(String name) {
        for (MS1SearchHistoryInfo item : mSearchList) {
            if (name.equals(item.getSearchKey())) {
                return true;
            }
        }
        return false;
    }

    private void initView() {
        if (mSearchList.isEmpty()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout when there is no
            // history.
            mClearButton.setVisibility(View.INVISIBLE);
        } else {
            mClearButton.setVisibility(View.VISIBLE);
        }
        mSearchAdapter.notifyDataSetChanged();
    }

    private void queryHistoryList() {
        try {
            MS1SearchHistoryInfoDao dao = new MS1SearchHistoryInfoDao(getHelper());
            // Appends rather than replaces; it runs once in onCreate on an empty list. On
            // SQLException the list stays empty and the screen shows no history.
            mSearchList.addAll(dao.queryAllByTime());
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    class SearchAdapter extends ArrayAdapter<MS1SearchHistoryInfo> {

        public SearchAdapter(Context context, List<MS1SearchHistoryInfo> list) {
            // The resource ids are 0 because getView inflates its own row layout instead of using
            // ArrayAdapter's default one.
            super(context, 0, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflates and tags a holder only for a new row; recycled rows reuse the holder stored
            // in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.ms1_search_history_item_layout, null);
                holder.historyView = (TextView) convertView.findViewById(R.id.history_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.historyView.setText(getItem(position).getSearchKey());
            return convertView;
        }

        class ViewHolder {
            TextView historyView;

        }
    }
}
