/*
 * Implements IDataProvider by forwarding each request to one JSONHelper made in the constructor.
 * All calls on a provider share that helper, and abortRequest acts on it. Most methods return the
 * helper's result as is and pass on its SocketNotConnectException and AbortRequestException. The
 * three getMore methods page a list model in batches of up to ten. They read the ids of entries
 * from currentSize onward, fetch full entries by a space-separated id string and write them back
 * in place, then advance currentSize. getHotlineNumber makes no request and always returns null.
 */
package com.lenovo.service.tablet.data;

import android.content.Context;
import android.util.Log;

import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelAccessory;
import com.lenovo.service.tablet.model.ModelAccessoryList;
import com.lenovo.service.tablet.model.ModelAd;
import com.lenovo.service.tablet.model.ModelAnnounce;
import com.lenovo.service.tablet.model.ModelAnnounceList;
import com.lenovo.service.tablet.model.ModelApkVersion;
import com.lenovo.service.tablet.model.ModelBBSActivity;
import com.lenovo.service.tablet.model.ModelChatQueue;
import com.lenovo.service.tablet.model.ModelEvaluation;
import com.lenovo.service.tablet.model.ModelFAQ;
import com.lenovo.service.tablet.model.ModelFAQSearchResult;
import com.lenovo.service.tablet.model.ModelFirmwareVersion;
import com.lenovo.service.tablet.model.ModelForum;
import com.lenovo.service.tablet.model.ModelRecommendApp;
import com.lenovo.service.tablet.model.ModelServicePolicy;
import com.lenovo.service.tablet.model.ModelStation;

import java.util.List;

/**
 * 获取数据的类
 */
public class DataProvider implements IDataProvider {

	private JSONHelper helper;

	public DataProvider() {
		helper = new JSONHelper();
	}

	@Override
	public String getHotlineNumber() {
		// Returns null on every call without contacting the helper, so callers must handle a null
		// number.
		return null;
	}

	@Override
	public ModelFAQSearchResult getFAQInfo(Context context, String keyword)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getFAQInfo(context, keyword);
	}

	@Override
	public void getMoreFAQInfo(Context context, ModelFAQSearchResult result)
			throws SocketNotConnectException {
		 // The FAQ list must already hold entries with ids at indexes currentSize to
		 // currentSize+count-1; otherwise get throws.
		 int currentSize = result.getCurrentSize();
		 int listSize = result.getTotalSize();
		 // Batch size: with totalSize 25 and currentSize 20, the remainder 5 is at most 10, so
		 // count becomes 5. With currentSize 0, count stays 10. If totalSize is not above
		 // currentSize, nothing is fetched.
		 int count = 10;
		 if (listSize > currentSize) {
		 if ((listSize - currentSize) <= 10) {
		 count = listSize - currentSize;
		 }
		 // Ids are joined with a trailing space after each one, for example "12 15 " for two
		 // entries.
		 String ids = "";
		 for (int i = 0; i < count; i++) {
		 ids = ids
		 + Integer.toString((result.getFaqList().get((currentSize + i))).getId())
		 + " ";
		 }
		 // currentSize advances by the number of items that came back, not by count. Ids that were
		 // not returned are therefore requested again on the next call.
		 List<ModelFAQ> newList = helper.getFAQByIds(context, ids);
		 result.setCurrentSize(currentSize+ newList.size());
		 for(int i = 0; i< newList.size(); i++) {
			 // Logs the 1-based position of every replaced item at error level under the tag
			 // "size".
			 Log.e("size", Integer.toString(currentSize + 1 +i));
			 // Items are written back by position, so the i-th returned item replaces the i-th
			 // requested entry whatever its id.
			 result.getFaqList().set(currentSize +i, newList.get(i));
		 } 
		 }
	}

	@Override
	public List<ModelStation> getStationInfo(Context context, String province,
			String city) throws SocketNotConnectException, AbortRequestException {
		return helper.getStationInfo(context, province, city);
	}

	@Override
	public ModelServicePolicy getServicePolicy(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getServicePolicy(context);
	}

	@Override
	public ModelAccessory getAccInfo(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getAccessory(context, id);
	}

	@Override
	public ModelAccessoryList getAccList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getAccessoryList(context);
	}

	@Override
	public void getMoreAccInfo(ModelAccessoryList list)
			throws SocketNotConnectException {
		 // Same batching as getMoreFAQInfo: up to 10 ids from currentSize onward. The helper call
		 // here takes no context.
		 int currentSize = list.getCurrentSize();
		 int listSize = list.getTotalSize();
		 int count = 10;
		 if (listSize > currentSize) {
		 if ((listSize - currentSize) <= 10) {
		 count = listSize - currentSize;
		 }
		 String ids = "";
		 for (int i = 0; i < count; i++) {
		 ids = ids
		 + Integer.toString((list.getAccList().get((currentSize + i))).getId())
		 + " ";
		 }
		 // currentSize grows by the returned count, and results overwrite the list by position
		 // starting at the old currentSize.
		 List<ModelAccessory> newList = helper.getAccByIds(ids);
		 list.setCurrentSize(currentSize + newList.size());
		 for(int i = 0; i< newList.size(); i++) {
			 list.getAccList().set(currentSize+i, newList.get(i));
		 } 
		 }
	}

	@Override
	public ModelFirmwareVersion getFirmwareVersion(Context context)
			throws SocketNotConnectException, AbortRequestException {
		// Passes the string from Util.GET_PHONE_MODEL() as the model argument alongside the
		// context.
		return helper.getFirmwareVersion(context, Util.GET_PHONE_MODEL());
	}

	@Override
	public void abortRequest() {
		// Delegates to the shared helper, so it affects the helper used by every method of this
		// provider.
		helper.abortRequest();
	}

	@Override
	public String getAddressByIP() {
		// Unlike the other requests, this one declares no checked exceptions.
		return helper.getAddressByIP();
	}

	@Override
	public List<String> getFAQKeywordList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getFAQKeyword(context);
	}

	@Override
	public ModelApkVersion getApkVersion(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getApkVersion(context);
	}

	@Override
	public ModelAnnounce getAnnounceInfo(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getAnnounce(context, id);
	}

	@Override
	public ModelAnnounceList getAnnounceList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getAnnounceList(context);
	}

	@Override
	public void getMoreAnnounceInfo(Context context,
			ModelAnnounceList modelAnnounceList) throws SocketNotConnectException {
		 int currentSize = modelAnnounceList.getCurrentSize();
		 int listSize = modelAnnounceList.getTotalSize();
		 int count = 10;
		 if (listSize > currentSize) {
		 if ((listSize - currentSize) <= 10) {
		 count = listSize - currentSize;
		 }
		 String ids = "";
		 for (int i = 0; i < count; i++) {
		 ids = ids
		 + Integer.toString((modelAnnounceList.getAnnounceList().get((currentSize + i))).getId())
		 + " ";
		 }
		 List<ModelAnnounce> newList = helper.getAnnounceByIds(context, ids);
		 // A null or empty result returns before currentSize changes, so the next call asks for
		 // the same ids again.
		 if(newList == null || newList.size() <= 0) {
			 return;
		 }
		 // Advances by the returned count and then overwrites announcements by position from the
		 // old currentSize.
		 modelAnnounceList.setCurrentSize(currentSize + newList.size());
		 for(int i = 0; i< newList.size(); i++) {
			 modelAnnounceList.getAnnounceList().set(currentSize+i, newList.get(i));
		 } 
		 }
	}

	@Override
	public int getNewAnnounceNumber(Context context, int readId)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getNewAnnounceNumber(context, readId);
	}

	@Override
	public ModelChatQueue getChatQueue(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getChatQueue(context);
	}

	@Override
	public void hitAccLink(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		helper.hitAccLink(context, id);
	}

	@Override
	public ModelForum getForum(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getForum(context);
	}

	@Override
	public void hitAd(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		helper.hitAd(context, id);
	}

	@Override
	public List<ModelAd> getAdListByModel(Context context)
			throws SocketNotConnectException, AbortRequestException {
		// Only the context goes to the helper; no model value is passed from here.
		return helper.getAdList(context);
	}

	@Override
	public List<ModelRecommendApp> getRecommendApp(Context context) throws SocketNotConnectException, AbortRequestException {
		return helper.getRecommendAppList(context);
	}

	@Override
	public List<ModelBBSActivity> getBBSActivity(Context context) throws SocketNotConnectException, AbortRequestException {
		return helper.getBBSActivityList(context);
	}

	@Override
	public ModelRecommendApp getRecommendAppContent(Context context,
			ModelRecommendApp app) throws SocketNotConnectException,
			AbortRequestException {
		// The given app object goes to the helper, and whatever object the helper returns is the
		// result.
		return helper.getRecommendAppContent(context, app);
	}

	@Override
	public void hitBBSActivity(Context context, int id, String title)
			throws SocketNotConnectException, AbortRequestException {
		helper.hitBBSActivity(context, id, title);
	}

	@Override
	public ModelFAQSearchResult getHotFAQ(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return helper.getHotFAQ(context);
	}

	@Override
	public void hitWeixin(Context context) 
			throws SocketNotConnectException, AbortRequestException {
		helper.hitWeixin(context);
	}

	@Override
	public String getAdContent(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		// Returns the helper's content string for the given ad id unchanged.
		return helper.getAdContent(context, id);
	}

	@Override
	public void hitEvaluation(Context context, int id, String title)
			throws SocketNotConnectException, AbortRequestException {
		helper.hitEvaluation(context, id, title);
	}

	@Override
	public List<ModelEvaluation> getEvaluation(Context context) throws SocketNotConnectException, AbortRequestException {
		// The evaluation list comes straight from the helper, and helper exceptions pass through.
		return helper.getEvaluationList(context);
	}
}
