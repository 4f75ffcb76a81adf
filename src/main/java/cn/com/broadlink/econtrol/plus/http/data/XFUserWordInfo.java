/*
 * Groups a list of words under a single name.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class XFUserWordInfo {

    private String name;
    /**
     * Starts as an empty list, so getWords is non-null until setWords passes null.
     */
    private List<String> words = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getWords() {
        return words;
    }

    public void setWords(List<String> words) {
        this.words = words;
    }
}
