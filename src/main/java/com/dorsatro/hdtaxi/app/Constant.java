/*
 * Shared constants: the log tag, preference keys for the logged-in user and the server settings,
 * and relative endpoint paths that callers append to CommonUtils.getBaseUrl.
 */
package com.dorsatro.hdtaxi.app;

/**
 * 常量：日志标签、偏好设置键、服务端接口路径
 */
public class Constant {
	public static final String TAG = "hdtaxi";

	/** 登录用户信息在 BaseApplication.mSpf 中的键 */
	public static final class UserInfo {
		/**
		 * Written by BaseApplication.setUser together with AUTH.
		 */
		public static final String U_ID = "u_id";
		public static final String AUTH = "auth";
		public static final String USERNAME = "username";
		public static final String INITIALIZED = "initialized";
	}

	/** 服务地址设置在 BaseApplication.mSpf 中的键 */
	public static final class Setting {
		/**
		 * Read by CommonUtils.getBaseUrl and getSmsUrl, which fall back to a local default when
		 * the key is unset.
		 */
		public static final String SERVER_URL = "server_url";
		public static final String SMS_URL = "sms_url";
	}

	/** 接口路径，拼在 CommonUtils.getBaseUrl() 之后 */
	public static final class APIURL {
		/**
		 * Paths carry no leading slash; the default base URL ends with one, so plain concatenation
		 * yields a single separator.
		 */
		public static final String GET_LOGIN = "user/login";
		public static final String IS_INSTALL = "version/isInstall";
		public static final String GET_TAXI_LIST = "taxi/getTaxiList";
		public static final String CALL_CAR_ALL = "taxi/callCarAll";
		public static final String CALL_CAR_ONE = "taxi/callCarOne";
		public static final String GET_VEHICLELIST_LONLAT = "vehicle/getVehicleListLonLat";
		public static final String HISTORY_ORDER_LIST = "order/getHistoryOrderList";
		public static final String APPRAISE_DRIVER = "order/appraiseDriver";
		public static final String COMPLAIN_DRIVER = "order/complainDriver";
		public static final String GET_ONE_VEHICLE_LOCATION = "vehicle/getOneVehicleLocation";
		public static final String GET_VEHICLELIST = "vehicle/getVehicleList";
		public static final String GET_VEHICLEINFO = "vehicle/getVehicleInfo";
		public static final String GET_VEHICLEDEVICE = "vehicle/getVehicleDevice";
		public static final String GET_VEHICLEDISTRIBUTE = "vehicle/getVehicleDistribute";
		public static final String GET_VEHICLE_HIS_TRACK_TASKID = "track/getHisTrackTaskId";
		public static final String GET_VEHICLE_HIS_TRACK = "track/getHisTrack";
		public static final String GET_ALARMLIST_TASK_ID = "alarm/getAlarmListTaskId";
		public static final String GET_ALARMLIST = "alarm/getAlarmList";
	}
}
