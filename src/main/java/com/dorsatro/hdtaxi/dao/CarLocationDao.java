/*
 * Forwards reads, single or list inserts and a delete with null clause and arguments for
 * CarLocationInfo rows to a DefaultDAO. The DAO sits in a static field that each constructor call
 * replaces for all instances.
 */
package com.dorsatro.hdtaxi.dao;

import android.content.Context;

import com.dorsatro.hdtaxi.model.CarLocationInfo;
import com.dorsatro.hdtaxi.util.sqlite.DefaultDAO;

import java.util.ArrayList;
import java.util.List;

public class CarLocationDao {
	private static DefaultDAO dao;

	public CarLocationDao(Context context) {
		dao = new DefaultDAO(context);
	}
	
	public List<CarLocationInfo> getAllCarLocation(){
		return dao.queryAll(CarLocationInfo.class);
	}
	
	public void insertCarLocation(CarLocationInfo carLocationInfo){
		 dao.insert(carLocationInfo);
	}
	
	public void insertCarLocationList(ArrayList<CarLocationInfo> carLocationList){
		 dao.insert_list(carLocationList);
	}
	
	public void deleteAllCarLocation(){
		 dao.delete(CarLocationInfo.class, null, null);
	}
	

}
