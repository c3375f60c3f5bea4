/*
 * Builds one greenDAO session over an open SQLiteDatabase for the Tag, User, Task and Preference
 * entities. The constructor copies each DAO's shared config and gives the copy its own identity
 * scope of the requested type. It then wraps that copy in a DAO bound to this session and
 * registers the DAO under its entity class. Callers reach the DAOs through the getters, and
 * clear() empties the four entity caches.
 */
package com.zaltanex.android.database;

import android.database.sqlite.SQLiteDatabase;

import com.zaltanex.android.models.Preference;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.User;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configs; each holds the identity scope that clear() empties.
     */
    private final DaoConfig tagDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig taskDaoConfig;
    private final DaoConfig preferenceDaoConfig;

    private final TagDao tagDao;
    private final UserDao userDao;
    private final TaskDao taskDao;
    private final PreferenceDao preferenceDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope private to this session, so two sessions built from the
        // same config map never share cached entities.
        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        taskDaoConfig = daoConfigMap.get(TaskDao.class).clone();
        taskDaoConfig.initIdentityScope(type);

        preferenceDaoConfig = daoConfigMap.get(PreferenceDao.class).clone();
        preferenceDaoConfig.initIdentityScope(type);

        tagDao = new TagDao(tagDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        taskDao = new TaskDao(taskDaoConfig, this);
        preferenceDao = new PreferenceDao(preferenceDaoConfig, this);

        // Registration maps an entity class to its DAO, which the base session's generic entity
        // methods look up.
        registerDao(Tag.class, tagDao);
        registerDao(User.class, userDao);
        registerDao(Task.class, taskDao);
        registerDao(Preference.class, preferenceDao);
    }
    
    public void clear() {
        tagDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        taskDaoConfig.getIdentityScope().clear();
        preferenceDaoConfig.getIdentityScope().clear();
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }

    public PreferenceDao getPreferenceDao() {
        return preferenceDao;
    }

}
