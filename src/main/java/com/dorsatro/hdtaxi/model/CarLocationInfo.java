/*
 * Vehicle position and heading in GPS coordinates. It can travel in a Parcel, and DefaultDAO
 * stores it in the car_location table with each Column field as a column.
 */
package com.dorsatro.hdtaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorsatro.hdtaxi.util.sqlite.annotation.Column;
import com.dorsatro.hdtaxi.util.sqlite.annotation.Table;

/**
 * 车辆位置（GPS 坐标），经广播传递并存于表 car_location
 */
@Table(name = "car_location")
public class CarLocationInfo implements Parcelable {
	@Column
	private int vehicleID;
	@Column
	private double longitude;
	@Column
	private double latitude;
	@Column
	private double heading;

	public int getVehicleID() {
		return vehicleID;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getHeading() {
		return heading;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel: id, longitude, latitude,
		// heading.
		dest.writeInt(vehicleID);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeDouble(heading);
	}

	public static final Parcelable.Creator<CarLocationInfo> CREATOR = new Parcelable.Creator<CarLocationInfo>() {
		@Override
		public CarLocationInfo createFromParcel(Parcel source) {
			// Uses the implicit no-argument constructor, which DefaultDAO.queryAll also needs.
			CarLocationInfo info = new CarLocationInfo();
			info.vehicleID = source.readInt();
			info.longitude = source.readDouble();
			info.latitude = source.readDouble();
			info.heading = source.readDouble();
			return info;
		}

		@Override
		public CarLocationInfo[] newArray(int size) {
			return new CarLocationInfo[size];
		}
	};
}
