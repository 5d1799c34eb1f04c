/*
 * Serializable record of one taxi order with vehicle, driver, phone, address and order time. The
 * appraisal and complaint codes start at -1 (not done) until a setter changes them. Every other
 * field starts as null or 0, since there is no constructor.
 */
package com.dorsatro.hdtaxi.model;

import java.io.Serializable;

/**
 * 
 * @ClassName: TaxiOrderInfo
 * @Description:出租车订单
 *
 */
public class TaxiOrderInfo implements Serializable{

	/**
	 * Fixed at 1 so serialized orders stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int vehicleID;
	private String taskID;
	private String phoneNO;
	private String registrationNO;
	private String adress;
	/**
	 * Kept as a string, and no time format is checked here.
	 */
	private String orderTime;
	private String driverID;
	/** 0：已评价  -1：未评价 */
	private int appraiseCode = -1;
	/** 0：已投诉  -1：未投诉 */
	private int complainCode = -1; 
	
	public int getVehicleID() {
		return vehicleID;
	}
	public void setVehicleID(int vehicleID) {
		this.vehicleID = vehicleID;
	}
	public String getTaskID() {
		return taskID;
	}
	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}
	public String getPhoneNO() {
		return phoneNO;
	}
	public void setPhoneNO(String phoneNO) {
		this.phoneNO = phoneNO;
	}
	public String getRegistrationNO() {
		return registrationNO;
	}
	public void setRegistrationNO(String registrationNO) {
		this.registrationNO = registrationNO;
	}
	public String getAdress() {
		return adress;
	}
	public void setAdress(String adress) {
		this.adress = adress;
	}
	public String getOrderTime() {
		return orderTime;
	}
	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
	public String getDriverID() {
		return driverID;
	}
	public void setDriverID(String driverID) {
		this.driverID = driverID;
	}
	public int getAppraiseCode() {
		return appraiseCode;
	}
	/**
	 * Any int is accepted; only 0 and -1 have a meaning given in the field comment, and the same
	 * holds for the complaint code.
	 */
	public void setAppraiseCode(int appraiseCode) {
		this.appraiseCode = appraiseCode;
	}
	public int getComplainCode() {
		return complainCode;
	}
	public void setComplainCode(int complainCode) {
		this.complainCode = complainCode;
	}
	
	
}
