/*
 * Declares the contract for fetching the app's remote content: announcements, forum and evaluation
 * data, service stations, the chat queue, ads, accessories, service policy, recommended apps, FAQ
 * results, version information and BBS activities. Most methods take an Android Context and
 * declare both SocketNotConnectException and AbortRequestException, so callers must handle both.
 * The getMore methods differ: they return void, receive a model the caller already holds instead
 * of building a new one, and declare only SocketNotConnectException.
 */
package com.lenovo.service.tablet.data;

import android.content.Context;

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
import com.lenovo.service.tablet.model.ModelFAQSearchResult;
import com.lenovo.service.tablet.model.ModelFirmwareVersion;
import com.lenovo.service.tablet.model.ModelForum;
import com.lenovo.service.tablet.model.ModelRecommendApp;
import com.lenovo.service.tablet.model.ModelServicePolicy;
import com.lenovo.service.tablet.model.ModelStation;

import java.util.List;

public interface IDataProvider {
	//公告
	ModelAnnounceList getAnnounceList(Context context) throws SocketNotConnectException,AbortRequestException;
	/**
	 * Looks up one announcement by its numeric id; the next method also takes an id but returns a
	 * bare int rather than a model.
	 */
	ModelAnnounce getAnnounceInfo(Context context,int id) throws SocketNotConnectException,AbortRequestException;
	int getNewAnnounceNumber(Context context,int id) throws SocketNotConnectException,AbortRequestException;
	/**
	 * Returns nothing and receives an already fetched list model, so any result can only come back
	 * through that model; it cannot report an abort through AbortRequestException.
	 */
	void getMoreAnnounceInfo(Context context,ModelAnnounceList model) throws SocketNotConnectException;
	
	//论坛  视频
	ModelForum getForum(Context context) throws SocketNotConnectException,AbortRequestException;
	
	/**
	 * The hit methods return void and signal trouble only through their exceptions; this one
	 * carries an id and a filter string to the provider.
	 */
	void hitEvaluation(Context context,int id,String filter) throws SocketNotConnectException,AbortRequestException;
	
	List<ModelEvaluation>  getEvaluation(Context context)throws SocketNotConnectException,AbortRequestException;
	
	//服务网点 
	List<ModelStation> getStationInfo(Context context,String provinceNameKey,String cityNameKey) throws SocketNotConnectException,AbortRequestException;
	
	//排队
	ModelChatQueue getChatQueue(Context context) throws SocketNotConnectException,AbortRequestException;
	
	String getAdContent(Context context,int id) throws SocketNotConnectException,AbortRequestException;
    void hitAd(Context context,int id) throws SocketNotConnectException,AbortRequestException;
	void hitWeixin(Context context)throws SocketNotConnectException,AbortRequestException;

	//  配件商城 
	ModelAccessoryList getAccList(Context context) throws SocketNotConnectException,AbortRequestException;
	/**
	 * Unlike its siblings this takes no Context, only the accessory list model, and like the other
	 * getMore methods it declares only SocketNotConnectException.
	 */
	void getMoreAccInfo(ModelAccessoryList model) throws SocketNotConnectException;
	void hitAccLink(Context context,int leappId) throws SocketNotConnectException,AbortRequestException;
	ModelAccessory getAccInfo(Context context,int id) throws SocketNotConnectException,AbortRequestException;
	
	
	//服务条款 
	ModelServicePolicy getServicePolicy(Context context) throws SocketNotConnectException,AbortRequestException;

	//手机助手
	List<ModelRecommendApp> getRecommendApp(Context context) throws SocketNotConnectException,AbortRequestException;
	/**
	 * Takes an existing ModelRecommendApp rather than an id and hands back a ModelRecommendApp, so
	 * callers work from an item they already hold.
	 */
	ModelRecommendApp getRecommendAppContent(Context context,ModelRecommendApp model) throws SocketNotConnectException,AbortRequestException;
	
	//其他 
	ModelApkVersion getApkVersion(Context context)throws SocketNotConnectException,AbortRequestException;
	/**
	 * Keyword search whose result type is the same one passed to getMoreFAQInfo and returned by
	 * getHotFAQ.
	 */
	ModelFAQSearchResult getFAQInfo(Context context,String keywords)throws SocketNotConnectException,AbortRequestException;
	void getMoreFAQInfo(Context context,ModelFAQSearchResult model)throws SocketNotConnectException;
	ModelFAQSearchResult getHotFAQ(Context context)throws SocketNotConnectException,AbortRequestException;
	/**
	 * The one cancellation entry point; it takes no arguments and declares no checked exceptions.
	 */
	void abortRequest();
	/**
	 * Neither this nor getHotlineNumber takes a Context or declares checked exceptions.
	 */
	String getAddressByIP();
	List<String> getFAQKeywordList(Context context)throws SocketNotConnectException,AbortRequestException;
	List<ModelAd> getAdListByModel(Context context) throws SocketNotConnectException,AbortRequestException;
    List<ModelBBSActivity> getBBSActivity(Context context) throws SocketNotConnectException, AbortRequestException;
    void hitBBSActivity(Context context,int id,String name) throws SocketNotConnectException,AbortRequestException;
    ModelFirmwareVersion getFirmwareVersion(Context context) throws SocketNotConnectException,AbortRequestException;
    String getHotlineNumber();
}
