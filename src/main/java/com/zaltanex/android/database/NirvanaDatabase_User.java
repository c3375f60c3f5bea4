/*
 * Stores and looks up User rows via the shared user DAO; queryFirstUser loads every user and
 * returns the first, or null when the table is empty.
 */
package com.zaltanex.android.database;

import com.zaltanex.android.models.User;

import java.util.List;

public class NirvanaDatabase_User {

	public static void insert(User i_user) {
		NirvanaDatabase.userDao().insertOrReplace(i_user);
	}

	public static void remove(User i_user) {
		NirvanaDatabase.userDao().delete(i_user);
	}

	public static void removeAllUsers() {
		NirvanaDatabase.userDao().deleteAll();
	}

	public static User queryFirstUser() {
		List<User> users = NirvanaDatabase.userDao().loadAll();
		if (users.size() > 0) {
			return users.get(0);
		} else {
			return null;
		}
	}

}
