/*
 * Turns the user's saved filters into greenDAO WHERE conditions over tasks. Each apply method
 * reads the filters from UserPreferences and appends conditions to a caller's list, which greenDAO
 * ANDs together when they are passed to where. Tag and area filters also admit tasks whose Parent
 * is a project matching the same filter, so children inherit their project's tags. The helper
 * queries that find those project ids run against the database while the conditions are being
 * built.
 */
package com.zaltanex.android.database;

import com.zaltanex.android.models.Filters;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.UserPreferences;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;
import java.util.Vector;

public class NirvanaDatabase_Filters {
	/**
	 * Matches a task whose comma-wrapped TagKeys contains the key, or whose WaitingFor equals it;
	 * for key "b", TagKeys ",a,b," matches but ",ab," does not.
	 */
	public static WhereCondition conditionForTag(String key) {
		return NirvanaDatabase.taskDao().queryBuilder()
				.or(TaskDao.Properties.TagKeys.like("%," + key + ",%"), TaskDao.Properties.WaitingFor.eq(key));
	}
	
	/**
	 * Returns the ids of project tasks matching conditionForTag, or null when tags is null, empty,
	 * the unassigned marker, or no project matches; callers treat null as no inherited projects.
	 */
	public static List<String> getProjectIdentifiersWithTags(
			String tags) {
		List<String> inheritanceProjects = null;
		if (null != tags && false == tags.isEmpty() && false == tags.equals(Tag.kUnassignedAreas)) {
			QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
					.where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeProject.ordinal()))
					.where(NirvanaDatabase_Filters.conditionForTag(tags));

			List<Task> projects = query.list();
			if (projects.size() > 0) {
				inheritanceProjects = new Vector<String>();
				for (Task p : projects) {
					inheritanceProjects.add(p.getId());
				}
			}
		}
		return inheritanceProjects;
	}
	
	/**
	 * Builds 'task carries no area tag': TagKeys IS NULL, or TagKeys set and NOT LIKE every area
	 * key. With areas x and y this gives TagKeys IS NULL OR (TagKeys IS NOT NULL AND TagKeys NOT
	 * LIKE '%,x,%' AND TagKeys NOT LIKE '%,y,%').
	 */
	static WhereCondition createTaskHasNoAreaWhereCondition()
	{
		final Vector<WhereCondition> areaTagsConditions = new Vector<WhereCondition>();
		
		// The delegate runs before this call returns, so the vector is already filled when the
		// size check below reads it.
		NirvanaDatabase_Tag.synchronouslyQueryAllAreaTags(new NirvanaDatabase_Tag.QueryTagsDelegate() {
			@Override
			public void onResult(List<Tag> tags) {
				for (final Tag areaTag : tags)
				{
					areaTagsConditions.add(new WhereCondition.PropertyCondition(TaskDao.Properties.TagKeys, " NOT LIKE ?", "%," + areaTag.getKey() + ",%"));
				}
			}
		});
		
		WhereCondition notAreaAllCondition;
		
		if (areaTagsConditions.size() >= 1)
		{
			// and() takes at least two conditions, so isNotNull goes first and the first NOT LIKE
			// second; with one area tag the remaining array is empty.
			notAreaAllCondition = NirvanaDatabase.taskDao().queryBuilder()
					.or(TaskDao.Properties.TagKeys.isNull(),
							NirvanaDatabase.taskDao().queryBuilder()
										.and(TaskDao.Properties.TagKeys.isNotNull(), areaTagsConditions.get(0), areaTagsConditions.subList(1, areaTagsConditions.size()).toArray(new WhereCondition[0])));
		}
		else
		{
			// With no area tags defined, only untagged tasks pass.
			notAreaAllCondition = TaskDao.Properties.TagKeys.isNull();
		}
		
		return notAreaAllCondition;
	}
	
	/**
	 * Same as getProjectIdentifiersWithTags but for project tasks with no area tag; returns null
	 * instead of an empty list.
	 */
	public static List<String> getProjectIdentifiersWithNoAreaTags() {
		List<String> inheritanceProjects = null;

		QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
				.where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeProject.ordinal()))
				.where(createTaskHasNoAreaWhereCondition());

		List<Task> projects = query.list();

		if (projects.size() == 0) {
			return null;
		}

		inheritanceProjects = new Vector<String>();
		for (Task p : projects) {
			inheritanceProjects.add(p.getId());
		}

		return inheritanceProjects;
	}

	/**
	 * A project counts as untagged only when both TagKeys and WaitingFor are null, the two columns
	 * conditionForTag checks.
	 */
	public static List<String> getProjectIdentifiersWithNoTags() {
		List<String> inheritanceProjects = null;

		QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
				.where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeProject.ordinal()))
				.where(TaskDao.Properties.TagKeys.isNull())
				.where(TaskDao.Properties.WaitingFor.isNull());

		List<Task> projects = query.list();

		if (projects.size() == 0) {
			return null;
		}

		inheritanceProjects = new Vector<String>();
		for (Task p : projects) {
			inheritanceProjects.add(p.getId());
		}

		return inheritanceProjects;
	}
		
	/**
	 * Adds at most two conditions. No area selected adds nothing. A named area admits tasks tagged
	 * with it or whose parent is a project tagged with it. The unassigned marker admits area-less
	 * tasks that are either top level or children of area-less projects.
	 */
	public static void applyAreaFilter(final List<WhereCondition> conditions) {
		Filters f = UserPreferences.getInstance().getFilters();

	    // apply the area filter
	    if(f.getAreaTagKey() != null && false == f.getAreaTagKey().isEmpty()) {
	        if(false == f.getAreaTagKey().equals(Tag.kUnassignedAreas)) {
				List<String> inheritanceProjects = NirvanaDatabase_Filters
						.getProjectIdentifiersWithTags(f.getAreaTagKey());
	        	if(null != inheritanceProjects) {
		        	WhereCondition condition = NirvanaDatabase.taskDao().queryBuilder()
		    				.or(NirvanaDatabase_Filters.conditionForTag(f.getAreaTagKey()),
		    						TaskDao.Properties.Parent.in(inheritanceProjects));
	            	conditions.add(condition);
	        	} else {
	        		conditions.add(NirvanaDatabase_Filters.conditionForTag(f.getAreaTagKey()));
	        	}
	        } else {
	        	// Both this and the parent condition below must hold, so an area-less task under a
	        	// project that has an area is excluded.
	        	conditions.add(createTaskHasNoAreaWhereCondition());

	        	List<String> inheritanceProjects =
	        			NirvanaDatabase_Filters.getProjectIdentifiersWithNoAreaTags();
	        	if(null != inheritanceProjects) {
	        		WhereCondition parentCondition = NirvanaDatabase.taskDao().queryBuilder()
		        			.or(TaskDao.Properties.Parent.isNull(),
		        					TaskDao.Properties.Parent.in(inheritanceProjects));
	        		conditions.add(parentCondition);
	        	} else {
		        	conditions.add(TaskDao.Properties.Parent.isNull());
	        	}
	        }
		}
	}

	/**
	 * Mutates and returns the given builder; each collected condition is ANDed in by a separate
	 * where call.
	 */
	public static QueryBuilder<Task> applyAreaFilter(QueryBuilder<Task> query) {
		Vector<WhereCondition> whereConditions  = new Vector<WhereCondition>();
		applyAreaFilter(whereConditions);
		for (WhereCondition whereCondition : whereConditions) {
			query.where(whereCondition);
		}
		
		return query;
	}

	/**
	 * The effortTimeShowAll sentinel disables the filter. A limit of 0 keeps tasks with Time 0 or
	 * no Time. Any other limit keeps tasks with a set Time no greater than it, excluding
	 * effortTimeNone, so with limit 30 a Time of 15 passes and 45 does not.
	 */
	public static void applyTimeFilter(List<WhereCondition> conditions) {
	    Filters f = UserPreferences.getInstance().getFilters();

        // apply time filter
		if (f.getTime() != Task.effortTimeShowAll) {
			if(f.getTime() == 0) {
				conditions.add(NirvanaDatabase.taskDao().queryBuilder()
				.or(TaskDao.Properties.Time.eq(f.getTime()),
						TaskDao.Properties.Time.isNull()));
			} else {
				conditions.add(TaskDao.Properties.Time.le(f.getTime()));
				conditions.add(TaskDao.Properties.Time.notEq(Task.effortTimeNone));
				conditions.add(TaskDao.Properties.Time.isNotNull());
			}
        }
	}
	
	/**
	 * Unlike time, effort is matched exactly rather than as an upper bound, and the None level
	 * also admits rows whose Effort is null; Effort is stored and compared as the enum ordinal.
	 */
	public static void applyEnergyFilter(List<WhereCondition> conditions) {
	    Filters f = UserPreferences.getInstance().getFilters();

        // apply effort filter
        if(f.getEffort() != Task.ETaskEffort.ETaskEffortShowAll.ordinal()) {
        	if(f.getEffort() == Task.ETaskEffort.ETaskEffortNone.ordinal()) {
        		conditions.add(NirvanaDatabase.taskDao().queryBuilder()
        				.or(TaskDao.Properties.Effort.eq(f.getEffort()),
        						TaskDao.Properties.Effort.isNull()));
        	} else {
        		conditions.add(TaskDao.Properties.Effort.eq(f.getEffort()));
        	}
        }
	}
	
	/**
	 * Only requires a due date to exist; the date itself is not compared.
	 */
	public static void applyDueDateFilter(List<WhereCondition> conditions) {
	    Filters f = UserPreferences.getInstance().getFilters();

	    if(f.isFilteredByDueDate()) {
	    	conditions.add(TaskDao.Properties.DueDate.isNotNull());
	    }
	}
	
	/**
	 * Same shape as the area filter, but "unassigned" here means no TagKeys and no WaitingFor.
	 * When no such project exists, the task must have no parent.
	 */
	public static void applyContextFilter(List<WhereCondition> conditions) {
	    // Reuses Tag.kUnassignedAreas as the no-context marker, as the area filter does.
	    Filters f = UserPreferences.getInstance().getFilters();

	    if(f.getTagKeys() != null && false == f.getTagKeys().isEmpty()) {
	        if(false == f.getTagKeys().equals(Tag.kUnassignedAreas)) {
				List<String> inheritanceProjects = NirvanaDatabase_Filters
						.getProjectIdentifiersWithTags(f.getTagKeys());
	        	if(null != inheritanceProjects) {
		        	WhereCondition condition = NirvanaDatabase.taskDao().queryBuilder()
		    				.or(NirvanaDatabase_Filters.conditionForTag(f.getTagKeys()),
		    						TaskDao.Properties.Parent.in(inheritanceProjects));
	            	conditions.add(condition);
	        	} else {
	        		conditions.add(NirvanaDatabase_Filters.conditionForTag(f.getTagKeys()));
	        	}
	        } else {
	        	// Both columns null means the task itself has no tags and waits for no one.
	        	conditions.add(TaskDao.Properties.TagKeys.isNull());
	        	conditions.add(TaskDao.Properties.WaitingFor.isNull());
	        	List<String> inheritanceProjects =
	        			NirvanaDatabase_Filters.getProjectIdentifiersWithNoTags();
	        	if(null != inheritanceProjects) {
		        	WhereCondition parentCondition = NirvanaDatabase.taskDao().queryBuilder()
		        			.or(TaskDao.Properties.Parent.isNull(),
		        					TaskDao.Properties.Parent.in(inheritanceProjects));
		        			conditions.add(parentCondition);
	        	} else {
		        	conditions.add(TaskDao.Properties.Parent.isNull());
	        	}
	        }
		}
	}
	
	/**
	 * All added conditions are ANDed, so the call order only sets the order of clauses in the
	 * list.
	 */
	public static void applyAllFilters(List<WhereCondition> conditions) {
	    // apply all the scoping filters
	    NirvanaDatabase_Filters.applyTimeFilter(conditions);
	    NirvanaDatabase_Filters.applyEnergyFilter(conditions);
	    NirvanaDatabase_Filters.applyDueDateFilter(conditions);
	    NirvanaDatabase_Filters.applyContextFilter(conditions);
	    NirvanaDatabase_Filters.applyAreaFilter(conditions);
	}
	
	/**
	 * Same as applyAllFilters without the area condition.
	 */
	public static void applyAllFiltersBypassingArea(List<WhereCondition> conditions) {
		// apply all the scoping filters
	    NirvanaDatabase_Filters.applyTimeFilter(conditions);
	    NirvanaDatabase_Filters.applyEnergyFilter(conditions);
	    NirvanaDatabase_Filters.applyDueDateFilter(conditions);
	    NirvanaDatabase_Filters.applyContextFilter(conditions);
	}
}
