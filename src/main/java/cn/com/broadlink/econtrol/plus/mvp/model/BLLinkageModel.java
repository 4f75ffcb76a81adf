/*
 * Declares linkage rule operations scoped by family: list them, add or edit by operation type,
 * delete by rule id, and a raw call that takes an action code and JSON and returns a string.
 */
package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageAddResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;

public interface BLLinkageModel {

    QueryLinkageListResult queryLinkageList(String familyId);

    LinkageAddResult editLinkage(LinkageInfo mLinkageInfo, String operType);

    String linkageService(String actionCode, String jsonRequest);

    BaseResult deleteLinkage(String ruleId,String familyId);

}
