/*
 * Account record that DefaultDAO maps to the "user" table through the Table and Column
 * annotations. Only four fields carry a Column annotation, with uid as the primary key. AccountDao
 * uses uid to update or delete a single row.
 */
package com.dorsatro.hdtaxi.model;

import com.dorsatro.hdtaxi.util.sqlite.annotation.Column;
import com.dorsatro.hdtaxi.util.sqlite.annotation.Table;

/**
 * The table name is set here rather than taken from the class name.
 */
@Table(name = "user")
public class User {
	@Column(name = "userName")
	private String userName;
	@Column(name = "password")
	private String password;
	/** 用户ID */
	@Column(primary = true)
	private int uid;
	/** 微信ID */
	private String wid;
	/** 用户头像 */
	@Column(name = "userPhoto")
	private String userPhoto;
	/** 是否已验证  0未验证  2已验证通过 */
	private int isChecked;
	/** 用户TICKET */
	private String ticket;
	private int isEnable;
	private int vehicle_ID;
	private String phone_No;
	/**
	 * 微信 (扫码登录状态)
	 */
	private String auth;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getWid() {
		return wid;
	}

	public void setWid(String wid) {
		this.wid = wid;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public int getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(int isChecked) {
		this.isChecked = isChecked;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public int getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(int isEnable) {
		this.isEnable = isEnable;
	}

	public int getVehicle_ID() {
		return vehicle_ID;
	}

	public void setVehicle_ID(int vehicle_ID) {
		this.vehicle_ID = vehicle_ID;
	}

	public String getPhone_No() {
		return phone_No;
	}

	public void setPhone_No(String phone_No) {
		this.phone_No = phone_No;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

}
