/*
 * Serializable description of a nearby taxi and its driver: vehicle id and plate, GPS position and
 * heading, and the driver's phone, id, name, credit, star level and order count.
 */
package com.dorsatro.hdtaxi.model;

import java.io.Serializable;

/**
 * 周边出租车及其司机，坐标为 GPS 坐标
 */
public class TaxiInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * An int here, while HistoryOrder keeps the vehicle id as text.
	 */
	private int vehicleID;
	private String registrationNO;
	private double longitude;
	private double latitude;
	/**
	 * Has a setter but no getter in this class.
	 */
	private double heading;
	private String phoneNO;
	private String driverID;
	/** 司机姓名 */
	private String name;
	private String credit;
	private int starLevel;
	private int orderCount;

	public int getVehicleID() {
		return vehicleID;
	}

	public void setVehicleID(int vehicleID) {
		this.vehicleID = vehicleID;
	}

	public String getRegistrationNO() {
		return registrationNO;
	}

	public void setRegistrationNO(String registrationNO) {
		this.registrationNO = registrationNO;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public String getPhoneNO() {
		return phoneNO;
	}

	public String getDriverID() {
		return driverID;
	}

	public String getName() {
		return name;
	}

	public String getCredit() {
		return credit;
	}

	public int getStarLevel() {
		return starLevel;
	}

	public int getOrderCount() {
		return orderCount;
	}
}
