/*
 * Builds task-list sections that fill themselves through a query callback. Every grouping goes
 * through createListSectionForTaskGroup, which gets an empty section from
 * ListSectionFactory_Standard and, when a feed source is given, calls
 * updateSectionByQueryingTasks. That method hides the section and runs the source's queryTasks;
 * when the result arrives it rebuilds the rows with ListRowFactory_Task and shows the section only
 * if it has rows. The grouping methods (active/done, by project, by state, by date) each turn a
 * richer feed-source interface into one FeedSourceForTasks per section, capturing that section's
 * key, and each list ends with a Done section.
 */
package com.zaltanex.android.ui.listsections;

import android.content.Context;

import com.zaltanex.android.R;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.models.DateRange;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard;
import com.zaltanex.android.ui.listrows.ListRowFactory_Task;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSection;

import java.util.List;
import java.util.Vector;

public class ListSectionFactory_TaskGroups {
	
	// section for a task group
	
	public static ListSection createListSectionForTaskGroup(
			final int headerTitleStringIdentifier, 
			final Context context, 
			final String groupNameForIndexing, 
			final FeedSourceForTasks taskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		// Resolves the title resource, then passes to the String overload, which sets
		// includeParentProjectNameInSubtitle to true.
		return createListSectionForTaskGroup(context.getResources().getString(headerTitleStringIdentifier), context, groupNameForIndexing, taskFeedSource, listRowSelectionHandler);
	}
	
	public static ListSection createListSectionForTaskGroup(
			final int headerTitleStringIdentifier, 
			final Context context, 
			final String groupNameForIndexing, 
			final boolean includeParentProjectNameInSubtitle,
			final FeedSourceForTasks taskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		// Resolves the title resource and passes the caller's subtitle flag through.
		return createListSectionForTaskGroup(context.getResources().getString(headerTitleStringIdentifier), context, groupNameForIndexing, includeParentProjectNameInSubtitle, taskFeedSource, listRowSelectionHandler);
	}

	/**
	 * Rebuilds an existing section in place, so calling it again with the same section re-runs the
	 * query and replaces the rows.
	 */
	public static void updateSectionByQueryingTasks(final ListSection listSection, final FeedSourceForTasks taskFeedSource, final Context context, final String groupNameForIndexing, final boolean includeParentProjectNameInSubtitle, final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		// stays hidden until the query returns at least one task
		listSection.setHidden(true);

		// The section is hidden from here until onResult runs, so if the source never calls back,
		// the section stays hidden.
		taskFeedSource.queryTasks(new NirvanaDatabase_Task.QueryTasksDelegate()
		{
			@Override
			public void onResult(List<Task> tasks) 
			{
				// Old rows are cleared before the new ones are built, so each result replaces the
				// earlier rows rather than adding to them.
				listSection.removeAllRows();
				Vector<ListRow> listRows = new Vector<ListRow>();
				for (Task task : tasks)
				{
					ListRow listRow = ListRowFactory_Task.createListRowForTask(task, context, groupNameForIndexing, includeParentProjectNameInSubtitle, listRowSelectionHandler);
					listRows.add(listRow);
				}
				// For example, a result of 3 tasks gives 3 rows and a visible section, while 0
				// tasks leaves the section empty and hidden.
				if (listRows.size() > 0)
				{
					listSection.setHidden(false);
					listSection.addRows(listRows);
				}
				else
				{
					listSection.setHidden(true);
				}
			}
		});
	}
	
	public static ListSection createListSectionForTaskGroup(
			final String headerTitle,
			final Context context, 
			final String groupNameForIndexing, 
			final FeedSourceForTasks taskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		// Defaults to showing the parent project name in row subtitles.
		return createListSectionForTaskGroup(headerTitle, context, groupNameForIndexing, true, taskFeedSource, listRowSelectionHandler);
	}
	
	public static ListSection createListSectionForTaskGroup(
			final String headerTitle,
			final Context context, 
			final String groupNameForIndexing, 
			final boolean includeParentProjectNameInSubtitle,
			final FeedSourceForTasks taskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		// The section starts with no rows and a null value; a null headerTitle makes it a section
		// without a header.
		final ListSection listSection = ListSectionFactory_Standard.createListSection(null, headerTitle, new Vector<ListRow>(), context);	
		
		// With a null feed source, setHidden is never called, so the empty section keeps
		// ListSection's default visibility.
		if (taskFeedSource != null)
		{
			updateSectionByQueryingTasks(listSection, taskFeedSource, context, groupNameForIndexing, includeParentProjectNameInSubtitle, listRowSelectionHandler);
		}
		return listSection;
	}
	
	// 2 sections, one for todo tasks and one for done tasks
	
	public static interface FeedSourceForTasksGroupedByActiveState
	{
		/**
		 * Each method feeds one of the two sections built by
		 * createListSectionsForTasksGroupedByActiveState.
		 */
		void queryActiveTasks(NirvanaDatabase_Task.QueryTasksDelegate handler);
		void queryDoneTasks(NirvanaDatabase_Task.QueryTasksDelegate handler);
	}
	
	/**
	 * Returns exactly two sections, active first and Done second; only the active section uses
	 * groupNameForIndexing, and both show parent project names in subtitles.
	 */
	public static List<ListSection> createListSectionsForTasksGroupedByActiveState(
			int activeSectionHeaderTitleStringIdentifier, 
			final Context context, 
			final String groupNameForIndexing, 
			final FeedSourceForTasksGroupedByActiveState taskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		ListSection listSectionActiveTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(activeSectionHeaderTitleStringIdentifier, context, groupNameForIndexing, new FeedSourceForTasks()
		{
			@Override
			public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
			{
				// The adapter calls back into taskFeedSource only when the section runs its query,
				// not when the section is built.
				taskFeedSource.queryActiveTasks(handler);
			}
		}, listRowSelectionHandler);
		// The Done section gets a null index group name.
		ListSection listSectionDoneTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Done, context, null, new FeedSourceForTasks()
		{
			@Override
			public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
			{
				taskFeedSource.queryDoneTasks(handler);
			}
		}, listRowSelectionHandler);
		Vector<ListSection> result = new Vector<ListSection>();
		result.add(listSectionActiveTasks);
		result.add(listSectionDoneTasks);
		return result;
	}
	
	// 1+n+1 sections, a standalone section, plus one section for each project, plus a done section
	
	public static interface FeedSourceForTasksGroupedByProject
	{
		/**
		 * One method feeds the Standalone section, one is called once for each project section
		 * with its project, and one feeds Done.
		 */
		void queryActiveTasksInStandaloneProject(NirvanaDatabase_Task.QueryTasksDelegate handler);
		void queryActiveTasksInProject(Task project, NirvanaDatabase_Task.QueryTasksDelegate handler);
		void queryDoneTasks(NirvanaDatabase_Task.QueryTasksDelegate handler);
	}
	
	public static List<ListSection> createListSectionsForTasksGroupedByProject(
			final Context context, 
			final String groupNameForIndexing,
			final FeedSourceForTasksGroupedByProject projectTaskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{	
		return createListSectionsForTasksGroupedByProject(context, groupNameForIndexing, true, projectTaskFeedSource, listRowSelectionHandler);
	}
	
	/**
	 * Sections come out in this order: Standalone, one per project in the order the project query
	 * returns them, then Done.
	 */
	public static List<ListSection> createListSectionsForTasksGroupedByProject(
			final Context context, 
			final String groupNameForIndexing,
			final boolean includeParentProjectNameInSubtitle,
			final FeedSourceForTasksGroupedByProject projectTaskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{	
		final Vector<ListSection> listSections = new Vector<ListSection>();

		// add the standalone section
		
		ListSection listSectionStandaloneTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Standalone, context, "seq", includeParentProjectNameInSubtitle,
				new FeedSourceForTasks()
				{
					@Override
					public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
					{
						projectTaskFeedSource.queryActiveTasksInStandaloneProject(handler);
					}
		}, listRowSelectionHandler);
		listSections.add(listSectionStandaloneTasks);
		
		// add one section for every project
		
		NirvanaDatabase_Task.synchronouslyQueryProjectsForSectionOfTasksGroupedByProject(new NirvanaDatabase_Task.QueryTasksDelegate()
		{

			@Override
			public void onResult(List<Task> results)
			{
				// Project sections are added inside this callback, so they fall between Standalone
				// and Done only if onResult runs before the query call returns.
				for (final Task project : results)
				{
					// Each project section is titled with the project's name, and its feed
					// captures that project, so it queries only that project's tasks.
					ListSection listSectionTasksInsideProject = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(project.getName(), context, groupNameForIndexing, includeParentProjectNameInSubtitle,
					new FeedSourceForTasks()
					{
						@Override
						public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
						{
							projectTaskFeedSource.queryActiveTasksInProject(project, handler);
						}
					}, listRowSelectionHandler);
					listSections.add(listSectionTasksInsideProject);
				}
			}
		});
		
		// add the done section
		
		ListSection listSectionDoneTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Done, context, null, new FeedSourceForTasks()
		{
			@Override
			public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
			{
				projectTaskFeedSource.queryDoneTasks(handler);
			}
		}, listRowSelectionHandler);
		// Done is built with the overload that has no subtitle flag, so it shows parent project
		// names even when the caller passed false.
		listSections.add(listSectionDoneTasks);
		return listSections;
	}
	
	// n+1 sections, one for each state + done
	
	public static interface FeedSourceForTasksGroupedByState
	{
		void queryActiveTasksWithState(Task.ETaskState state, NirvanaDatabase_Task.QueryTasksDelegate handler);
		void queryDoneTasks(NirvanaDatabase_Task.QueryTasksDelegate handler);
	}

	public static List<ListSection> createListSectionsForTasksGroupedByState(
			final Context context, 
			final String groupNameForIndexing,
			final FeedSourceForTasksGroupedByState stateTaskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		// Defaults to showing parent project names in subtitles.
		return createListSectionsForTasksGroupedByState(context, groupNameForIndexing, true, stateTaskFeedSource, listRowSelectionHandler);
	}
	
	public static List<ListSection> createListSectionsForTasksGroupedByState(
			final Context context, 
			final String groupNameForIndexing,
			final boolean includeParentProjectNameInSubtitle,
			final FeedSourceForTasksGroupedByState stateTaskFeedSource,
			final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		final Vector<ListSection> listSections = new Vector<ListSection>();

		// Titles are picked by enum ordinal, not by position in the array below, so
		// R.array.ETaskState must list every state in declaration order.
		String[] etaskStateTitles = context.getResources().getStringArray(R.array.ETaskState);
		// This array sets both the order of the sections and which states can get one.
		Task.ETaskState[] etaskStateValues = new Task.ETaskState[]{Task.ETaskState.ETaskStateInbox, Task.ETaskState.ETaskStateNext, Task.ETaskState.ETaskStateActiveProject, Task.ETaskState.ETaskStateLater, Task.ETaskState.ETaskStateScheduled, Task.ETaskState.ETaskStateSomeday, Task.ETaskState.ETaskStateWaiting, Task.ETaskState.ETaskStateRecurring, Task.ETaskState.ETaskStateReference, Task.ETaskState.ETaskStateLogBook, Task.ETaskState.ETaskStateTrash};
		
		for (int index = 0; index < etaskStateValues.length; ++index)
		{
			// Declared final so that each anonymous feed source captures its own state.
			final Task.ETaskState value = etaskStateValues[index];
			
			// Trash and LogBook are skipped, so the eleven listed states give nine state sections,
			// and with Done the result holds ten.
			if ((value != Task.ETaskState.ETaskStateDeleted) && (value != Task.ETaskState.ETaskStateTrash) && (value != Task.ETaskState.ETaskStateLogBook))
			{
				String title = etaskStateTitles[value.ordinal()];

				// Scheduled and Recurring sections get a null index group name; every other state
				// uses groupNameForIndexing.
				ListSection listSectionTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(title, context,
						(value != Task.ETaskState.ETaskStateScheduled) && (value != Task.ETaskState.ETaskStateRecurring) ? groupNameForIndexing : null,
						includeParentProjectNameInSubtitle,
						new FeedSourceForTasks()
						{
							@Override
							public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
							{
								stateTaskFeedSource.queryActiveTasksWithState(value, handler);
							}
						}, listRowSelectionHandler);
				listSections.add(listSectionTasks);
			}
		}
		
		// add the done section
		
		ListSection listSectionDoneTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Done, context, null, includeParentProjectNameInSubtitle, new FeedSourceForTasks()
		{
			@Override
			public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
			{
				stateTaskFeedSource.queryDoneTasks(handler);
			}
		}, listRowSelectionHandler);
		// Unlike the other groupings, this Done section passes the caller's subtitle flag through.
		listSections.add(listSectionDoneTasks);
		return listSections;
	}
	
	// 1+n+1 sections, one for unscheduled, plus one for each date range, plus one done
	
	public static interface FeedSourceForTasksGroupedByDate
	{
		void queryUnscheduledActiveTasks(NirvanaDatabase_Task.QueryTasksDelegate handler);
		void queryActiveTasksWithDateInRange(DateRange dateRange, NirvanaDatabase_Task.QueryTasksDelegate handler);
		void queryDoneTasks(NirvanaDatabase_Task.QueryTasksDelegate handler);
	}
	
	/**
	 * Returns Unscheduled, then one section per date range in list order, then Done;
	 * dateRangeTitles is read by the same index as dateRanges, so it must be at least as long, or
	 * get throws.
	 */
	public static List<ListSection> createListSectionForTasksGroupedByDate(List<DateRange> dateRanges, List<String> dateRangeTitles, final Context context, final String groupNameForIndexing, final String datePropertyName, final FeedSourceForTasksGroupedByDate dateTaskFeedSource, final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler)
	{
		final Vector<ListSection> listSections = new Vector<ListSection>();

		// add the unscheduled section
		
		ListSection listSectionUnscheduledTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.unscheduled, context, groupNameForIndexing, new FeedSourceForTasks()
		{
			@Override
			public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
			{
				dateTaskFeedSource.queryUnscheduledActiveTasks(handler);
			}
		}, listRowSelectionHandler);
		listSections.add(listSectionUnscheduledTasks);

		// add one section per date range
		
		for (int index = 0; index < dateRanges.size(); ++index)
		{
			// Declared final so that each section's feed queries only its own range.
			final DateRange dateRange = dateRanges.get(index);
			String title = dateRangeTitles.get(index);
			
			ListSection listSectionDatedTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(title, context, groupNameForIndexing, new FeedSourceForTasks()
			{
				@Override
				public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
				{
					dateTaskFeedSource.queryActiveTasksWithDateInRange(dateRange, handler);
				}
			}, listRowSelectionHandler);
			listSections.add(listSectionDatedTasks);
		}

		// add the done section
		
		ListSection listSectionDoneTasks = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Done, context, null, new FeedSourceForTasks()
		{
			@Override
			public void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler)
			{
				dateTaskFeedSource.queryDoneTasks(handler);
			}
		}, listRowSelectionHandler);
		// The Done section gets a null index group name and is always last.
		listSections.add(listSectionDoneTasks);
		return listSections;
	}
	
	public static interface FeedSourceForTasks
	{
		/**
		 * The only hook updateSectionByQueryingTasks uses; a section becomes visible only after an
		 * implementation calls handler.onResult with a non-empty list.
		 */
		void queryTasks(NirvanaDatabase_Task.QueryTasksDelegate handler);
	}
}
