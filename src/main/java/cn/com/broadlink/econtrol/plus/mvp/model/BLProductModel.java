package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.http.data.BatchQueryProductResult;

/**
 * The product catalogue's callbacks (see BLProductManager).
 */
public interface BLProductModel {

    /** The answer of a batch product query (null when it failed). */
    interface CheckListener {
        void onResult(BatchQueryProductResult result);
    }
}
