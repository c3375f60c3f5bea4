/*
 * Drives the app through its screens after a login to check list display preferences, app settings
 * and the limits of a basic account. Each test seeds tasks, projects or tags through NirvanaEngine
 * and clicks through the UI with the helpers inherited from AppTestSupport. It then checks both
 * what the screen shows and the values stored in the local database, and for preferences also what
 * reaches the server after a sync. The private helpers at the end share one pattern: open a create
 * form, then read and dismiss the latest alert dialog.
 */
package com.zaltanex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zaltanex.android.database.NirvanaDatabase_Count;
import com.zaltanex.android.database.NirvanaDatabase_Preference;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;

import java.util.function.LongSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs H and J: list preferences, app settings and the limits of a basic account. A tall screen keeps every menu row laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class SettingsJobsTest extends AppTestSupport {

    @Test
    public void listPreferencesChangeTheListAndReachTheServer() throws Exception {
        startAndLogIn("ann", "secret");
        // Zebra gets a note and the lower seqt, so it comes first in the starting order and its
        // note is not shown until Expanded is chosen.
        seedFocusTask("Zebra", task -> {
            task.setNote("striped");
            task.setSeqt(1L);
        });
        seedFocusTask("Apple", task -> task.setSeqt(2L));
        waitForList("Zebra", "Apple");
        assertNull(text("striped"));

        // Expanded, By project and By name are picked in one visit to the preferences. The wait
        // below checks all three at once: the name sort puts Apple before Zebra, expansion shows
        // the note, and project grouping shows the Standalone group.
        click(view(R.id.toolbar_task_list_preferences));
        clickText("Expanded");
        clickText("By project");
        clickText("By name");
        clickText("Close");
        waitForList("Apple", "Zebra");
        assertNotNull(text("striped"));
        assertNotNull(text("Standalone"));

        // The Focus grouping does not carry over, so Next shows no Standalone group until its own
        // preference is set.
        openList("Next");
        assertNull(text("Standalone"));
        click(view(R.id.toolbar_task_list_preferences));
        clickText("Sequential projects");
        clickText("Close");
        waitUntil("Next grouped by sequential projects", () -> text("Actions") != null);

        // These four assertions pin the exact keys and values the clicks store. Next's
        // sequential-project grouping is stored as an empty string, which the sync must send and
        // then keep rather than replace.
        assertEquals("0", NirvanaDatabase_Preference.getPreference("UIBCollapseAll"));
        assertEquals("parentid", NirvanaDatabase_Preference.getPreference("UIBFocusGroupBy"));
        assertEquals("alpha", NirvanaDatabase_Preference.getPreference("UISortProjects"));
        assertEquals("", NirvanaDatabase_Preference.getPreference("UIBNextGroupBy"));
        sync();
        // The expected server data is matched as literal JSON fragments, so renaming a key or
        // changing how a value is spelled breaks this check as well as the assertions above.
        waitUntilServerHas("\"key\":\"UIBCollapseAll\",\"value\":\"0\"", "\"key\":\"UIBFocusGroupBy\",\"value\":\"parentid\"",
                "\"key\":\"UISortProjects\",\"value\":\"alpha\"", "\"key\":\"UIBNextGroupBy\",\"value\":\"\"");
        assertEquals("the grouping stays after the sync", "", NirvanaDatabase_Preference.getPreference("UIBNextGroupBy"));
    }

    @Test
    public void settingsChangeTheMenuAndOfferWebsiteFeedbackAndVersion() throws Exception {
        startAndLogIn("ann", "secret");
        // The Next task and the two projects give the menu something to count and list. Old house
        // is a project in a later state, and only the active-project setting should hide it.
        Task next = NirvanaEngine.getInstance().createTaskForNext();
        next.setName("Plan trip");
        NirvanaEngine.getInstance().saveTask(activity, next, true);
        seedProject("Garden", Task.ETaskState.ETaskStateActiveProject);
        seedProject("Old house", Task.ETaskState.ETaskStateLater);
        click(view(R.id.toolbar_task_list_display_menu));
        assertNotNull(text("Old house"));
        // With the starting setting, the Next row in the menu shows no count at all: an empty
        // string, not a number.
        assertEquals("", menuCount("Next", R.id.list_row_menu_task_count));

        // The setting that reads Show all is switched to Active projects only. After that the Next
        // count reads 1, for Plan trip, and Old house drops out of the menu while Garden stays.
        clickText("Settings");
        clickText("Show all");
        clickText("Active projects only");
        clickText("Close");
        click(view(R.id.toolbar_task_list_display_menu));
        waitUntil("the Next count", () -> "1".equals(menuCount("Next", R.id.list_row_menu_task_count)));
        assertNull(text("Old house"));
        assertNotNull(text("Garden"));

        clickText("Settings");
        // The version line is the nir_version string, a space, then 1.0.
        assertNotNull(text(activity.getString(R.string.nir_version) + " 1.0"));
        clickText(activity.getString(R.string.nir_visit_on_the_web_text));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.nir_visit_on_the_web_url), web.getDataString());
        clickText(activity.getString(R.string.nir_send_feedback));
        // The feedback click starts an activity whose EXTRA_INTENT extra carries the ACTION_SEND
        // intent, the shape a chooser intent has, so the assertions read that inner intent.
        Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertArrayEquals(new String[] {activity.getString(R.string.nir_send_to_email)}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void basicAccountIsRefusedProjectsListsAndAreasBeyondItsLimits() throws Exception {
        startAndLogIn("ann", "secret");
        // The loops leave nine projects, nine reference lists and four areas. That is one below
        // each limit tested below: ten for projects and lists, five for areas.
        for (int i = 1; i < 10; i++) {
            seedProject("Project " + i, Task.ETaskState.ETaskStateActiveProject);
            Task list = NirvanaEngine.getInstance().createTaskForReferences();
            list.setName("List " + i);
            NirvanaEngine.getInstance().saveTask(activity, list, true);
        }
        for (int i = 1; i < 5; i++) {
            Tag area = new Tag();
            area.setKey("Area " + i);
            area.setType(Tag.ETagType.ETagTypeArea.ordinal());
            NirvanaEngine.getInstance().saveTag(area);
        }

        openList("Projects");
        createThenRefuse(R.string.maxProjectsReachedTitle, NirvanaDatabase_Count::queryNumberOfProjectsForRestrictions);
        openList(activity.getString(R.string.references_menu_title));
        createThenRefuse(R.string.maxReferenceListsReachedTitle, NirvanaDatabase_Count::queryNumberOfReferenceListsForRestrictions);

        // Areas are refused at save rather than when the form opens. Area 5 brings the count to
        // five, while Area 6 raises the alert with the tag editor still open and the count left at
        // five.
        openList("Contexts");
        createArea("Area 5");
        assertEquals(5, NirvanaDatabase_Tag.synchronouslyQueryNumberOfAreaTagsForFiltering());
        createArea("Area 6");
        assertRefused(R.string.maxAreasReachedTitle);
        assertNotNull(view(R.id.tag_name_editText));
        assertEquals(5, NirvanaDatabase_Tag.synchronouslyQueryNumberOfAreaTagsForFiltering());
    }

    /** At one below the limit + makes one more; at the limit + shows the dialog and opens nothing. */
    private void createThenRefuse(int titleId, LongSupplier count) {
        // Both callers seed nine items first, so the count starts at 9. The tenth item is made
        // through the form, and the next attempt must open no editor at all.
        assertEquals(9, count.getAsLong());
        click(view(R.id.toolbar_task_list_create_new_task));
        type(R.id.task_name_editText, "The tenth");
        click(view(R.id.task_save_button));
        assertEquals(10, count.getAsLong());
        click(view(R.id.toolbar_task_list_create_new_task));
        assertRefused(titleId);
        assertNull(view(R.id.task_name_editText));
        assertEquals(10, count.getAsLong());
    }

    /**
     * Takes the most recent alert and checks that it is showing with the expected title. It then
     * dismisses the alert and idles, so the following steps run after the dismissal.
     */
    private void assertRefused(int titleId) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        assertEquals(activity.getString(titleId), shadowOf(alert).getTitle().toString());
        alert.dismiss();
        idle();
    }

    private void createArea(String name) {
        click(view(R.id.toolbar_task_list_create_new_task));
        type(R.id.tag_name_editText, name);
        click(view(R.id.tag_type_area_button));
        click(view(R.id.task_save_button));
    }

    /**
     * The state enum is stored by its ordinal, and the project is saved through the engine rather
     * than typed into a form.
     */
    private void seedProject(String name, Task.ETaskState state) {
        Task project = NirvanaEngine.getInstance().createTaskForProjects();
        project.setName(name);
        project.setState(state.ordinal());
        NirvanaEngine.getInstance().saveTask(activity, project, true);
    }
}
