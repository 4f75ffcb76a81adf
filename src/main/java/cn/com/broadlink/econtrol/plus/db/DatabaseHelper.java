/*
 * Manages the app's single SQLite file through ORMLite. onCreate builds every entity table that is
 * not already present. onUpgrade first empties a fixed subset of tables via cleanDB, then drops
 * the tables whose layout changed in the versions being skipped, then calls onCreate again, so
 * dropped tables come back empty and untouched tables keep their schema. SQL errors in each phase
 * are printed rather than thrown. A separate static path derives a key string from a stored or
 * freshly read device id.
 */
package cn.com.broadlink.econtrol.plus.db;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurve;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLSDKInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLStbBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.CloudCategoryInfo;
import cn.com.broadlink.econtrol.plus.db.data.CloudRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.DNAKitDirInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;
import cn.com.broadlink.econtrol.plus.db.data.HomeSettingInfo;
import cn.com.broadlink.econtrol.plus.db.data.MS1ChannelAreaInfo;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioClassify;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;
import cn.com.broadlink.econtrol.plus.db.data.MS1SearchHistoryInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.TTSCmdInfo;
import cn.com.broadlink.econtrol.plus.db.data.UserFamilyRelation;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database through ORMLite, creates its tables, and rebuilds changed
 * tables when the schema version rises.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	/**
	 * File name of the database; changing it makes the app start from a new, empty file instead of
	 * upgrading the existing one.
	 */
	private static final String DATABASE_NAME = "econtrol3.db";

	/**
	 * Schema version compared with the one stored in the file; raising it makes the helper call
	 * onUpgrade with both numbers, and a bump that alters a table's layout needs a drop branch
	 * there, since createTableIfNotExists leaves an old layout in place.
	 */
	private static final int DATABASE_VERSION = 9;

	public DatabaseHelper(Context context) {
		// Opened through ORMLite's plain Android helper: the SQLCipher key (getKey) has no
		// counterpart there, so the file is not encrypted.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db, ConnectionSource connectionSource) {

		// All creations share one try block, so if one throws, the tables after it are not created
		// in this pass and the exception is only printed. createTableIfNotExists lets this method
		// be rerun from onUpgrade without touching existing tables.
		try {
			// 模块操作
			TableUtils.createTableIfNotExists(connectionSource, BLActionsInfo.class);
			// 设备
			TableUtils.createTableIfNotExists(connectionSource, BLDeviceInfo.class);
			// 家庭
			TableUtils.createTableIfNotExists(connectionSource, BLFamilyInfo.class);
			// 模块
			TableUtils.createTableIfNotExists(connectionSource, BLModuleInfo.class);
			// 模块状态
			TableUtils.createTableIfNotExists(connectionSource, BLModuleStatusInfo.class);
			// 房间
			TableUtils.createTableIfNotExists(connectionSource, BLRoomInfo.class);
			// sdk
			TableUtils.createTableIfNotExists(connectionSource, BLSDKInfo.class);

			// 家庭与房间的关系表
			TableUtils.createTableIfNotExists(connectionSource, FamilyRoomRelation.class);
			// 家庭与设备的关系
			TableUtils.createTableIfNotExists(connectionSource, FamilyDeviceRelation.class);
			// 用户与家庭的关系
			TableUtils.createTableIfNotExists(connectionSource, UserFamilyRelation.class);
			// 云服务品类信息
			TableUtils.createTableIfNotExists(connectionSource, CloudCategoryInfo.class);
			// 云端房间信息
			TableUtils.createTableIfNotExists(connectionSource, CloudRoomInfo.class);

			//模块与设备的关系
			TableUtils.createTableIfNotExists(connectionSource, BLModuleDevInfo.class);
			// RM品牌信息
			TableUtils.createTableIfNotExists(connectionSource, BLRmBrandInfo.class);
			// 云端空调信息
			TableUtils.createTableIfNotExists(connectionSource, BLCloudAcInfo.class);
			//RM按键及按键码信息
			TableUtils.createTableIfNotExists(connectionSource, BLRmButtonCodeInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, BLRmButtonInfo.class);
			//城市信息
			TableUtils.createTableIfNotExists(connectionSource, ProvinceCityInfo.class);
			//模块关联信息
			TableUtils.createTableIfNotExists(connectionSource, ModuleRelationInfo.class);
			//MS1搜索历史信息
			TableUtils.createTableIfNotExists(connectionSource, MS1SearchHistoryInfo.class);
			//MS1频道地域信息
			TableUtils.createTableIfNotExists(connectionSource, MS1ChannelAreaInfo.class);
			
			//MS1网络电台分类
			TableUtils.createTableIfNotExists(connectionSource, MS1NetRadioClassify.class);
			
			//MS1网络电台信息
			TableUtils.createTableIfNotExists(connectionSource, MS1NetRadioInfo.class);
			
			//家居设置信息
			TableUtils.createTableIfNotExists(connectionSource, HomeSettingInfo.class);
			//Ac Sleep Curve
			TableUtils.createTableIfNotExists(connectionSource, AcSleepCurve.class);
			//TTS命令信息
			TableUtils.createTableIfNotExists(connectionSource, TTSCmdInfo.class);
			//STB遥控数据
			TableUtils.createTableIfNotExists(connectionSource, BLStbBrandInfo.class);
			//面板遥控品牌数据
			TableUtils.createTableIfNotExists(connectionSource, RmPanelBrandInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, DNAKitDirInfo.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Deletes all rows but keeps the tables. Several tables made in onCreate are not cleared here,
	 * such as BLSDKInfo, the cloud category and room tables, BLCloudAcInfo, ProvinceCityInfo,
	 * HomeSettingInfo, AcSleepCurve and TTSCmdInfo, so their rows survive. One try block covers
	 * every clear, so a failure skips the remaining tables.
	 */
	public void cleanDB() {
		try {
			// 模块操作
			TableUtils.clearTable(connectionSource, BLActionsInfo.class);
			// 设备
			TableUtils.clearTable(connectionSource, BLDeviceInfo.class);
			// 家庭
			TableUtils.clearTable(connectionSource, BLFamilyInfo.class);
			// 模块
			TableUtils.clearTable(connectionSource, BLModuleInfo.class);
			// 模块状态
			TableUtils.clearTable(connectionSource, BLModuleStatusInfo.class);
			// 房间
			TableUtils.clearTable(connectionSource, BLRoomInfo.class);

			// 家庭与房间的关系表
			TableUtils.clearTable(connectionSource, FamilyRoomRelation.class);
			// 家庭与设备的关系
			TableUtils.clearTable(connectionSource, FamilyDeviceRelation.class);
			// 用户与家庭的关系
			TableUtils.clearTable(connectionSource, UserFamilyRelation.class);
			
			//模块与设备的关系
			TableUtils.clearTable(connectionSource, BLModuleDevInfo.class);
			// RM品牌信息
			TableUtils.clearTable(connectionSource, BLRmBrandInfo.class);
			//RM按键及按键码信息
			TableUtils.clearTable(connectionSource, BLRmButtonCodeInfo.class);
			TableUtils.clearTable(connectionSource, BLRmButtonInfo.class);
			//模块关联信息
			TableUtils.clearTable(connectionSource, ModuleRelationInfo.class);
			//MS1搜索历史信息
			TableUtils.clearTable(connectionSource, MS1SearchHistoryInfo.class);
			//MS1频道地域信息
			TableUtils.clearTable(connectionSource, MS1ChannelAreaInfo.class);
			
			//MS1网络电台分类
			TableUtils.clearTable(connectionSource, MS1NetRadioClassify.class);
			
			//MS1网络电台信息
			TableUtils.clearTable(connectionSource, MS1NetRadioInfo.class);
			//STB遥控数据
			TableUtils.clearTable(connectionSource, BLStbBrandInfo.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 数据库版本升级
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	    // Clearing runs before any drop on every upgrade, whatever the versions, so the cleared
	    // tables lose their rows even when their schema is unchanged.
	    cleanDB();
		// Branches are independent and cumulative. An upgrade from version 5 skips this branch but
		// runs the <6, <8 and <9 branches, dropping BLModuleInfo, ProvinceCityInfo and
		// ModuleRelationInfo. From version 1 all four branches run, so ModuleRelationInfo is
		// dropped twice.
		if (oldVersion < 2) {
			try {
				// The true argument makes ORMLite ignore errors from the drop, such as a table
				// that is already gone.
				TableUtils.dropTable(connectionSource, ModuleRelationInfo.class, true);
				TableUtils.dropTable(connectionSource, BLRmBrandInfo.class, true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		if (oldVersion < 6) {
			try {
				TableUtils.dropTable(connectionSource, BLModuleInfo.class, true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (oldVersion < 8) {
			try {
				TableUtils.dropTable(connectionSource, ProvinceCityInfo.class, true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (oldVersion < 9) {
			try {
				TableUtils.dropTable(connectionSource, ModuleRelationInfo.class, true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Recreates whatever was dropped above, empty; tables that were only cleared keep their
		// existing layout.
		onCreate(sqLiteDatabase, connectionSource);
	}

	/**
	 * Reads the device id cached in settings. On first use it falls back to the platform device
	 * id, substitutes an empty string when that is null too, and stores the result, so later calls
	 * skip the device id lookup and hashing never receives null.
	 */
	private static String getKey(Context context) {
		String iemi = AppContents.getSettingInfo().getIemi();
		if (iemi == null) {
			iemi = BLCommonUtils.getDeviceId(context);
			if (iemi == null) {
				iemi = "";
			}
			AppContents.getSettingInfo().putIemi(iemi);
		}

		return getPhoneKey(context, iemi);
	}

	/**
	 * Hashing is nested: deviceId joined by a hyphen to the string form of AppContents.getBL is
	 * passed to MD5String, and that result is then the input to SHA1.
	 */
	public static String getPhoneKey(Context context, String deviceId) {
		String key = BLEncryptUtils.SHA1(BLEncryptUtils.MD5String(deviceId + "-" + new String(AppContents.getBL())));
		return key;
	}
	
}
