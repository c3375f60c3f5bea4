/*
 * Wraps the shared tag DAO with inserts, deletes and filtered, sorted queries. Tag Type is stored
 * as the ETagType ordinal, so every type condition compares ordinals. The list queries hand
 * results to a QueryTagsDelegate on the caller's thread before returning. Callers such as the area
 * filter can therefore build conditions from the result straight away.
 */
package com.zaltanex.android.database;

import com.zaltanex.android.models.Tag;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class NirvanaDatabase_Tag {
    public static void insert(Tag tag)
    {
        NirvanaDatabase.tagDao().insertOrReplace(tag);
    }

    /**
     * An empty set returns without a query; otherwise the matching tags are loaded and deleted one
     * entity at a time through the DAO.
     */
    public static void removeTagsWithKeys(Set<String> i_keys)
    {
        if(i_keys.size() > 0)
        {
            QueryBuilder<Tag> query = NirvanaDatabase.tagDao().queryBuilder();
            query.where(TagDao.Properties.Key.in(i_keys));
            List<Tag> tags = query.list();

            for (Tag t : tags)
            {
                NirvanaDatabase.tagDao().delete(t);
            }
        }
    }

    public static void removeAllTags()
    {
        NirvanaDatabase.tagDao().deleteAll();
    }

    public static List<Tag> queryAllDirtyTags()
    {
        QueryBuilder<Tag> query = NirvanaDatabase.tagDao().queryBuilder();
        query.where(TagDao.Properties.Dirty.eq(true));
        return query.list();
    }

    /**
     * Conditions are ANDed; a null order property leaves row order to the database.
     */
    private static List<Tag> queryTagsWithConditionsOrderedAsc(List<WhereCondition> conds, Property i_orderedBy)
    {
        QueryBuilder<Tag> query = NirvanaDatabase.tagDao().queryBuilder();
        for (WhereCondition cond : conds) {
            query = query.where(cond);
        }

        if(null != i_orderedBy) {
            query.orderAsc(i_orderedBy);
        }
        return query.list();
    }

    /**
     * Same as the ascending helper but sorted descending.
     */
    private static List<Tag> queryTagsWithConditionsOrderedDesc(List<WhereCondition> conds, Property i_orderedBy)
    {
        QueryBuilder<Tag> query = NirvanaDatabase.tagDao().queryBuilder();
        for (WhereCondition cond : conds) {
            query = query.where(cond);
        }

        if(null != i_orderedBy) {
            query.orderDesc(i_orderedBy);
        }
        return query.list();
    }
    
    /**
     * Passing null ordering means the first row is whichever the database returns first; returns
     * null when nothing matches.
     */
    private static Tag queryTagWithConditions(List<WhereCondition> conds)
    {
    	List<Tag> list = queryTagsWithConditionsOrderedDesc(conds, null);
    	if(list.size() > 0) {
    		return list.get(0);
    	} else {
    		return null;
    	}
    }

    /**
     * Counts in SQL without loading the tags.
     */
    public static long synchronouslyQueryNumberOfAreaTagsForFiltering()
    {
        QueryBuilder<Tag> query = NirvanaDatabase.tagDao().queryBuilder();
        query.where(TagDao.Properties.Type.eq(Tag.ETagType.ETagTypeArea.ordinal()));
        return query.count();
    }

    /**
     * A null or empty key returns null without querying.
     */
    public static Tag synchronouslyQueryTagWithKey(String i_key)
    {
        Tag tag = null;
        if(i_key != null && i_key.length() > 0) {
            Vector<WhereCondition> conditions = new Vector<>();
            conditions.add(TagDao.Properties.Key.eq(i_key));
            tag = queryTagWithConditions(conditions);
        }

        return tag;
    }

    /**
     * Receives each result list; every caller in this class invokes it exactly once,
     * synchronously.
     */
    public interface QueryTagsDelegate {
        void onResult(List<Tag> tags);
    }

    /**
     * loadAll returns tags in no specified order, unlike the typed queries.
     */
    public static void synchronouslyQueryAllTags(QueryTagsDelegate delegate)
    {
        delegate.onResult(NirvanaDatabase.tagDao().loadAll());
    }

    public static void synchronouslyQueryAllAreaTags(QueryTagsDelegate delegate)
    {
        NirvanaDatabase_Tag.synchronouslyQueryAllTagsWithTypeForContextList(Tag.ETagType.ETagTypeArea, delegate);
    }

    /**
     * Everything except areas, sorted by Key ascending.
     */
    public static void synchronouslyQueryAllNonAreaTags(QueryTagsDelegate delegate)
    {
        Vector<WhereCondition> conditions = new Vector<>();
        conditions.add(TagDao.Properties.Type.notEq(Tag.ETagType.ETagTypeArea.ordinal()));
        delegate.onResult(NirvanaDatabase_Tag.queryTagsWithConditionsOrderedAsc(conditions, TagDao.Properties.Key));
    }

    public static void synchronouslyQueryAllContactTags(QueryTagsDelegate delegate)
    {
        NirvanaDatabase_Tag.synchronouslyQueryAllTagsWithTypeForContextList(Tag.ETagType.ETagTypeContact, delegate);
    }

    /**
     * Shared by the area and contact queries; results are sorted by Key ascending.
     */
    public static void synchronouslyQueryAllTagsWithTypeForContextList(Tag.ETagType i_type, QueryTagsDelegate delegate)
    {
        Vector<WhereCondition> conditions = new Vector<>();
        conditions.add(TagDao.Properties.Type.eq(i_type.ordinal()));
        delegate.onResult(NirvanaDatabase_Tag.queryTagsWithConditionsOrderedAsc(conditions, TagDao.Properties.Key));
    }
}
