/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.data.controller.BLStdData: a device's
 * standard data, parallel lists of attribute names (params) and, for each, its values (vals).
 */
package cn.com.broadlink.sdk.data.controller;

import java.io.Serializable;
import java.util.ArrayList;

public class BLStdData implements Serializable {

    private ArrayList<String> params = new ArrayList<String>();

    private ArrayList<ArrayList<Value>> vals = new ArrayList<ArrayList<Value>>();

    public ArrayList<String> getParams() {
        return params;
    }

    public void setParams(ArrayList<String> params) {
        this.params = params;
    }

    public ArrayList<ArrayList<Value>> getVals() {
        return vals;
    }

    public void setVals(ArrayList<ArrayList<Value>> vals) {
        this.vals = vals;
    }

    /** One value of an attribute, with its index among the attribute's values. */
    public static class Value<T> implements Serializable {

        private int idx;

        private T val;

        public Value() {
        }

        public Value(int idx, T val) {
            this.idx = idx;
            this.val = val;
        }

        public int getIdx() {
            return idx;
        }

        public void setIdx(int idx) {
            this.idx = idx;
        }

        public T getVal() {
            return val;
        }

        public void setVal(T val) {
            this.val = val;
        }
    }
}
