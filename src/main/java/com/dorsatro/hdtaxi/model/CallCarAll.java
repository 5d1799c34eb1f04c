/*
 * Serializable holder for one taxi call: task, driver, vehicle, passenger, position and state. The
 * constructor fills all nine fields at once, and each field has a plain getter and setter with no
 * checks.
 */
package com.dorsatro.hdtaxi.model;

import java.io.Serializable;

public class CallCarAll implements Serializable {
	/**
	 * Fixed at 1, so serialized copies stay readable while the fields stay compatible; changing it
	 * makes older copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String taskID;
	private String driverPhoneNO;
	private String registrationNO;
	/**
	 * Longitude and latitude are kept as strings, so callers must parse them before using them as
	 * numbers.
	 */
	private String longitude;
	private String latitude;
	private String passengerPhoneNO;
	private int vehicleID;
	/**
	 * No meanings for state are defined here, and no setter limits its range.
	 */
	private int state;
	private String driverID;

	/**
	 * Arguments follow the field declaration order. Several neighbouring ones are Strings, so
	 * swapping two of them still compiles and silently stores values in the wrong fields.
	 */
	public CallCarAll(String taskID, String driverPhoneNO, String registrationNO, String longitude, String latitude,
			String passengerPhoneNO, int vehicleID, int state, String driverID) {
		super();
		this.taskID = taskID;
		this.driverPhoneNO = driverPhoneNO;
		this.registrationNO = registrationNO;
		this.longitude = longitude;
		this.latitude = latitude;
		this.passengerPhoneNO = passengerPhoneNO;
		this.vehicleID = vehicleID;
		this.state = state;
		this.driverID = driverID;
	}

	public int getVehicleID() {
		return vehicleID;
	}

	public void setVehicleID(int vehicleID) {
		this.vehicleID = vehicleID;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public String getDriverPhoneNO() {
		return driverPhoneNO;
	}

	public void setDriverPhoneNO(String driverPhoneNO) {
		this.driverPhoneNO = driverPhoneNO;
	}

	public String getRegistrationNO() {
		return registrationNO;
	}

	public void setRegistrationNO(String registrationNO) {
		this.registrationNO = registrationNO;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getPassengerPhoneNO() {
		return passengerPhoneNO;
	}

	public void setPassengerPhoneNO(String passengerPhoneNO) {
		this.passengerPhoneNO = passengerPhoneNO;
	}

	public String getDriverID() {
		return driverID;
	}

	public void setDriverID(String driverID) {
		this.driverID = driverID;
	}

}
