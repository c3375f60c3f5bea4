/*
 * Reads and writes key/value Preference rows through the shared preference DAO. setPreference and
 * getPreference sit on top of the key lookup, and insert replaces any row with the same primary
 * key.
 */
package com.zaltanex.android.database;

import com.zaltanex.android.models.Preference;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class NirvanaDatabase_Preference {
    public static void insert(Preference i_pref)
    {
        NirvanaDatabase.preferenceDao().insertOrReplace(i_pref);
    }

    public static void remove(Preference i_pref)
    {
        NirvanaDatabase.preferenceDao().delete(i_pref);
    }

    public static void removeAllPreferences()
    {
        NirvanaDatabase.preferenceDao().deleteAll();
    }

    public static List<Preference> queryAllDirtyPreferences()
    {
    	QueryBuilder<Preference> query = NirvanaDatabase.preferenceDao().queryBuilder();
    	query.where(PreferenceDao.Properties.Dirty.eq(true));
        return query.list();
    }

    /**
     * Returns the first row with the key, or null; with no ORDER BY, which row comes first among
     * duplicates is up to the database.
     */
    public static Preference synchronouslyQueryPreferenceWithKey(String i_key) {
        QueryBuilder<Preference> query = NirvanaDatabase.preferenceDao().queryBuilder();
        List<Preference> preferences = query.where(PreferenceDao.Properties.Key.eq(i_key)).list();
        if(0 == preferences.size()) {
    		return null;
    	}
        return preferences.get(0);
    }
    
    public static List<Preference> queryAllPReferences() {
    	return NirvanaDatabase.preferenceDao().loadAll();
    }
    
    public static String getPreference(String i_key) {
        Preference pref = NirvanaDatabase_Preference.synchronouslyQueryPreferenceWithKey(i_key);
        if(null == pref) {
        	return null;
        }
        
        return pref.getValue();
    }
    
    /**
     * Reuses the loaded row when one exists, so insertOrReplace overwrites it instead of adding
     * another row for the key; otherwise it creates a new entity holding just the key and value.
     */
    public static void setPreference(String i_key, String i_value) {
        Preference pref = NirvanaDatabase_Preference.synchronouslyQueryPreferenceWithKey(i_key);
        if(null == pref) {
        	pref = new Preference();
        	pref.setKey(i_key);
        }
        
        pref.setValue(i_value);
        
        NirvanaDatabase_Preference.insert(pref);
    }
    
    
}
