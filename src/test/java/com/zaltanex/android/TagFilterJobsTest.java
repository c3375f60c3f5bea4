/*
 * Drives tag creation and list filtering through the UI after a login. Tags are made either from
 * the Contexts list form or from a new task's tag editor, then checked in the local database and,
 * after a sync, in the JSON the server received. The filter tests seed tags and Focus tasks
 * directly. They then pick an area in the title spinner or toggle filters in the toolbar, wait for
 * the exact set of visible rows, and read counts from the menu.
 */
package com.zaltanex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs F and G: creating tags, filtering lists by area and from the toolbar. A tall screen keeps every menu row laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class TagFilterJobsTest extends AppTestSupport {

    @Test
    public void createsTagsFromTheContextsListAndFromATaskAndSyncsThem() throws Exception {
        startAndLogIn("ann", "secret");
        openList("Contexts");
        createTagFromContexts("Home", R.id.tag_type_area_button);
        // The two newlines are dropped on save, so the stored key is Bob.
        createTagFromContexts("Bob\n\n", R.id.tag_type_contact_button);   // typed with newlines: they are dropped
        assertEquals(Tag.ETagType.ETagTypeArea.ordinal(), (int) NirvanaDatabase_Tag.synchronouslyQueryTagWithKey("Home").getType());
        assertEquals(Tag.ETagType.ETagTypeContact.ordinal(), (int) NirvanaDatabase_Tag.synchronouslyQueryTagWithKey("Bob").getType());

        // A name in use is refused with the tag-exists alert, and the form stays open.
        createTagFromContexts("Home", R.id.tag_type_context_button);
        // The duplicate Home with the context type is refused and changes nothing, so the existing
        // Home stays an area. Confirming the alert returns to the form, which is still open.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.editing_tag_error_title), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(view(R.id.tag_name_editText));
        assertEquals(Tag.ETagType.ETagTypeArea.ordinal(), (int) NirvanaDatabase_Tag.synchronouslyQueryTagWithKey("Home").getType());
        click(view(R.id.task_quit_button));

        // A context tag made from a new task's tag editor is put on the task.
        openList("Inbox");
        click(view(R.id.toolbar_task_list_create_new_task));
        type(R.id.task_name_editText, "Call mum");
        // The tags row of a new task reads None. From there the new tag is saved, clicking the
        // back indicator's parent leaves the tag editor, and the second save stores the task.
        clickText("None");   // the task's tags row
        clickText(activity.getString(R.string.create_new_tag));
        type(R.id.tag_name_editText, "Phone");
        click(view(R.id.task_save_button));
        click((View) view(R.id.back_indicator).getParent());
        click(view(R.id.task_save_button));

        click(view(R.id.task_sync_button));
        // On the server the task's tags field holds the key wrapped in commas, the same form the
        // seeded tasks pass to setTagKeys.
        waitUntilServerHas("\"key\":\"Home\"", "\"key\":\"Bob\"", "\"key\":\"Phone\"", "\"tags\":\",Phone,\"");
        openList("Contexts");
        assertNotNull(text("Phone"));
    }

    @Test
    public void filtersByAreaWithTheTitleSpinner() throws Exception {
        startAndLogIn("ann", "secret");
        seedTag("Home", Tag.ETagType.ETagTypeArea);
        seedTag("Work", Tag.ETagType.ETagTypeArea);
        seedFocusTask("Fix sink", task -> task.setTagKeys(",Home,"));
        seedFocusTask("Write report", task -> task.setTagKeys(",Work,"));
        seedFocusTask("Send invoice", task -> task.setTagKeys(",Work,"));
        seedFocusTask("Buy stamps", task -> { });
        waitForList("Fix sink", "Write report", "Send invoice", "Buy stamps");
        // The spinner has four entries: all areas at 0, Home at 1, Work at 2 and unassigned at 3.
        // The selectArea calls below rely on these positions.
        assertEquals(4, ((Spinner) view(R.id.title_view_area_spinner)).getCount());   // all areas, Home, Work, unassigned

        selectArea(2);   // Work
        waitForList("Write report", "Send invoice");
        // After each pick, the Focus count in the menu matches the rows shown: 2 for Work, 1 for
        // the untagged task and 4 for all areas.
        assertEquals("2", focusCountInMenu());
        selectArea(3);   // unassigned
        waitForList("Buy stamps");
        assertEquals("1", focusCountInMenu());
        selectArea(0);   // all areas
        waitForList("Fix sink", "Write report", "Send invoice", "Buy stamps");
        assertEquals("4", focusCountInMenu());

        // A task made while an area is chosen gets that area.
        selectArea(1);   // Home
        waitForList("Fix sink");
        // With Home chosen, the new task appears in the Home-filtered list next to Fix sink, which
        // shows it was given that area.
        click(view(R.id.toolbar_task_list_create_new_task));
        type(R.id.task_name_editText, "Water plants");
        click(view(R.id.task_save_button));
        waitForList("Fix sink", "Water plants");
    }

    @Test
    public void filtersByContextEnergyTimeAndDueDateFromTheToolbar() throws Exception {
        startAndLogIn("ann", "secret");
        seedTag("Phone", Tag.ETagType.ETagTypeContext);
        // Only Call bank has a context and a due date, set one day ahead (86400000 ms). The other
        // tasks differ only in effort and time.
        seedFocusTask("Call bank", task -> focusFields(task, ",Phone,", Task.ETaskEffort.ETaskEffortHigh, 15,
                new Date(System.currentTimeMillis() + 86400000L)));
        seedFocusTask("Read book", task -> focusFields(task, null, Task.ETaskEffort.ETaskEffortLow, 60, null));
        seedFocusTask("Pay rent", task -> focusFields(task, null, Task.ETaskEffort.ETaskEffortHigh, 30, null));
        seedFocusTask("Walk dog", task -> focusFields(task, null, Task.ETaskEffort.ETaskEffortHigh, 0, null));
        waitForList("Call bank", "Read book", "Pay rent", "Walk dog");
        // The filter bar is absent until the show/hide button is pressed.
        assertNull(view(R.id.toolbar_filters));

        click(view(R.id.toolbar_task_show_hide_filters));
        click(view(R.id.toolbar_filter_contexts));
        clickText("Phone");
        waitForList("Call bank");

        // Hiding the filter bar clears the filters.
        click(view(R.id.toolbar_task_show_hide_filters));
        assertNull(view(R.id.toolbar_filters));
        waitForList("Call bank", "Read book", "Pay rent", "Walk dog");

        click(view(R.id.toolbar_task_show_hide_filters));
        click(view(R.id.toolbar_filter_energy));
        clickText("High");
        // High drops Read book. The 30 min filter then keeps Call bank (15) and Pay rent (30) but
        // drops Walk dog, whose time is 0, and the due filter leaves only Call bank.
        waitForList("Call bank", "Pay rent", "Walk dog");
        click(view(R.id.toolbar_filter_time));
        clickText("30 min");
        waitForList("Call bank", "Pay rent");
        // Each toggle's text changes to the value chosen for it.
        assertEquals("High", ((ToggleButton) view(R.id.toolbar_filter_energy)).getText().toString());
        assertEquals("30 min", ((ToggleButton) view(R.id.toolbar_filter_time)).getText().toString());
        click(view(R.id.toolbar_filter_due));
        waitForList("Call bank");
    }

    private void createTagFromContexts(String name, int typeButton) {
        click(view(R.id.toolbar_task_list_create_new_task));
        type(R.id.tag_name_editText, name);
        click(view(typeButton));
        click(view(R.id.task_save_button));
    }

    private void seedTag(String key, Tag.ETagType type) {
        Tag tag = new Tag();
        tag.setKey(key);
        tag.setType(type.ordinal());
        NirvanaEngine.getInstance().saveTag(tag);
    }

    /**
     * A null tags value leaves the task without tags. Effort goes in as the enum's ordinal, and
     * time as the plain number the 30 min filter compares against.
     */
    private static void focusFields(Task task, String tags, Task.ETaskEffort effort, int time, Date due) {
        task.setTagKeys(tags);
        task.setEffort(effort.ordinal());
        task.setTime(time);
        task.setDueDate(due);
    }

    private void selectArea(int position) {
        ((Spinner) view(R.id.title_view_area_spinner)).setSelection(position);
        // Idling after setSelection lets the selection take effect before the caller waits on the
        // list.
        idle();
    }

    /** Reads the Focus row's count in the menu, then goes back to Focus. */
    private String focusCountInMenu() {
        click(view(R.id.toolbar_task_list_display_menu));
        // The count is read while the menu is open. Clicking Focus then closes the menu and
        // returns to the list for the next step.
        String count = menuCount("Focus", R.id.list_row_menu_task_count);
        clickText("Focus");
        return count;
    }
}
