/*
 * Serializable record of a past order: task, vehicle and driver identifiers, pickup location,
 * creation date, and the appraise and complain flags.
 */
package com.dorsatro.hdtaxi.model;

import java.io.Serializable;

/**
 * 历史订单
 */
public class HistoryOrder implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized forms readable across builds as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String taskID;
	/** 车辆 id 的文本 */
	private String vehicleID;
	private String registrationNO;
	private String driverPhoneNO;
	private String driverID;
	/** 乘客上车地址 */
	private String location;
	private String createDate;
	/** 1：已评价 */
	private int appraiseState;
	/** 1：已投诉 */
	private int complainState;

	public String getTaskID() {
		return taskID;
	}

	public String getVehicleID() {
		return vehicleID;
	}

	/**
	 * Only the vehicle, the plate and the two state flags have setters; the other fields have none
	 * in this class.
	 */
	public void setVehicleID(String vehicleID) {
		this.vehicleID = vehicleID;
	}

	public String getRegistrationNO() {
		return registrationNO;
	}

	public void setRegistrationNO(String registrationNO) {
		this.registrationNO = registrationNO;
	}

	public String getDriverPhoneNO() {
		return driverPhoneNO;
	}

	public String getDriverID() {
		return driverID;
	}

	public String getLocation() {
		return location;
	}

	public String getCreateDate() {
		return createDate;
	}

	public int getAppraiseState() {
		return appraiseState;
	}

	public void setAppraiseState(int appraiseState) {
		this.appraiseState = appraiseState;
	}

	public int getComplainState() {
		return complainState;
	}

	public void setComplainState(int complainState) {
		this.complainState = complainState;
	}
}
