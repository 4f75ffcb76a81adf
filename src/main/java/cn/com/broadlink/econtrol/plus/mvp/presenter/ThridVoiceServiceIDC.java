/*
 * Caches the list of third-party service bindings for the selected family and answers several
 * listener types from one shared network request. A single lazily created instance holds the
 * family id, the cached list and at most one running QueryThridQuoteTask. Most query methods first
 * answer from the cache, then start the task if none is running and register their listener under
 * a key. When the task finishes, it refills the cache, dispatches each listener by type, and then
 * clears its map and the task slot so the next query sends a fresh request. switchFamily must be
 * called when the family changes so that old entries and the running request are dropped.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpRequester;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryThridDeviceBoundInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.ThridDeviceBoundInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThridVoiceServiceIDC {

	private static ThridVoiceServiceIDC mThridVoiceService;

	/**
	 * Both tags are matched against getMtag of each entry and also serve as callback map keys.
	 */
	private static final String TAG_TMAIL = "tmail";
	private static final String TAG_ALEXA = "alexa";

	private QueryThridQuoteTask           mQueryThridQuoteTask;
	/**
	 * Emptied by switchFamily and replaced only when a successful response carries a non-null
	 * list, so failed requests leave it as it was.
	 */
	private List<ThridDeviceBoundInfo> mThridDeviceBoundInfoList = new ArrayList<>();
	private String mFamilyId;

	private ThridVoiceServiceIDC() {

	}

	public static ThridVoiceServiceIDC getInstance() {
		if (mThridVoiceService == null) {
			mThridVoiceService = new ThridVoiceServiceIDC();
		}
		return mThridVoiceService;
	}

	/**
	 * cancel(false) lets the running request finish, but AsyncTask skips onPostExecute for a
	 * cancelled task. Stale results therefore never fill the new family's cache, and its pending
	 * listeners are dropped.
	 */
	public void switchFamily(String familyId) {
		mFamilyId = familyId;
		mThridDeviceBoundInfoList.clear();
		if (mQueryThridQuoteTask != null) {
			mQueryThridQuoteTask.cancel(false);
			mQueryThridQuoteTask = null;
		}
	}

	public void queryTmailService(Context context, QueryThridServiceListener queryThridServiceListener) {
		queryServiceInfo(context, TAG_TMAIL, queryThridServiceListener);
	}

	public void queryAlexaService(Context context, QueryThridServiceListener queryThridServiceListener) {
		queryServiceInfo(context, TAG_ALEXA, queryThridServiceListener);
	}

	/**
	 * No cached answer is given here; the listener runs only after a fetch. The key is fixed, so a
	 * second call during one request replaces the first listener.
	 */
	public void queryThridServiceList(Context context, QueryServiceListListener queryServiceListListener) {
		if (mQueryThridQuoteTask == null) {
			mQueryThridQuoteTask = new QueryThridQuoteTask(context);
			mQueryThridQuoteTask.execute();
		}
		mQueryThridQuoteTask.addCallBackerHolder("query_thrid_service_list", queryServiceListListener);
	}

	/**
	 * The listener can be called twice: once at once from the cache (with null when the cache is
	 * empty) and again after the fetch.
	 */
	public void queryLastAddService(Context context, QueryLastAddServiceListener queryLastAddServiceListener) {
		filterLastAddService(queryLastAddServiceListener);
		if (mQueryThridQuoteTask == null) {
			mQueryThridQuoteTask = new QueryThridQuoteTask(context);
			mQueryThridQuoteTask.execute();
		}
		mQueryThridQuoteTask.addCallBackerHolder("query_last_add_service", queryLastAddServiceListener);
	}

	/**
	 * As with the last-added query, the listener may hear both the cached answer and, later, the
	 * fetched one.
	 */
	private void queryServiceInfo(Context context, String tag, final QueryThridServiceListener queryThridServiceListener) {
		callbackResult(tag, queryThridServiceListener);
		if (mQueryThridQuoteTask == null) {
			mQueryThridQuoteTask = new QueryThridQuoteTask(context);
			mQueryThridQuoteTask.execute();
		}
		mQueryThridQuoteTask.addCallBackerHolder(tag, queryThridServiceListener);
	}

	/**
	 * The listener is called once per entry with a matching tag: never if none match, and more
	 * than once if several match.
	 */
	private void callbackResult(String tag, QueryThridServiceListener queryThridServiceListener) {
		for (ThridDeviceBoundInfo thridDeviceBoundInfo : mThridDeviceBoundInfoList) {
			if (thridDeviceBoundInfo.getMtag().equals(tag) && queryThridServiceListener != null) {
				queryThridServiceListener.onQuery(thridDeviceBoundInfo.isAddService(), thridDeviceBoundInfo);
			}
		}
	}

	/**
	 * The first entry is taken as the last added service. For example, [A with modules [m1], B]
	 * gives A, while [A with an empty module list, B] gives null without looking at B.
	 */
	private void filterLastAddService(QueryLastAddServiceListener queryLastAddServiceListener) {
		ThridDeviceBoundInfo lastAddService = null;
		if (!mThridDeviceBoundInfoList.isEmpty()) {
			lastAddService = mThridDeviceBoundInfoList.get(0);
			if (lastAddService.getModulelist() == null || lastAddService.getModulelist().isEmpty()) {
				lastAddService = null;
			}
		}
		if (queryLastAddServiceListener != null) {
			queryLastAddServiceListener.onQuery(lastAddService);
		}
	}

	private class QueryThridQuoteTask extends AsyncTask<Void, Void, BLDataBaseResult> {

		/**
		 * Each key holds only the latest listener, and dispatch in onPostExecute picks the call by
		 * the listener's runtime type.
		 */
		private HashMap<String, Object> mCallBackMap = new HashMap<>();
		private Context context;

		public QueryThridQuoteTask(Context context) {
			this.context = context;
		}

		public void addCallBackerHolder(String key, Object callBackHolder) {
			mCallBackMap.put(key, callBackHolder);
		}

		@Override
		protected BLDataBaseResult doInBackground(Void... params) {
			// Runs off the UI thread with error toasts turned off. mFamilyId is read when the
			// request runs, not when the task is created.
			FamilyHttpRequester familyHttpRequester = new FamilyHttpRequester(context);
			familyHttpRequester.setToastError(false);
			BLDataBaseResult retList = familyHttpRequester.request(BLApiUrls.Family.GET_FAMILY_3RD_SERVICE_LIST(), mFamilyId, "{}", BLDataBaseResult.class);
			return retList;
		}

		@Override
		protected void onPostExecute(BLDataBaseResult result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.succeed()) {
					QueryThridDeviceBoundInfoResult boundInfoResult = result.getDataObject(QueryThridDeviceBoundInfoResult.class);
					if (boundInfoResult != null) {
						if (boundInfoResult.getQuotelist() != null) {
							// Clearing before addAll makes the cache equal the new list exactly.
							mThridDeviceBoundInfoList.clear();
							mThridDeviceBoundInfoList.addAll(boundInfoResult.getQuotelist());
							for (Map.Entry<String, Object> entry : mCallBackMap.entrySet()) {
								Object listener = entry.getValue();
								if (listener instanceof QueryThridServiceListener) {
									// For service listeners, the map key is their tag, which
									// selects the matching entries.
									callbackResult(entry.getKey(), (QueryThridServiceListener) entry.getValue());
								} else if (listener instanceof QueryLastAddServiceListener) {
									filterLastAddService((QueryLastAddServiceListener) entry.getValue());
								} else if (listener instanceof QueryServiceListListener) {
									((QueryServiceListListener) entry.getValue()).onQuery(mThridDeviceBoundInfoList);
								}

							}
						}
					}
				}
			}
			// This runs on every outcome. On failure, registered listeners are dropped without
			// being called, and the next query starts a new task.
			mCallBackMap.clear();
			mQueryThridQuoteTask = null;
		}

	}

	public interface QueryThridServiceListener {
		void onQuery(boolean isAddService, ThridDeviceBoundInfo thridDeviceBoundInfo);
	}

	public interface QueryServiceListListener {
		void onQuery(List<ThridDeviceBoundInfo> infoList);
	}

	public interface QueryLastAddServiceListener {
		void onQuery(ThridDeviceBoundInfo thridDeviceBoundInfo);
	}

}
