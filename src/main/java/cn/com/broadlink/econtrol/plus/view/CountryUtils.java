package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import cn.com.broadlink.econtrol.plus.R;

/**
 * The countries with their phone codes, from the country_code_list array ("name|code" items).
 */
public class CountryUtils {
    private CountryUtils() {
    }

    /**
     * Countries as {name, code}, grouped under the upper-case first letter of the name, groups
     * and countries in alphabetical order.
     */
    public static HashMap<Character, ArrayList<String[]>> getGroupedCountryList(Context context) {
        String[] items = context.getResources().getStringArray(R.array.country_code_list);
        Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);
        HashMap<Character, ArrayList<String[]>> groups = new LinkedHashMap<Character, ArrayList<String[]>>();
        for (String item : items) {
            int split = item.lastIndexOf('|');
            if (split <= 0) {
                continue;
            }
            String[] country = new String[] {item.substring(0, split), item.substring(split + 1)};
            Character letter = Character.toUpperCase(country[0].charAt(0));
            ArrayList<String[]> group = groups.get(letter);
            if (group == null) {
                group = new ArrayList<String[]>();
                groups.put(letter, group);
            }
            group.add(country);
        }
        return groups;
    }
}
