package com.zaltanex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovia.appcorekit.utils.StringUtils;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.models.Task;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.TaskServer;

/**
 * Runs the app as a user would: Activity_Main under Robolectric, the server from stubs/ on 127.0.0.1, taps and typing on
 * the app's own views.
 */
public abstract class AppTestSupport {
    protected TaskServer server;
    protected ActivityController<Activity_Main> controller;
    protected Activity_Main activity;

    @Before
    public void startServer() throws Exception {
        server = new TaskServer(0);
        server.start();
        System.setProperty("tasks.api.url", server.getUrl());
        resetSingletons();
    }

    /** The app keeps its singletons in static fields; each test (or restart) starts as a new process would. */
    public static void resetSingletons() throws Exception {
        for (String name : new String[] {"com.zaltanex.android.FlowManager_Main", "com.zaltanex.android.FlowManager_Authentification",
                "com.zaltanex.android.NirvanaEngine", "com.zaltanex.android.api.NirvanaWebService_Consumer",
                "com.zaltanex.android.models.UserPreferences", "com.zaltanex.android.database.NirvanaDatabase"}) {
            java.lang.reflect.Field field = Class.forName(name).getDeclaredField("kSingleton");
            field.setAccessible(true);
            field.set(null, null);
        }
        java.lang.reflect.Field count = Class.forName("com.zaltanex.android.ui.NestedProgessDialog").getDeclaredField("kCount");
        count.setAccessible(true);
        count.set(null, 0);
        java.lang.reflect.Field dialog = Class.forName("com.zaltanex.android.ui.NestedProgessDialog").getDeclaredField("kDialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("tasks.api.url");
    }

    protected void startApp() {
        controller = Robolectric.buildActivity(Activity_Main.class).setup();
        activity = controller.get();
        idle();
    }

    /** Runs what the main looper has due, and the click locks' 150 ms releases. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Idles the main looper until the condition holds (a background request has answered), at most 15 s. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Sends a request to the server as another client would. */
    protected String serverCall(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "?" + query).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Creates an account on the server as another client would. */
    protected void createAccountOnServer(String username, String password) throws Exception {
        serverCall("method=user.create&username=" + enc(username) + "&password=" + StringUtils.getMD5(password)
                + "&firstname=Ann&lastname=Lee&emailaddress=" + enc(username + "@example.com"));
    }

    protected static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** Starts the app, logs in on the front screen's login form and waits for the Focus list. */
    protected void startAndLogIn(String username, String password) throws Exception {
        createAccountOnServer(username, password);
        startApp();
        logIn(username, password);
    }

    /** Logs in from the front screen's login form and waits for the Focus list. */
    protected void logIn(String username, String password) {
        click(view(R.id.authentification_login_button));
        type(R.id.authentification_username_edittext, username);
        type(R.id.authentification_password_edittext, password);
        click(view(R.id.authentification_login_button));
        waitUntil("the Focus list", () -> view(R.id.authentification_username_edittext) == null && text("Focus") != null);
    }

    // ---- Views on screen: the activity's window and the dialogs shown over it

    protected List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    protected List<View> shownViews() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) {
            collect(root, views);
        }
        return views;
    }

    protected static void collect(View view, List<View> views) {
        if (!view.isShown()) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** The last shown view with this id (the top screen's), or null. */
    protected View view(int id) {
        View found = null;
        for (View view : shownViews()) {
            if (view.getId() == id) {
                found = view;
            }
        }
        return found;
    }

    /** The last shown TextView whose text is exactly this, or null. */
    protected TextView text(String text) {
        TextView found = null;
        for (View view : shownViews()) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                found = (TextView) view;
            }
        }
        return found;
    }

    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : shownViews()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    protected void click(View view) {
        assertTrue("nothing to click", view != null);
        view.performClick();
        idle();
    }

    /** Clicks the row or button that shows this text (or its nearest clickable parent). */
    protected void clickText(String text) {
        View view = text(text);
        assertTrue("no view shows \"" + text + "\" in " + texts(), view != null);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof android.widget.AdapterView) {
            tap(view);
        } else {
            click(view);
        }
    }

    protected void type(int id, String text) {
        EditText edit = (EditText) view(id);
        assertTrue("no field " + id, edit != null);
        edit.setText(text);
        idle();
    }

    // ---- Menu, list, task and server reads shared by the job tests

    /** A count badge (task count or due count) on a row of the open menu, or "" when it is hidden. */
    protected String menuCount(String title, int badgeId) {
        View row = menuRow(title);
        assertTrue("no menu row " + title, row != null);
        TextView count = (TextView) row.findViewById(badgeId);
        return count.isShown() ? count.getText().toString() : "";
    }

    /** The texts of the shown views with this id, top to bottom. */
    protected List<String> shownTexts(int id) {
        List<String> texts = new ArrayList<>();
        for (View v : shownViews()) {
            if (v.getId() == id) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** The task names the shown lists display, top to bottom. */
    protected List<String> listedTasks() {
        return shownTexts(R.id.task_name_textview);
    }

    /** Waits until the list shows exactly these task names, in this order. */
    protected void waitForList(String... names) {
        waitUntil("the list " + java.util.Arrays.toString(names), () -> listedTasks().equals(java.util.Arrays.asList(names)));
    }

    /** Makes a task as the Focus list's + does, lets the caller set more fields, and saves it. */
    protected void seedFocusTask(String name, java.util.function.Consumer<Task> more) {
        Task task = NirvanaEngine.getInstance().createTaskForFocus();
        task.setName(name);
        more.accept(task);
        NirvanaEngine.getInstance().saveTask(activity, task, true);
    }

    /** The stored task with this id, or null. */
    protected static Task stored(String id) {
        return NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(id);
    }

    /** Waits until the server's full pull for the logged-in user contains every part. */
    protected void waitUntilServerHas(String... parts) {
        String query = "method=everything&since=0&authtoken=" + NirvanaEngine.getInstance().getCurrentUser().getAuthToken();
        waitUntil("the server to hold " + String.join(", ", parts), () -> {
            try {
                String all = serverCall(query);
                return java.util.Arrays.stream(parts).allMatch(all::contains);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // ---- Task jobs (TaskJobsTest, EditTaskJobsTest): data from another client, sync, the server's copy

    /**
     * Creates the account and pushes these JSON records (task.save / tag.save / pref.save) as another client would;
     * single quotes stand for double quotes. startAndLogIn may follow (its second user.create is refused, harmlessly).
     */
    protected void seed(String username, String password, String json) throws Exception {
        createAccountOnServer(username, password);
        String auth = serverCall("method=auth.new&u=" + enc(username) + "&p=" + StringUtils.getMD5(password));
        String token = new org.json.JSONObject(auth).getJSONArray("results").getJSONObject(0).getJSONObject("auth").getString("token");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "?api=json&authtoken=" + token).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        connection.getInputStream().close();
    }

    /** Opens a list from its row in the sliding menu, scrolling the menu when the row is out of sight. */
    protected void openList(String menuTitle) {
        click(view(R.id.toolbar_task_list_display_menu));
        android.widget.ListView menu = (android.widget.ListView) rowOf(R.id.list_row_menu_title).getParent();
        View row = menuRow(menuTitle);
        for (int end = 0; row == null && end < 2; end++) {   // scroll to the menu's top, then to its end
            menu.setSelection(end == 0 ? 0 : menu.getCount() - 1);
            idle();
            row = menuRow(menuTitle);
        }
        assertTrue("no menu row " + menuTitle, row != null);
        tap(row);
    }

    /** The shown sliding-menu row with this title, or null. */
    protected View menuRow(String title) {
        for (View view : shownViews()) {
            if (view.getId() == R.id.list_row_menu_title && title.contentEquals(((TextView) view).getText())) {
                return rowOf(view);
            }
        }
        return null;
    }

    /** Taps this row of a list. */
    protected void tap(View row) {
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Goes back one screen, as the back key does. */
    protected void back() {
        activity.onBackPressed();
        idle();
    }

    /** The list row (the list's child view) that shows this text. */
    protected View rowOf(String text) {
        View view = text(text);
        assertTrue("no row shows \"" + text + "\" in " + texts(), view != null);
        return rowOf(view);
    }

    protected View rowOf(int viewId) {
        return rowOf(view(viewId));
    }

    protected static View rowOf(View view) {
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Whether some shown text contains this part. */
    protected boolean shows(String part) {
        return texts().stream().anyMatch(t -> t.contains(part));
    }

    /** Taps the list's sync button and waits until the sync has ended. */
    protected void sync() {
        click(view(R.id.task_sync_button));
        waitUntil("the sync", () -> view(R.id.task_sync_button) != null);
    }

    /** The server's copy of a task after a full pull, or null when the server has none. */
    protected org.json.JSONObject serverTask(String id) throws Exception {
        String answer = serverCall("method=everything&since=0&authtoken=" + NirvanaEngine.getInstance().getCurrentUser().getAuthToken());
        org.json.JSONArray results = new org.json.JSONObject(answer).getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            org.json.JSONObject task = results.getJSONObject(i).optJSONObject("task");
            if (task != null && id.equals(task.getString("id"))) {
                return task;
            }
        }
        return null;
    }
}
