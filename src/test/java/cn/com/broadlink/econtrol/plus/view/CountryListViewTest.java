/*
 * Loads the grouped country list and hands it to a CountryListView. Each letter in that list maps
 * to rows of {name, dialing code}. The test then checks what the view reports after a search.
 * getCountry reads a row by group and child position, while clicks on the inner ListView use flat
 * positions, which the listener turns into a group and child pair.
 */
package cn.com.broadlink.econtrol.plus.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Country choosing: searching narrows the grouped list and a tapped row gives its {name, code}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountryListViewTest {

    @Test
    public void searchAndClickGiveTheCountry() {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<Character, ArrayList<String[]>> countries = CountryUtils.getGroupedCountryList(app);
        // Index 2 of the 'C' group is expected to be China with code 86, which pins down the order
        // within a group.
        assertArrayEquals(new String[] {"China", "86"}, countries.get('C').get(2));

        CountryListView view = new CountryListView(app);
        view.init(app, countries);
        final ArrayList<String> clicks = new ArrayList<>();
        view.setOnItemClickListener(new GroupListView.OnItemClickListener() {
            @Override
            public void onItemClick(GroupListView parent, View v, int groupPosition, int childPosition) {
                clicks.add(groupPosition + "/" + childPosition);
            }
        });

        // After this search, group 0 holds United Arab Emirates at child 0 and United States at
        // child 2.
        view.onSearch("united");
        assertArrayEquals(new String[] {"United Arab Emirates", "971"}, view.getCountry(0, 0));
        assertArrayEquals(new String[] {"United States", "1"}, view.getCountry(0, 2));

        ListView list = (ListView) view.getChildAt(0);
        // There are four flat rows for one group. Flat row 0 is the group's own row, reported as
        // child -1, and flat rows 1 to 3 are children 0 to 2, so flat 3 gives 0/2.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 3, 3);
        assertEquals("[0/-1, 0/2]", clicks.toString());
    }
}
