/*
 * Exercises actions on task rows against the stub server. Each test seeds records for one account
 * through logInWith and task, which build a JSON array of task.save entries. The test then acts on
 * rows by tapping their buttons, calling the long-click listener, or replaying a drag as touch
 * events. It checks the local record through stored and, after sync, the server copy through
 * server. Server fields come back as strings, so a cleared value reads "0".
 */
package com.zaltanex.android;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltanex.android.models.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-7: acting on tasks in the lists (done, focus, long press, drag in edit mode, collect, empty trash). */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest extends AppTestSupport {
    /**
     * Seconds since the epoch, taken once when the class loads and used for the completed,
     * _completed and seqt values in the seeds.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private void logInWith(String records) throws Exception {
        seed("ann", "secret", "[" + records + "]");
        startAndLogIn("ann", "secret");
    }

    /**
     * When more is not empty it must start with a comma. For example, task("t1", 0, 1, "Buy milk",
     * "") gives {'method':'task.save','id':'t1','type':0,'state':1,'name':'Buy milk'}. Names go in
     * unescaped inside single quotes.
     */
    private static String task(String id, int type, int state, String name, String more) {
        return "{'method':'task.save','id':'" + id + "','type':" + type + ",'state':" + state + ",'name':'" + name + "'" + more + "}";
    }

    private void tap(String rowText, int buttonId) {
        click(rowOf(rowText).findViewById(buttonId));
    }

    /**
     * Calls the list's long-click listener directly, with the row's position and item id, instead
     * of sending a touch. It then idles so the menu this opens can be clicked.
     */
    private void longPress(String rowText) {
        View row = rowOf(rowText);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Confirms the newest alert by clicking its positive button.
     */
    private void okInDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String server(String id, String field) throws Exception {
        return serverTask(id).getString(field);
    }

    @Test
    public void marksDoneAndUndone() throws Exception {
        logInWith(task("t1", 0, 1, "Buy milk", "") + "," + task("p1", 1, 11, "House", "") + ","
                + task("t2", 0, 1, "Paint wall", ",'parentid':'p1'") + ","
                + task("t3", 0, 7, "Old task", ",'completed':" + NOW + ",'_completed':" + NOW));
        // A done task in the Logbook refuses the done tap with a toast and stays done.
        openList("Logbook");
        tap("Old task", R.id.task_done_button);
        assertEquals("Items in the Logbook cannot be marked undone.", ShadowToast.getTextOfLatestToast());
        assertTrue(stored("t3").isDone());

        openList("Next");
        tap("Buy milk", R.id.task_done_button);
        assertTrue(stored("t1").isDone());
        // A done row loses its focus button. The wait makes sure the row has been redrawn before
        // it is tapped again to undo.
        waitUntil("the done row", () -> rowOf("Buy milk").findViewById(R.id.task_focus_button) == null);
        tap("Buy milk", R.id.task_done_button);
        assertFalse(stored("t1").isDone());

        openList("Projects");
        // Marking a project done asks first. After OK the project and its child t2 are done and t2
        // is also cancelled, all of it reaches the server, and t1 stays uncompleted.
        tap("House", R.id.task_done_button);
        assertFalse("asks first", stored("p1").isDone());
        okInDialog();
        assertTrue(stored("p1").isDone() && stored("t2").isDone() && stored("t2").getCancelled());
        sync();
        assertNotEquals("0", server("p1", "completed"));
        assertNotEquals("0", server("t2", "completed"));
        assertNotEquals("0", server("t2", "cancelled"));
        assertEquals("0", server("t1", "completed"));
    }

    @Test
    public void focusesAndUnfocuses() throws Exception {
        // Pay rent is due today, written as yyyyMMdd, and is already focused through its seqt.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        logInWith(task("t1", 0, 1, "Buy milk", "") + ","
                + task("t2", 0, 1, "Pay rent", ",'duedate':'" + today + "','seqt':" + NOW));
        openList("Next");
        tap("Buy milk", R.id.task_focus_button);
        assertTrue(stored("t1").isFocus());
        sync();
        // Focusing sets a nonzero seqt on the server, and unfocusing later sends it back as 0.
        assertNotEquals("0", server("t1", "seqt"));

        openList("Focus");
        tap("Pay rent", R.id.task_focus_button);
        // A due task cannot be unfocused: the toast appears and the task stays in Focus.
        assertEquals("A task that is due stays in Focus.", ShadowToast.getTextOfLatestToast());
        assertTrue(stored("t2").isFocus());
        tap("Buy milk", R.id.task_focus_button);
        waitUntil("the unfocused task gone from Focus", () -> text("Buy milk") == null);
        assertNotNull(text("Pay rent"));
        sync();
        assertEquals("0", server("t1", "seqt"));
    }

    @Test
    public void longPressMovesToTrashOrLogbook() throws Exception {
        logInWith(task("t1", 0, 1, "Buy milk", ",'completed':" + NOW + ",'_completed':" + NOW) + ","
                + task("t2", 0, 1, "Call Bob", ""));
        openList("Next");
        longPress("Call Bob");
        // Only the done task offers Move to Logbook. After the sync the server holds state 6 for
        // the trashed task and 7 for the one moved to the Logbook.
        assertNull("an open task offers no Logbook", text("Move to Logbook"));
        clickText("Move to Trash");
        longPress("Buy milk");
        clickText("Move to Logbook");
        waitUntil("both gone from Next", () -> text("Buy milk") == null && text("Call Bob") == null);
        sync();
        assertEquals("6", server("t2", "state"));
        assertEquals("7", server("t1", "state"));
        openList("Trash");
        assertNotNull(text("Call Bob"));
        openList("Logbook");
        assertNotNull(text("Buy milk"));
    }

    @Test
    public void reordersByDragInEditMode() throws Exception {
        logInWith(task("a", 0, 0, "Alpha", ",'seq':1") + "," + task("b", 0, 0, "Beta", ",'seq':2") + ","
                + task("c", 0, 0, "Gamma", ",'seq':3") + "," + task("d", 0, 4, "Delta", ",'seq':1") + ","
                + task("e", 0, 4, "Kappa", ",'seq':2"));
        openList("Inbox");
        click(view(R.id.task_edit_button));
        // Dropping Gamma on Alpha renumbers the Inbox at once, giving Gamma 1, Alpha 2 and Beta 3.
        // That order survives ending edit mode and reopening the list.
        drag("Gamma", "Alpha");
        assertEquals(List.of(1L, 2L, 3L), List.of(stored("c").getSeq(), stored("a").getSeq(), stored("b").getSeq()));
        click(view(R.id.end_editing_button));
        assertOrder("Gamma", "Alpha", "Beta");
        openList("Inbox");
        assertOrder("Gamma", "Alpha", "Beta");
        openList("Someday");
        click(view(R.id.task_edit_button));
        // Someday is reordered on its own, and its seq values start from 1 separately from the
        // Inbox ones.
        drag("Kappa", "Delta");
        click(view(R.id.end_editing_button));
        openList("Someday");
        assertOrder("Kappa", "Delta");
        sync();
        assertEquals("1", server("c", "seq"));
        assertEquals("3", server("b", "seq"));
    }

    /** Drags the row by its handle onto the other row: DOWN on the handle, MOVEs, UP, sent to the list. */
    private void drag(String rowText, String ontoRowText) {
        ListView list = (ListView) view(R.id.list_section);
        View handle = rowOf(rowText).findViewById(R.id.item_move_handle);
        // The handle's centre is converted to list coordinates by adding each view's left and top
        // while climbing the parents up to the list.
        int x = handle.getWidth() / 2, y = handle.getHeight() / 2;
        for (View v = handle; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        View target = rowOf(ontoRowText);
        // target.getTop() is relative to the row's parent, which matches list coordinates only for
        // a row placed directly in the list.
        int toY = target.getTop() + target.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        send(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves step evenly from the handle to the target centre, 20 ms apart. With y =
            // 30 and toY = 150 they land at 60, 90, 120 and 150, and the UP follows at 100 ms.
            send(list, MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 4, 0));
        }
        send(list, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    private void send(View list, MotionEvent event) {
        list.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so it must not be used again. Idling lets
        // the list handle each step before the next one is sent.
        event.recycle();
        idle();
    }

    private void assertOrder(String... names) {
        List<String> shown = texts();
        for (int i = 1; i < names.length; i++) {
            // Each adjacent pair of names must appear in order among the screen texts. The failure
            // message prints the whole list.
            assertTrue(shown.toString(), shown.indexOf(names[i - 1]) < shown.indexOf(names[i]));
        }
    }

    @Test
    public void collectsDoneTasksIntoTheLogbook() throws Exception {
        logInWith(task("t1", 0, 1, "Buy milk", ",'completed':" + NOW + ",'_completed':" + NOW) + ","
                + task("t2", 0, 1, "Call Bob", "") + "," + task("t3", 0, 6, "Old junk", ",'completed':" + NOW + ",'_completed':" + NOW));
        // Emptying the Trash first removes Old junk, so the later collect cannot bring it into the
        // Logbook.
        openList("Trash");
        click(view(R.id.task_trash_button));
        okInDialog();
        openList("Logbook");
        assertNull(text("Buy milk"));
        // Collect moves only the done task, Buy milk, into the Logbook. Call Bob is not done, so
        // it stays out of the Logbook and keeps state 1 on the server.
        click(view(R.id.task_collect_button));
        okInDialog();
        waitUntil("the collected task in the Logbook", () -> text("Buy milk") != null);
        assertNull(text("Call Bob"));
        assertNull("an emptied task stays deleted", text("Old junk"));
        openList("Next");
        sync();
        assertEquals("7", server("t1", "state"));
        assertEquals("1", server("t2", "state"));
        assertNull(serverTask("t3"));
    }

    @Test
    public void emptiesTheTrashAndDeletesOnTheServer() throws Exception {
        logInWith(task("t1", 0, 6, "Old junk", "") + "," + task("t2", 0, 1, "Call Bob", ""));
        openList("Trash");
        assertNotNull(text("Old junk"));
        click(view(R.id.task_trash_button));
        okInDialog();
        waitUntil("the emptied Trash", () -> text("Old junk") == null);
        openList("Next");
        sync();
        // The emptied task is deleted on the server, and after the sync its local record is
        // removed as well.
        assertNull(serverTask("t1"));
        assertNotNull(serverTask("t2"));
        waitUntil("the deleted row gone", () -> stored("t1") == null);
    }
}
