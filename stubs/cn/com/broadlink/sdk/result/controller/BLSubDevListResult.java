/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLSubDevListResult: one page of a gateway's sub-devices (total, index of the page, the devices).
 */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a page of sub-devices in a result: total, page index and a device list that starts empty.
 */
public class BLSubDevListResult extends BLBaseResult {

    private SubDevListInfo data;

    public SubDevListInfo getData() {
        return data;
    }

    public void setData(SubDevListInfo data) {
        this.data = data;
    }

    public static class SubDevListInfo {

        private int total;

        private int index;

        private List<BLDNADevice> list = new ArrayList<BLDNADevice>();

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public List<BLDNADevice> getList() {
            return list;
        }

        public void setList(List<BLDNADevice> list) {
            this.list = list;
        }
    }
}
