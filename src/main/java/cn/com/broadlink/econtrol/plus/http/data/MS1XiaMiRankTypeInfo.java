/*
 * Pairs a category name with the MS1XiaMiRankInfo items under it. items starts as an empty list,
 * and setItems keeps the caller's list rather than a copy.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A rank category of the Xiami music service and its ranks.
 */
public class MS1XiaMiRankTypeInfo {

    private String category;
    private List<MS1XiaMiRankInfo> items = new ArrayList<MS1XiaMiRankInfo>();

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<MS1XiaMiRankInfo> getItems() {
        return items;
    }

    public void setItems(List<MS1XiaMiRankInfo> items) {
        this.items = items;
    }
}
