/*
 * Robolectric tests that edit a task through the app's screens and check the result in three
 * places: the task editor, the list row, and the server's copy after a sync. Each test seeds
 * records, logs in and opens a list, and most then tap a task's row to open its editor. They
 * change fields by tapping rows and dialogs, then leave with back. Finally they compare the stored
 * task and the server task. The "Details" text is the shared marker that the editor is on screen:
 * editFrom asserts it appears and leaveEditorUntilRowShows waits for it to go.
 */
package com.zaltanex.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.models.Task;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: editing a task from its row; the change is saved on leaving the editor, shown in the list and synced. */
@RunWith(RobolectricTestRunner.class)
public class EditTaskJobsTest extends AppTestSupport {
    /** Rows show their detail line (expanded). */
    private static final String EXPANDED = "{'method':'pref.save','key':'UIBCollapseAll','value':'0'}";

    /** Seeds the records, logs in and opens the list. */
    private void logInTo(String list, String records) throws Exception {
        // The expanded-rows preference always comes first, so rows show the detail lines that
        // later checks read. The records argument is spliced into a JSON array, so it must be
        // comma-separated objects without brackets.
        seed("ann", "secret", "[" + EXPANDED + "," + records + "]");
        startAndLogIn("ann", "secret");
        openList(list);
    }

    /** Seeds the records, logs in, opens the list and taps the task's row to open its editor. */
    private void editFrom(String list, String name, String records) throws Exception {
        logInTo(list, records);
        clickText(name);
        assertNotNull(text("Details"));
    }

    /** Leaves the editor, waits for the list to show the text, and syncs. */
    private void leaveEditorUntilRowShows(String part) {
        back();
        // Both conditions are polled, not asserted at once, so the list has time to close the
        // editor and redraw with the saved values.
        waitUntil("the list row showing " + part, () -> text("Details") == null && shows(part));
        // The sync runs only after the row shows the change, so later serverTask reads see the
        // pushed values rather than the old ones.
        sync();
    }

    /**
     * The month is zero-based, as DatePicker expects, so pickDate(2030, 2, 10) means March 10 and
     * reaches the server as "20300310". Every DatePicker among the shown views gets the date; then
     * the latest dialog's positive button confirms it.
     */
    private void pickDate(int year, int month, int day) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (View v : shownViews()) {
            if (v instanceof DatePicker) {
                ((DatePicker) v).updateDate(year, month, day);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog close and the editor redraw before the next tap.
        idle();
    }

    /** The editor's snapshot of a task (clone) equals the task until a field changes. */
    @Test
    public void snapshotEqualsTheTaskUntilAFieldChanges() throws Exception {
        // Logging in only brings the app up; the rest works on a bare Task without any screen.
        startAndLogIn("ann", "secret");
        Task task = new Task();
        task.setName("Buy milk");
        Task snapshot = (Task) task.clone();
        assertEquals(task, snapshot);
        assertEquals(task.hashCode(), snapshot.hashCode());
        // equals must return false for null rather than throw.
        assertFalse(task.equals(null));
        snapshot.setName("Buy oat milk");
        assertNotEquals(task, snapshot);
    }

    @Test
    public void editsNameTagsAndNote() throws Exception {
        editFrom("Next", "Buy milk", "{'method':'tag.save','key':'Home','type':0},"
                + "{'method':'task.save','id':'t1','type':0,'state':1,'name':'Buy milk'}");
        type(R.id.task_name_editText, "Buy oat milk\n\n");   // pasted with newlines: they are dropped
        clickText("None");              // the tags row
        clickText("Home");
        back();
        clickText("Note");
        type(R.id.task_note_editText, "Two litres");
        back();
        assertTrue(texts().toString(), shows("Home") && shows("Two litres"));
        leaveEditorUntilRowShows("Buy oat milk");
        assertTrue(shows("Two litres"));
        // Tag keys are stored wrapped in commas, and the server's "tags" field holds the same
        // form.
        assertEquals(",Home,", stored("t1").getTagKeys());
        JSONObject onServer = serverTask("t1");
        assertEquals("Buy oat milk", onServer.getString("name"));
        assertEquals("Two litres", onServer.getString("note"));
        assertEquals(",Home,", onServer.getString("tags"));
    }

    @Test
    public void editsTimeAndEnergy() throws Exception {
        // The seeded etime of 180 shows as "3 hours", and the pick below stores 120.
        editFrom("Next", "Buy milk", "{'method':'task.save','id':'t1','type':0,'state':1,'name':'Buy milk','etime':180}");
        clickText("3 hours");           // the time row
        // Only the chosen time's row has its view with id 9 enabled, which is how the stored value
        // is shown.
        assertTrue("the stored time shows as chosen", rowOf("3 hours").findViewById(9).isEnabled());
        assertFalse(rowOf("2 hours").findViewById(9).isEnabled());
        clickText("2 hours");           // picking pops back to the editor
        clickText("Energy");
        clickText("High");
        assertTrue(shows("2 hours") && shows("High"));
        leaveEditorUntilRowShows("~2h •••");
        assertEquals(120, (int) stored("t1").getTime());
        JSONObject onServer = serverTask("t1");
        assertEquals("120", onServer.getString("etime"));
        // Choosing High reaches the server as energy "3".
        assertEquals("3", onServer.getString("energy"));
    }

    @Test
    public void editsStartAndDueDates() throws Exception {
        editFrom("Scheduled", "Dentist", "{'method':'task.save','id':'t1','type':0,'state':3,'name':'Dentist'}");
        clickText("Start date");
        pickDate(2030, 2, 10);
        clickText("Due date");
        pickDate(2030, 2, 20);
        // One row line carries both dates, while the server receives each date as a year-month-day
        // string.
        leaveEditorUntilRowShows("Start Mar 10 Due Mar 20");
        JSONObject onServer = serverTask("t1");
        assertEquals("20300310", onServer.getString("startdate"));
        assertEquals("20300320", onServer.getString("duedate"));
    }

    @Test
    public void movesTheTaskToAnotherProjectAndState() throws Exception {
        editFrom("Next", "Paint wall", "{'method':'task.save','id':'p1','type':1,'state':11,'name':'House'},"
                + "{'method':'task.save','id':'t1','type':0,'state':1,'name':'Paint wall'}");
        clickText("Next");              // the project and state row
        clickText("Someday");
        clickText("House");
        back();
        assertTrue(shows("Someday") && shows("House"));
        back();
        // The move takes the task out of Next, so the test waits for the row to vanish instead of
        // calling leaveEditorUntilRowShows.
        waitUntil("the task gone from Next", () -> text("Paint wall") == null);
        sync();
        openList("Someday");
        assertTrue(texts().toString(), shows("Paint wall") && shows("House"));
        JSONObject onServer = serverTask("t1");
        // Someday reaches the server as state "4", and the chosen project's id becomes parentid.
        assertEquals("4", onServer.getString("state"));
        assertEquals("p1", onServer.getString("parentid"));
    }

    @Test
    public void setsWhomTheTaskWaitsFor() throws Exception {
        editFrom("Next", "Get keys", "{'method':'tag.save','key':'Bob','type':2},"
                + "{'method':'task.save','id':'t1','type':0,'state':1,'name':'Get keys'}");
        clickText("Next");
        clickText("Waiting");           // asks whom for
        clickText("Bob");
        back();
        assertTrue(shows("Waiting") && shows("Bob"));
        clickText("Bob");               // the waiting-for row: a new contact instead
        clickText("New Contact");
        type(R.id.tag_name_editText, "Carol");
        // Saving the new contact returns to the editor, with the contact set as whom the task
        // waits for.
        click(view(R.id.task_save_button));
        assertNotNull("back in the editor", text("Details"));
        assertTrue(shows("Carol"));
        back();
        waitUntil("the task gone from Next", () -> text("Get keys") == null);
        // The Waiting list is opened before the sync, so this check reads local data only.
        openList("Waiting");
        assertTrue(texts().toString(), shows("Waiting for Carol"));
        // The contact made from the editor is stored with tag type 2, the same type as the seeded
        // Bob.
        assertEquals(2, (int) NirvanaDatabase_Tag.synchronouslyQueryTagWithKey("Carol").getType());
        sync();
        JSONObject onServer = serverTask("t1");
        assertEquals("2", onServer.getString("state"));
        assertEquals("Carol", onServer.getString("waitingfor"));
    }

    @Test
    public void setsAProjectsScheduling() throws Exception {
        // Only logInTo is used, because a project's scheduling is set from its accessory button,
        // not from the task editor.
        logInTo("Projects", "{'method':'task.save','id':'p1','type':1,'state':11,'name':'House'}");
        click(rowOf("House").findViewById(R.id.task_accessory_button));   // a tap on the row opens its actions
        clickText("Parallel");
        clickText("Sequential");
        back();
        assertNotNull(text("Sequential"));
        back();
        // No row text changes here, so the wait polls the stored field. Sequential is stored as 1
        // and sent as "ps".
        waitUntil("the save", () -> stored("p1").getTaskScheduling() == 1);
        sync();
        assertEquals("1", serverTask("p1").getString("ps"));
    }
}
