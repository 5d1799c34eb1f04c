/*
 * Wraps each server endpoint in a static method that copies its arguments into a parameter map,
 * wraps that map with the user's id and auth token, and sends the resulting JSON to the base URL
 * plus an endpoint path through HttpUtils.jsonStrRequest. There are two wrapper builders.
 * getJsonParam reads the credentials from BaseApplication.mSpf preferences. getJsonParamTimer
 * reads them from static fields of AfterLoginService, so the methods that call it depend on those
 * fields having been filled. Each request method returns the raw reply string, or null when
 * building or sending throws, because the exception is only printed. Only the Long overload of
 * getOneVehicleLocation parses a reply, into a Result.
 */
package com.dorsatro.hdtaxi.app;

import android.annotation.SuppressLint;

import com.dorsatro.hdtaxi.model.Result;
import com.dorsatro.hdtaxi.server.AfterLoginService;
import com.dorsatro.hdtaxi.util.CommonUtils;
import com.dorsatro.hdtaxi.util.HttpUtils;
import com.dorsatro.hdtaxi.util.JSONUtil;

import java.util.HashMap;

/**
 * Stateless holder of static helpers; every request method follows the same steps: build the map,
 * wrap it, join the URL, send, swallow any exception.
 */
public class HttpServerApi {
	  /**
	   * 组装带登录凭证(limit)和业务参数(param)的请求json
	    * @param paramsMap
	    * @return
	    */
	    public static String getJsonParam(HashMap<String, Object> paramsMap){
	        HashMap<String, Object> limitParam = new HashMap<String, Object>();
	        // Credentials are read from preferences on every call, so a value saved after login is
	        // used by the next request; a missing uid reads as 1.
	        int userId=BaseApplication.mSpf.getInt(Constant.UserInfo.U_ID, 1);
	        String auth=BaseApplication.mSpf.getString(Constant.UserInfo.AUTH, "");
	        limitParam.put("uid", userId);
	        limitParam.put("auth", auth);
	        // Resulting shape is {"limit":{"uid":..,"auth":..},"param":{...}}; for example uid 42
	        // with a map holding vehicleId "7" gives limit.uid 42 and param.vehicleId "7".
	        HashMap<String, Object> params = new HashMap<String, Object>();
	        params.put("limit", limitParam);
	        params.put("param", paramsMap);
	        return JSONUtil.toJson(params);
	    }
	    // 与getJsonParam相同，但登录凭证取自AfterLoginService
	    public static String getJsonParamTimer(HashMap<String, Object> paramsMap,Boolean isencrypt){
	        HashMap<String, Object> limitParam = new HashMap<String, Object>();
	        // Credentials come from whatever AfterLoginService holds at call time, not from
	        // preferences, so the two builders can send different uid/auth pairs.
	        int userId=AfterLoginService.userId;
	        String auth=AfterLoginService.auth;
	        limitParam.put("uid", userId);
	        limitParam.put("auth", auth);
	        HashMap<String, Object> params = new HashMap<String, Object>();
	        params.put("limit", limitParam);
	        params.put("param", paramsMap);
	        return JSONUtil.toJson(params);
	    }
	/**
	 * The id is sent exactly as given, as a JSON string under vehicleId.
	 */
	public static String getOneVehicleLocation(String vehicleId) {
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		paramsMap.put("vehicleId", vehicleId);
		String url = null;
		String jsonParam = null;
		String requsetstr=null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl() +Constant.APIURL.GET_ONE_VEHICLE_LOCATION;
			// Debug trace of the target URL on standard output.
			System.out.println("url-->" + url);
			// If this throws, requsetstr keeps its initial null and the caller gets null.
			requsetstr=HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	
	/**
	 * The Long is turned into text by concatenation, so a null vehicleId is sent as the text
	 * "null" rather than failing here.
	 */
	public static Result getOneVehicleLocation(Long vehicleId){
		try {
			String ret=getOneVehicleLocation(vehicleId+"");
			// A null reply means the request failed; a reply that fails to parse is caught below,
			// and both cases return null.
			if(ret!=null){
				return JSONUtil.fromJson(ret, Result.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches one page of history track points for taskId; pageSize and pageNumber are passed
	 * through unchecked.
	 */
	public static String getVehicleHisTrack( String taskId,int pageSize,int pageNumber) {
		//Map paramsMap 是参数赛选条件。
				HashMap <String, Object> paramsMap = new HashMap <String, Object>();
				paramsMap.put("taskId", taskId);
				// The timeout is sent as the string "10", while getAlarmListTime sends "30".
				paramsMap.put("timeOut", "10");
				paramsMap.put("pageSize", pageSize);
				paramsMap.put("pageNumber", pageNumber);
				
				String url = null;
				String jsonParam = null;
				String requsetstr=null;
				try {
					jsonParam = getJsonParam(paramsMap);
					url = CommonUtils.getBaseUrl() +Constant.APIURL.GET_VEHICLE_HIS_TRACK;
					System.out.println("url-->" + url);
					requsetstr=HttpUtils.jsonStrRequest(url, jsonParam);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return requsetstr;
	}
	/**
	 * Start and end times are forwarded as the caller formatted them; no parsing or range check
	 * happens here.
	 */
	public static String getVehicleHisTrackTaskID(String vehicleId,String btime,String etime){
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		paramsMap.put("vehicleId", vehicleId);
		paramsMap.put("startTime", btime);
		paramsMap.put("endTime", etime);
		String url = null;
		String jsonParam = null;
		String requsetstr =null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_VEHICLE_HIS_TRACK_TASKID;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	/**
	 * Even this request carries the limit block, so whatever uid and auth are stored at the time
	 * are attached alongside name.
	 */
	public static String getLogin( String name) {
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		paramsMap.put("name", name);
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_LOGIN;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	// 获取车辆列表
	public static String getVehicleList() {
		// No filters: the param block is serialized as an empty object, only the credentials in
		// limit vary.
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_VEHICLELIST;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	
	/**
	 * Same endpoint as getVehicleList, but the credentials come from AfterLoginService through
	 * getJsonParamTimer.
	 */
	public static String getVehicleListTimer() {
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParamTimer(paramsMap,true);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_VEHICLELIST;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	
	public static String getVehicleInfo(int vehicleId) {
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		// The int id is sent as a JSON number here, whereas getOneVehicleLocation sends a string.
		paramsMap.put("vehicleId",vehicleId);
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_VEHICLEINFO;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	
	public static String getVehicleDevice(int vehicleId){
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		// Same payload as getVehicleInfo; only the endpoint path differs.
		paramsMap.put("vehicleId",vehicleId);
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_VEHICLEDEVICE;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	
	public static String getVehicleDistribute(){
		// Empty param map, as in getVehicleList; the server sees only the credentials.
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_VEHICLEDISTRIBUTE;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	
	/**
	    * @return 报警列表查询任务
	    * */
	   @SuppressLint("SimpleDateFormat")
	public static String getAlarmListTaskID(String btime,String etime){
	       // Start and end times go out as given; the reply is sent back raw for the caller to
	       // read.
	       HashMap <String, Object> paramsMap = new HashMap <String, Object>();
	       paramsMap.put("startTime", btime);
	       paramsMap.put("endTime", etime);
	       String url = null;
	       String jsonParam = null;
	       String requsetstr = null;
	       try {
	           // Alarm and location queries use the AfterLoginService credentials.
	           jsonParam = getJsonParamTimer(paramsMap,true);
	           url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_ALARMLIST_TASK_ID;
	           System.out.println("url-->" + url);
	           requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	       return requsetstr;
	   }
   @SuppressLint("SimpleDateFormat")
public static String getAlarmListTime(String taskId,int pageSize,int pageNumber){
       // Paged alarm query for taskId; same map layout as getVehicleHisTrack but through
       // getJsonParamTimer.
       HashMap <String, Object> paramsMap = new HashMap <String, Object>();
       paramsMap.put("taskId", taskId);
       // Alarm pages wait on a timeout sent as "30", versus "10" for track pages.
       paramsMap.put("timeOut", "30");
       paramsMap.put("pageSize", pageSize);
       paramsMap.put("pageNumber", pageNumber);
       String url = null;
       String jsonParam = null;
       String requsetstr = null;
       try {
           jsonParam = getJsonParamTimer(paramsMap,true);
           url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_ALARMLIST;
           System.out.println("url-->" + url);
           requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
       } catch (Exception e) {
           e.printStackTrace();
       }
       return requsetstr;
   }
	
	@SuppressLint("SimpleDateFormat")
	public static String getVehicleListLogLat(String vehicleIDArr){
	       HashMap <String, Object> paramsMap = new HashMap <String, Object>();
	       // The ids travel as one string under vehicleIDArr; any separator format is set by the
	       // caller.
	       paramsMap.put("vehicleIDArr", vehicleIDArr);
	       String url = null;
	       String jsonParam = null;
	       String requsetstr = null;
	       try {
	           jsonParam = getJsonParamTimer(paramsMap,true);
	           url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_VEHICLELIST_LONLAT;
	           System.out.println("url-->" + url);
	           requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	       return requsetstr;
	   }
	
	/**
	  * @return 附近出租车列表
	  * */
	public static String getTaxiList(double longitudeg,double latitude,int radius){
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		// The longitudeg argument is sent under the key longitude.
		paramsMap.put("longitude", longitudeg);
		paramsMap.put("latitude", latitude);
		paramsMap.put("radius", radius);
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			// Returns the raw list text; the radius unit is whatever the server applies, nothing
			// is converted here.
			url = CommonUtils.getBaseUrl()+Constant.APIURL.GET_TAXI_LIST;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}

	/**
	  * @return 呼叫空车
	  * */
	public static String callCarAll(double longitude,double latitude,int radius,String phoneNO,String address){
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		paramsMap.put("longitude", longitude);
		paramsMap.put("latitude", latitude);
		paramsMap.put("radius", radius);
		paramsMap.put("phoneNO", phoneNO);
		// The passenger name is always sent as an empty string; the address goes under the key
		// "adress", the same key callCarOne uses.
		paramsMap.put("name", "");
		paramsMap.put("adress", address);
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			// Payload matches callCarOne except that no vehicleID is sent.
			url = CommonUtils.getBaseUrl()+Constant.APIURL.CALL_CAR_ALL;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	
	/**参数1	longitude	double	乘客经度
	参数2	latitude	double	乘客纬度
	参数3	vehicleID	int	车辆id
	参数4	phoneNO	String	电话号
	参数5	name	String	乘客姓名
	参数6	adress	String	乘客地址
	参数7	radius	int	查询半径 当vehicleID  为-1时，根据用于查找空车
	*/
	public static String callCarOne(double longitude,double latitude,
			int vehicleID, String phoneNO,
			String address, int radius) {
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		paramsMap.put("longitude", longitude);
		paramsMap.put("latitude", latitude);
		// vehicleID is forwarded unchanged, including -1, with radius sent next to it.
		paramsMap.put("vehicleID", vehicleID);
		paramsMap.put("phoneNO", phoneNO);
		// As in callCarAll, name is fixed to an empty string regardless of input.
		paramsMap.put("name", "");
		paramsMap.put("adress", address);
		paramsMap.put("radius", radius);
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.CALL_CAR_ONE;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}
	
	

	// 获取版本信息
		public static String getVersion(int currentV) {
			HashMap <String, Object> paramsMap = new HashMap <String, Object>();
			// The current version number is sent under the key name, as an int, with type fixed to
			// the string "1".
			paramsMap.put("name", currentV);
			paramsMap.put("type", "1");
			String url = null;
			String jsonParam = null;
			String requsetstr = null;
			try {
				jsonParam = getJsonParam(paramsMap);
				url = CommonUtils.getBaseUrl() + Constant.APIURL.IS_INSTALL;
				System.out.println("url-->" + url);
				requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return requsetstr;
		}
		
		// 评价司机
		public static String setAppraiseDriver(String taskId, int evaluation,String driverID, String content) {
			// Ties a rating and text to taskId and driverID; evaluation is sent as an int with no
			// range check.
			HashMap <String, Object> paramsMap = new HashMap <String, Object>();
			paramsMap.put("taskId", taskId);
			paramsMap.put("evaluation", evaluation);
			paramsMap.put("driverID", driverID);
			paramsMap.put("content", content);
			String url = null;
			String jsonParam = null;
			String requsetstr = null;
			try {
				jsonParam = getJsonParam(paramsMap);
				url = CommonUtils.getBaseUrl() + Constant.APIURL.APPRAISE_DRIVER;
				System.out.println("url-->" + url);
				requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return requsetstr;
		}
		//投诉司机
		public static String setComplainDriver(String taskId, int reason,String content, String driverID) {
			// Mirrors setAppraiseDriver but sends an int reason code in place of a rating.
			HashMap <String, Object> paramsMap = new HashMap <String, Object>();
			paramsMap.put("taskId", taskId);
			paramsMap.put("reason", reason);
			paramsMap.put("content", content);
			paramsMap.put("driverID", driverID);
			String url = null;
			String jsonParam = null;
			String requsetstr = null;
			try {
				jsonParam = getJsonParam(paramsMap);
				url = CommonUtils.getBaseUrl() + Constant.APIURL.COMPLAIN_DRIVER;
				System.out.println("url-->" + url);
				requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return requsetstr;
		}

	/**
	  * 获取历史订单列表
	  * */
	public static String getHistoryOrderList(){
		// The stored USERNAME preference is sent as phoneNO, so the list is for the account whose
		// name is saved on the device.
		String phoneNO = BaseApplication.mSpf.getString(Constant.UserInfo.USERNAME, "");
		HashMap <String, Object> paramsMap = new HashMap <String, Object>();
		paramsMap.put("phoneNO", phoneNO);
		String url = null;
		String jsonParam = null;
		String requsetstr = null;
		try {
			jsonParam = getJsonParam(paramsMap);
			url = CommonUtils.getBaseUrl()+Constant.APIURL.HISTORY_ORDER_LIST;
			System.out.println("url-->" + url);
			requsetstr = HttpUtils.jsonStrRequest(url, jsonParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requsetstr;
	}

	
}
