/*
 * Holds shared constants: integer codes for app flags, notification IDs, hardware test items and
 * states, upload and test types, recommended-app kinds, ad kinds and push kinds and states, plus
 * string keys for passing parameters, Chinese labels for test items and push kinds, and tags for
 * network use per feature. The only logic is GET_PUSH_TYPE_STR, which turns a push kind code into
 * its label. Several groups reuse the same numbers: 1 stands for system app, boot app, speaker,
 * waiting, uploaded, software test and URL ad. Only the group a caller reads from tells these
 * apart.
 */
package com.lenovo.service.tablet.data;

public class Constants {

	// App属性类型
	/**
	 * 系统应用
	 */
	public static final int APP_IS_SYS = 1;
	public static final int APP_NOT_SYS = 0;
	/**
	 * 开机启动
	 */
	public static final int APP_IS_BOOT = 1;
	/**
	 * The boot flag pair uses the same 1/0 values as the system flag pair, so a stored 1 means
	 * nothing without knowing which flag it belongs to.
	 */
	public static final int APP_NOT_BOOT = 0;

	// 通知ID
	public static final int NOTIFICATION_ID_NEW_ANNOUNCE = 1;
	/**
	 * The two notification IDs must differ: Android replaces a posted notification that has the
	 * same ID, so equal values would let one of these notices overwrite the other.
	 */
	public static final int NOTIFICATION_ID_NEW_VERSION_DOWNLOAD = 2;

	// 硬件设备测试ID
	public static final int HARDWARE_ID_SPEAKER = 1;
	/**
	 * Hardware IDs run from 1 to 12 with no gaps; battery charge (9) and WLAN (12) have no
	 * matching name among the item strings below.
	 */
	public static final int HARDWARE_ID_RECEIVER = 2;
	public static final int HARDWARE_ID_MIC = 3;
	public static final int HARDWARE_ID_VIBRATOR = 4;
	public static final int HARDWARE_ID_FORMER_CAMERA = 5;
	public static final int HARDWARE_ID_BACK_CAMERA = 6;
	public static final int HARDWARE_ID_PROXIMITY_SENSOR = 7;
	public static final int HARDWARE_ID_G_SENSOR = 8;
	public static final int HARDWARE_ID_BATTERY_CHARGE = 9;
	public static final int HARDWARE_ID_LCD = 10;
	public static final int HARDWARE_ID_TOUCH_PANEL = 11;
	public static final int HARDWARE_ID_WLAN = 12;

	// 硬件设备测试名称
	public static final String HARDWARE_TEST_ITEM_SPEAKER = "喇叭检测";
	/**
	 * Item names are plain Chinese text, so any code that compares against them must use these
	 * exact strings.
	 */
	public static final String HARDWARE_TEST_ITEM_RECEIVER = "听筒检测";
	public static final String HARDWARE_TEST_ITEM_MIC = "话筒检测";
	public static final String HARDWARE_TEST_ITEM_VIBRATOR = "振动器检测";
	public static final String HARDWARE_TEST_ITEM_FORM_CAMERA = "前置摄像头检测";
	public static final String HARDWARE_TEST_ITEM_BACK_CAMERA = "后置摄像头检测";
	public static final String HARDWARE_TEST_ITEM_PROXIMITY = "距离感应器检测";
	public static final String HARDWARE_TEST_ITEM_G_SENSOR = "重力感应器检测";
	public static final String HARDWARE_TEST_ITEM_LCD = "显示屏检测";
	public static final String HARDWARE_TEST_ITEM_TOUCH_PANEL = "触摸屏检测";

	// 硬件测试状态
	public static final int HARDWARE_TEST_STATUS_WAITING = 1;
	/**
	 * Test states advance in numeric order: waiting (1), testing (2), finished (3).
	 */
	public static final int HARDWARE_TEST_STATUS_TESTING = 2;
	public static final int HARDWARE_TEST_STATUS_FINISHED = 3;

	// 测试上传状态
	public static final int TEST_NOT_UPLOADED = 0;
	/**
	 * Upload flag for a stored test: 0 while the result has not been sent, 1 after.
	 */
	public static final int TEST_UPLOADED = 1;

	// 测试类型
	public static final int TEST_TYPE_SOFTWARE = 1;
	public static final int TEST_TYPE_HARDWARE = 2;
	
	// 推荐应用类型
	public static final int RECOMMEND_APP_TYP_ALL = 0;
	public static final int RECOMMEND_APP_TYP_APP = 1;
	public static final int RECOMMEND_APP_TYP_GAME = 2;

	// Parameter Key
	/** 一键测试中的测试序号 */
	public static final String PARAM_ONE_KEY_TEST_SEQ = "onKeyTestSeq";
	/** 是否为一键测试 */
	public static final String PARAM_IS_ONE_KEY_TEST = "onKeyTest";
	/** 一键测试结果 */
	public static final String PARAM_ONE_KEY_TEST_RESULT = "testResult";

	/** 推送的消息是否来自通知栏点击 */
	public static final String PARAM_PUSH_IS_FROM_NOTIFICATION = "fromNotification";
	/** 聊天url */
	public static final String PARAM_CHAT_URL = "chat_url";
	/** 咨询排队id */
	public static final String PARAM_CHAT_QUEUE_ID = "queue_id";
	/** 是否在聊天工作时间内的标识 */
	public static final String PARAM_CHAT_IS_WORKING_TIME = "chat_is_working";
	/** 停止新版本下载 */
	public static final String PARAM_STOP_NEW_VERSION_DOWNLOAD = "stopDownload";
	/** keyword */
	public static final String PARAM_KEYWORD = "keyword";
	/** 推荐应用id */
	public static final String PARAM_RECOMMEND_APP_ID = "id";
	/** 推荐应用标题 */
	public static final String PARAM_RECOMMEND_APP_TITLE = "title";

	// 广告类型
	public static final int AD_TYPE_URL = 1;
	/**
	 * Ad kinds: 1 for a URL ad, 2 for a content ad.
	 */
	public static final int AD_TYPE_CONTENT = 2;

	// 测试项目
	public static final String SOFTWARE_TEST_ITEM_BOOT_TIME = "开机启动时长";
	/**
	 * Software test item labels are Chinese strings and are kept alongside the hardware item names
	 * above.
	 */
	public static final String SOFTWARE_TEST_ITEM_SYS_APP_NUM = "系统应用软件数量";
	public static final String SOFTWARE_TEST_ITEM_BOOT_NUM = "开机启动应用数量";
	public static final String SOFTWARE_TEST_ITEM_OTHER_APP_NUM = "第三方应用软件数量";
	public static final String SOFTWARE_TEST_FIRMWARE_VERSION = "固件版本";

	// 网络使用情况
	/** 服务网点网络使用情况标识 */
	public static final String USE_NETWORK_STATION = "station";
	/** FAQ网络使用情况标识 */
	public static final String USE_NETWORK_FAQ = "faq";
	/** 公告网络使用情况标识 */
	public static final String USE_NETWORK_ANNOUNCE = "announce";
	/** 视频网络使用情况标识 */
	public static final String USE_NETWORK_VIDEO = "video";
	/** 留言网络使用情况标识 */
	public static final String USE_NETWORK_MESSAGE = "msg";
	/** 固件升级网络使用情况标识 */
	public static final String USE_NETWORK_FW = "fw";
	/** 机型指导网络使用情况标识 */
	public static final String USE_NETWORK_GUIDE = "guide";
	/** 配件销售网络使用情况标识 */
	public static final String USE_NETWORK_ACC = "acc";
	/**
	 * Like the other tags, this value is a short, distinct string. Reusing one value for two tags
	 * would merge their figures wherever the tags serve as keys.
	 */
	public static final String USE_NETWORK_SP = "sp";
	/** 推送网络使用情况标识 */
	public static final String USE_NETWORK_PUSH = "push";
	/** 论坛网络使用情况标识 */
	public static final String USE_NETWORK_BBS = "bbs";
	/** 客服对话网络使用情况标识 */
	public static final String USE_NETWORK_CHAT = "chat";
	/** 本次开机至今的网络使用情况标识 */
	public static final String USE_NETWORK_THIS_TIME = "t";
	/** 所有的网络数据使用 */
	public static final String USE_NETWORK_ALL = "all";

	// APP推送信息类型
	/** 服务热线问题方案推送 */
	public static final int PUSH_TYPE_VALUE_HOTLINE = 1;
	/** 内容更新提醒 */
	public static final int PUSH_TYPE_VALUE_SYS = 2;
	/** 重要信息推送 */
	public static final int PUSH_TYPE_VALUE_MANNUAL = 3;
	/** 服务回访调查 */
	public static final int PUSH_TYPE_VALUE_SURVEY = 4;
	/** 服务热线问题方案推送 */
	public static final String PUSH_TYPE_STR_HOTLINE = "服务热线问题方案推送";
	/** 内容更新提醒 */
	public static final String PUSH_TYPE_STR_SYS = "内容更新提醒";
	/** 重要信息推送 */
	public static final String PUSH_TYPE_STR_MUNNUAL = "重要信息推送";
	/** 服务回访调查 */
	public static final String PUSH_TYPE_STR_SURVEY = "服务回访调查";
	/** APP推送信息状态 接受 */
	public static final int PUSH_STATUS_RECEIVE = 2;
	/** APP推送信息状态 阅读 */
	public static final int PUSH_STATUS_READ = 3;

	/**
	 * Debug switch fixed at false; because it is final, it cannot be turned on while the app runs.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Maps a push kind code to its label through the switch below. For example, 4 gives the survey
	 * label and 2 gives the content-update label.
	 */
	public static String GET_PUSH_TYPE_STR(int type) {
		// The null start value never reaches the caller, because every case and the default assign
		// res.
		String res = null;
		switch (type) {
		case Constants.PUSH_TYPE_VALUE_HOTLINE:
			res = Constants.PUSH_TYPE_STR_HOTLINE;
			break;
		case Constants.PUSH_TYPE_VALUE_MANNUAL:
			res = Constants.PUSH_TYPE_STR_MUNNUAL;
			break;
		case Constants.PUSH_TYPE_VALUE_SURVEY:
			res = Constants.PUSH_TYPE_STR_SURVEY;
			break;
		case Constants.PUSH_TYPE_VALUE_SYS:
			res = Constants.PUSH_TYPE_STR_SYS;
			break;
		// Any code outside 1 to 4, such as 0 or 5, gets the important-info label, the same one
		// that 3 gets.
		default:
			res = Constants.PUSH_TYPE_STR_MUNNUAL;
		}
		return res;
	}
	
	/**
	 * Nine 32-character uppercase hexadecimal strings. Neither the field nor its entries are
	 * final, so code elsewhere can reassign the array or change its entries while the app runs.
	 */
	public static String[] LENOVO_APP_MD5S = { "5ABDF9B649C2B8AC6026B88313C3C332",
		"EBAA529685AAE3A1D299AC15F7710AEA", "B4BDCC6C9886781D05FB601649D02801",
		"B78A0EE7E80045B4F9A0C425703D0CA4", "388CF508552BC50ED26A8715D33312BA",
		"6B861FD954CE40EE4C560992DCCB35F0", "49FF2FEA9A214DCC2F7EF229488B1A54",
		"56B44C8B44C3A4064FE0667DC91E01AA", "CEA942B20A36347B3BF793BFF50F737D"  };
}
