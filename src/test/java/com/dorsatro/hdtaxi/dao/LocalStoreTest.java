/*
 * Runs the two local-storage DAOs against the app's database under Robolectric. Accounts are
 * inserted, listed, updated, deleted one at a time and cleared. Car locations are inserted singly
 * and as a list, read back and cleared. Helpers build the entities with distinct values, so each
 * stored field can be checked after a round trip.
 */
package com.dorsatro.hdtaxi.dao;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.dorsatro.hdtaxi.model.CarLocationInfo;
import com.dorsatro.hdtaxi.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	/**
	 * Every field gets a value derived from the uid, and auth gets a value that must not come back
	 * from storage.
	 */
	private static User user(int uid, String name) {
		User user = new User();
		user.setUid(uid);
		user.setUserName(name);
		user.setPassword("pw" + uid);
		user.setUserPhoto("photo" + uid);
		user.setAuth("not stored");
		return user;
	}

	@Test
	public void accountsAreInsertedListedUpdatedAndDeleted() {
		AccountDao dao = new AccountDao(RuntimeEnvironment.getApplication());
		dao.insertAccountInfo(user(7, "13800000001"));
		dao.insertAccountInfo(user(8, "13800000002"));

		// The listing returns rows in insertion order, so index 0 is uid 7.
		List<User> users = dao.getAllAccountList();
		assertEquals(2, users.size());
		assertEquals(7, users.get(0).getUid());
		assertEquals("13800000001", users.get(0).getUserName());
		assertEquals("pw7", users.get(0).getPassword());
		assertEquals("photo7", users.get(0).getUserPhoto());
		assertEquals("only fields marked Column are stored", null, users.get(0).getAuth());

		User changed = user(7, "13900000001");
		// The update is matched by uid: only uid 7's name changes, while uid 8's row stays as it
		// was.
		dao.updateAccountInfo(changed);
		assertEquals("13900000001", dao.getAllAccountList().get(0).getUserName());
		assertEquals("13800000002", dao.getAllAccountList().get(1).getUserName());

		// The return value is the number of rows deleted, so a second delete of the same id gives
		// 0.
		assertEquals(1, dao.deleteByUserId("7"));
		assertEquals(0, dao.deleteByUserId("7"));
		// The name passed here differs from the stored one and the row still goes, so deleting
		// does not depend on the name.
		dao.deleteAccountInfo(user(8, ""));
		assertEquals(0, dao.getAllAccountList().size());

		dao.insertAccountInfo(user(9, "a"));
		dao.insertAccountInfo(user(10, "b"));
		dao.deleteAllAccountInfo();
		assertEquals(0, dao.getAllAccountList().size());
	}

	/**
	 * The location is built through its Parcelable creator. The values are written in the order
	 * createFromParcel reads them: id, longitude, latitude, heading.
	 */
	private static CarLocationInfo location(int vehicleID, double lng, double lat, double heading) {
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(vehicleID);
		parcel.writeDouble(lng);
		parcel.writeDouble(lat);
		parcel.writeDouble(heading);
		// The parcel is rewound so reading starts at the first value written.
		parcel.setDataPosition(0);
		return CarLocationInfo.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void carLocationsAreInsertedOneAndAsListThenDeleted() {
		CarLocationDao dao = new CarLocationDao(RuntimeEnvironment.getApplication());
		// The single insert comes first and the two list entries follow, giving ids 1, 2, 3 in the
		// stored order.
		dao.insertCarLocation(location(1, 116.3975, 39.9087, 90));
		ArrayList<CarLocationInfo> list = new ArrayList<CarLocationInfo>();
		list.add(location(2, 116.40, 39.91, 180));
		list.add(location(3, 116.41, 39.92, 270.5));
		dao.insertCarLocationList(list);

		List<CarLocationInfo> stored = dao.getAllCarLocation();
		assertEquals(3, stored.size());
		assertEquals(1, stored.get(0).getVehicleID());
		assertEquals(116.3975, stored.get(0).getLongitude(), 0);
		assertEquals(39.9087, stored.get(0).getLatitude(), 0);
		assertEquals(3, stored.get(2).getVehicleID());
		// A delta of 0 requires the fractional heading to come back exactly.
		assertEquals(270.5, stored.get(2).getHeading(), 0);

		dao.deleteAllCarLocation();
		assertEquals(0, dao.getAllCarLocation().size());
	}
}
