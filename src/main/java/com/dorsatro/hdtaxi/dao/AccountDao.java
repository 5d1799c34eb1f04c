/*
 * Forwards every read, insert, update and delete of User rows to a DefaultDAO. The DAO sits in a
 * static field, so each new instance replaces the one all instances use.
 */
package com.dorsatro.hdtaxi.dao;

import android.content.Context;

import com.dorsatro.hdtaxi.model.User;
import com.dorsatro.hdtaxi.util.sqlite.DefaultDAO;

import java.util.List;

public class AccountDao {
	private static DefaultDAO dao;

	public AccountDao(Context context) {
		dao = new DefaultDAO(context);
	}
	
	
	
	public List<User> getAllAccountList(){
		return dao.queryAll(User.class);
	}
	
	public void insertAccountInfo(User account){
		 dao.insert(account);
	}
	
	public void deleteAllAccountInfo(){
		 dao.delete(User.class, null, null);
	}
	
	public void deleteAccountInfo(User account){
		 dao.delete_by_primary(account);
	}
	
	public long deleteByUserId(String uid){
		// The uid goes in as a bound argument for the "uid = ?" clause, not into the clause text.
		return dao.delete(User.class, "uid = ?", new String[] { uid });
	}
	
	public void updateAccountInfo(User account){
		 dao.update_by_primary(account);
	}
	

}
