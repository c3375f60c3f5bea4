/*
 * Holds the app's one database connection, DAO master and session in a lazily created instance.
 * initializeDatabase must run before any of the package-level DAO accessors, which otherwise
 * dereference a null session.
 */
package com.zaltanex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NirvanaDatabase {
    static NirvanaDatabase kSingleton = null;

    public DaoMaster daoMaster;
    public DaoSession daoSession;
    public SQLiteDatabase db;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    private static NirvanaDatabase getInstance(){
        if(null == kSingleton){
            kSingleton = new NirvanaDatabase();
        }
        return kSingleton;
    }

    private NirvanaDatabase(){
    }

    /**
     * Opens or creates the database file named NIRVANA, then builds the master on that connection
     * and one session from it; calling it again replaces all three fields with new objects.
     */
    public static void initializeDatabase(Context context)
    {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "NIRVANA", null);
        NirvanaDatabase.getInstance().db = helper.getWritableDatabase();

        // Create a daoMaster and daoSession
        NirvanaDatabase.getInstance().daoMaster = new DaoMaster(NirvanaDatabase.getInstance().db);
        NirvanaDatabase.getInstance().daoSession = NirvanaDatabase.getInstance().daoMaster.newSession();
    }

    protected static TaskDao taskDao() {
        return NirvanaDatabase.getInstance().daoSession.getTaskDao();
    }

    protected static TagDao tagDao() {
        return NirvanaDatabase.getInstance().daoSession.getTagDao();
    }
    
    protected static UserDao userDao() {
        return NirvanaDatabase.getInstance().daoSession.getUserDao();
    }

    protected static PreferenceDao preferenceDao() {
        return NirvanaDatabase.getInstance().daoSession.getPreferenceDao();
    }
}
