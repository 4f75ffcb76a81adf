/*
 * Reads and writes module records for a family. getModuleInfo returns the first local module
 * stored under an id. Both updateModuleInfoCloud overloads build the same ModuleBean from the
 * family version and the module fields, get signed headers from PicHttpMethod.getHeader,
 * AES-encrypt the bean's JSON with the header's key, and post it to the module edit endpoint. The
 * boolean overload can also write the change to the local database through updateModuleInfoLocal;
 * the listener overload posts through FamilyHttpPostAccesser and never writes locally.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.service;

import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpHeader;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.ModuleBean;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImgHelper {
	/**
	 * Returns null for a null context or id, an empty or null list, or any exception; otherwise it
	 * returns the first match.
	 */
	public static BLModuleInfo getModuleInfo(BaseActivity context, String moduleId) {
		if (context != null && moduleId != null) {
			try {
				List<BLModuleInfo> list = new BLModuleInfoDao(context.getHelper()).queryModuleInfoByDeviceId(moduleId);
				if (list != null && list.size() > 0) {
					return list.get(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * With isLocalData true, a result comes back only when the server error is 0 and the local
	 * write succeeds; with false, the server result is returned even if it carries an error code.
	 * Any exception is swallowed and the result seen so far is returned.
	 */
	public static FamilyEditResult updateModuleInfoCloud(BaseActivity context, BLFamilyInfo familyInfo, BLModuleInfo moduleInfo, boolean isLocalData) {
		FamilyEditResult result = null;
		if (familyInfo != null && moduleInfo != null) {
			try {
				ModuleBean bean = new ModuleBean();
				bean.setVersion(familyInfo.getVersion());
				bean.setModuleinfo(new ModuleBean.ModuleInfo());
				bean.getModuleinfo().setModuleid(moduleInfo.getModuleId());
				bean.getModuleinfo().setName(moduleInfo.getName());
				bean.getModuleinfo().setIcon(moduleInfo.getIconPath());
				bean.getModuleinfo().setFlag(moduleInfo.getFlag());
				bean.getModuleinfo().setOrder(moduleInfo.getOrderIndex());
				bean.getModuleinfo().setModuletype(moduleInfo.getType());
				bean.getModuleinfo().setScenetype(moduleInfo.getSceneType());
				bean.getModuleinfo().setFollowdev(moduleInfo.getFollowDev());
				// The bean is serialized again for the body below; both strings come from the same
				// unchanged bean, so the token matches the encrypted body.
				HttpHeader header = PicHttpMethod.getHeader(context, JSON.toJSONString(bean));
				Map<String, Object> extraHeader = new HashMap<String, Object>();
				extraHeader.put("Userid", header.getUserid());
				extraHeader.put("Familyid", header.getFamilyid());
				extraHeader.put("LoginSession", header.getLoginsession());
				extraHeader.put("Timestamp", header.getTimestamp());
				extraHeader.put("Token", header.getToken());
				byte[] body = BLEncryptUtils.aesNoPadding(header.getTimestampResult().getKey(), JSON.toJSONString(bean));
				result = new BLHttpPostAccessor(context).execute(BLApiUrls.Family.EDIT_MODULE_NEW(), extraHeader, body, FamilyEditResult.class);

				if (result != null && result.getError() == 0  && isLocalData) {
					// 网络更新成功，更新一下本地数据库
					if (!updateModuleInfoLocal(context, result, familyInfo, moduleInfo)) {
						// The server has already accepted the change, yet a failed local write
						// still turns the result into null.
						result = null;
					}
				} else if(!isLocalData) {
                    // without a local update the server result is returned as is
                }else {
					// Reached only with isLocalData true and a null or failed server result.
					result = null;
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Returns false on any exception. The family version and the MEED_REFRESH_ROOM flag change
	 * only when the server returns a version; the module row is saved either way.
	 */
	private static boolean updateModuleInfoLocal(BaseActivity context, FamilyEditResult result, final BLFamilyInfo blFamilyInfo, BLModuleInfo blModuleInfo) {
		try {
			if (result.getVersion() != null) {
				BLSettings.MEED_REFRESH_ROOM = true;
				blFamilyInfo.setVersion(result.getVersion());
				context.mApplication.mBLFamilyManager.updateFamilyInfo(context.getHelper(), blFamilyInfo);
			}
			new BLModuleInfoDao(context.getHelper()).createOrUpdate(blModuleInfo);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Sends the family id and a load listener through FamilyHttpPostAccesser, and never touches
	 * local storage.
	 */
	public static FamilyEditResult updateModuleInfoCloud(BaseActivity context, BLFamilyInfo familyInfo, BLModuleInfo moduleInfo, FamilyDataUpdateSingleTask.OnLoadListener onLoadListener) {
		FamilyEditResult result = null;
		if (familyInfo != null && moduleInfo != null) {
			try {
				ModuleBean bean = new ModuleBean();
				bean.setVersion(familyInfo.getVersion());
				bean.setModuleinfo(new ModuleBean.ModuleInfo());
				bean.getModuleinfo().setModuleid(moduleInfo.getModuleId());
				bean.getModuleinfo().setName(moduleInfo.getName());
				bean.getModuleinfo().setIcon(moduleInfo.getIconPath());
				bean.getModuleinfo().setFlag(moduleInfo.getFlag());
				bean.getModuleinfo().setOrder(moduleInfo.getOrderIndex());
				bean.getModuleinfo().setModuletype(moduleInfo.getType());
				bean.getModuleinfo().setScenetype(moduleInfo.getSceneType());
				bean.getModuleinfo().setFollowdev(moduleInfo.getFollowDev());
				HttpHeader header = PicHttpMethod.getHeader(context, JSON.toJSONString(bean));
				Map<String, Object> extraHeader = new HashMap<String, Object>();
				extraHeader.put("Userid", header.getUserid());
				extraHeader.put("Familyid", header.getFamilyid());
				extraHeader.put("LoginSession", header.getLoginsession());
				extraHeader.put("Timestamp", header.getTimestamp());
				extraHeader.put("Token", header.getToken());
				byte[] body = BLEncryptUtils.aesNoPadding(header.getTimestampResult().getKey(), JSON.toJSONString(bean));
				FamilyHttpPostAccesser postAccesser=new FamilyHttpPostAccesser(context);
				postAccesser.setOnLoadListener(onLoadListener);
				result = postAccesser.execute(BLApiUrls.Family.EDIT_MODULE_NEW(), familyInfo.getFamilyId(), extraHeader,
						body, FamilyEditResult.class);

				// Any nonzero error becomes null, so callers see success or null and never the
				// error code.
				if (result == null || result.getError() != 0) {
					result = null;
				}
			} catch (Exception e) {
			}
		}

		return result;
	}
}
