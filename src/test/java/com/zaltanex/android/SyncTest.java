package com.zaltanex.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obnovia.appcorekit.utils.StringUtils;
import com.zaltanex.android.api.NirvanaWebService;
import com.zaltanex.android.api.NirvanaWebServiceException;
import com.zaltanex.android.api.NirvanaWebService_Consumer;
import com.zaltanex.android.database.NirvanaDatabase;
import com.zaltanex.android.database.NirvanaDatabase_Preference;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.database.NirvanaDatabase_User;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.User;
import com.zaltanex.android.models.UserAuthentification;
import com.zaltanex.android.models.UserPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync jobs (jobs.md A, I) through the app's own web service, consumer and engine against stubs/server/TaskServer. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String USER = "alice", PASSWORD = "s3cret pw";

    private server.TaskServer server;
    // The web service casts its context to Activity (NirvanaWebService_Standard:92-127), so an Activity is needed.
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new server.TaskServer(0);
        server.start();
        System.setProperty("tasks.api.url", server.getUrl());
        resetSingleton(NirvanaDatabase.class);
        NirvanaDatabase.initializeDatabase(RuntimeEnvironment.getApplication());
        NirvanaDatabase_Task.removeAllTasks();
        NirvanaDatabase_Tag.removeAllTags();
        NirvanaDatabase_Preference.removeAllPreferences();
        NirvanaDatabase_User.removeAllUsers();
        NirvanaEngine.kSingleton = null;
        resetSingleton(UserPreferences.class);
        resetSingleton(NirvanaWebService_Consumer.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("tasks.api.url");
        server.stop();
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void createAccount_accountExistsOnServer() throws Exception {
        assertNotNull(rawAuth(USER, PASSWORD).optJSONObject("error"));   // not there yet
        createAccount(USER, PASSWORD);
        assertNotNull(rawToken(USER, PASSWORD));
    }

    @Test
    public void login_givesToken_andWrongPasswordGivesServerMessage() throws Exception {
        createAccount(USER, PASSWORD);
        User user = (User) login(USER, PASSWORD);
        assertEquals(USER, user.getUsername());
        assertTrue(user.getAuthToken() != null && !user.getAuthToken().isEmpty());

        Object wrong = login(USER, "not the password");
        assertTrue("onError expected, got " + wrong, wrong instanceof NirvanaWebServiceException);
        String serverMessage = rawAuth(USER, "not the password").getJSONObject("error").getString("message");
        assertEquals(serverMessage, ((NirvanaWebServiceException) wrong).getMessage());
    }

    @Test
    public void sync_pushesLocalChanges_andClearsDirty() throws Exception {
        loginAsCurrentUser();
        Task task = NirvanaEngine.getInstance().createTaskForInbox();
        task.setName("Buy milk");
        NirvanaEngine.getInstance().saveTask(activity, task, false);
        Tag tag = NirvanaEngine.getInstance().createTagForContext();
        tag.setKey("Home");
        NirvanaEngine.getInstance().saveTag(activity, tag);
        NirvanaDatabase_Preference.setPreference("UISortProjects", "alpha");
        assertFalse(NirvanaDatabase_Task.queryAllDirtyTasks().isEmpty());

        assertEquals("ok", sync());

        assertTrue(NirvanaDatabase_Task.queryAllDirtyTasks().isEmpty());
        assertTrue(NirvanaDatabase_Tag.queryAllDirtyTags().isEmpty());
        assertTrue(NirvanaDatabase_Preference.queryAllDirtyPreferences().isEmpty());
        String everything = rawEverything(rawToken(USER, PASSWORD)).toString();
        assertTrue(everything, everything.contains(task.getId()) && everything.contains("Buy milk"));
        assertTrue(everything, everything.contains("\"key\":\"Home\""));
        assertTrue(everything, everything.contains("\"key\":\"UISortProjects\"") && everything.contains("\"alpha\""));
    }

    @Test
    public void sync_pullsChangesFromSecondClient() throws Exception {
        loginAsCurrentUser();
        assertEquals("ok", sync());
        assertNotNull("since must be set by the first pull", NirvanaEngine.getInstance().getCurrentUser().getLastServerFetchedDate());

        String id = java.util.UUID.randomUUID().toString();
        rawPush(rawToken(USER, PASSWORD), new JSONObject().put("id", id).put("type", 0).put("state", 1)
                .put("name", "From B").put("seq", now()).put("seqp", now()).put("seqt", 0)
                .put("completed", "0").put("cancelled", "0").put("method", "task.save"));
        assertNull(NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(id));

        assertEquals("ok", sync());
        Task pulled = NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(id);
        assertNotNull(pulled);
        assertEquals("From B", pulled.getName());
    }

    @Test
    public void sync_removesTaskDeletedOnSecondClient() throws Exception {
        loginAsCurrentUser();
        Task task = NirvanaEngine.getInstance().createTaskForInbox();
        task.setName("Doomed");
        NirvanaEngine.getInstance().saveTask(activity, task, false);
        assertEquals("ok", sync());
        assertNotNull(NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(task.getId()));

        rawPush(rawToken(USER, PASSWORD), new JSONObject().put("id", task.getId()).put("state", 8)
                .put("_state", "" + now()).put("deleted", "" + now()).put("_deleted", "" + now()).put("method", "task.save"));

        assertEquals("ok", sync());
        assertNull(NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(task.getId()));
    }

    @Test
    public void logout_endsToken_andNextSyncReportsInvalidToken() throws Exception {
        User user = loginAsCurrentUser();
        AtomicReference<Object> out = new AtomicReference<>();
        NirvanaWebService.logout(activity, user, new NirvanaWebService.LogoutHandler() {
            public void onProgress(float p) {}
            public void onSucces(User u) { out.set("ok"); }
            public void onError(Exception e) { out.set(e); }
        });
        assertEquals("ok", await(out));

        // Pull path: nothing dirty, the fetch error reaches the sync delegate.
        Object pull = sync();
        assertTrue("onError expected, got " + pull, pull instanceof NirvanaWebServiceException);
        assertEquals(NirvanaWebServiceException.kInvalidTokenCode, ((NirvanaWebServiceException) pull).getCode());

        // Push path: a dirty task, the push error reaches the consumer's error delegate.
        AtomicReference<Object> pushError = new AtomicReference<>();
        NirvanaWebService_Consumer.getInstance().setErrorDelegate(pushError::set);
        Task task = NirvanaEngine.getInstance().createTaskForInbox();
        NirvanaEngine.getInstance().saveTask(activity, task, false);
        startSync(new AtomicReference<>());
        Object push = await(pushError);
        assertTrue(push instanceof NirvanaWebServiceException);
        assertEquals(NirvanaWebServiceException.kInvalidTokenCode, ((NirvanaWebServiceException) push).getCode());
    }

    // ------------------------------------------------------------------ app-side helpers

    private void createAccount(String username, String password) {
        User user = new User();
        user.setName("Alice");
        user.setLastName("");
        user.setUsername(username);
        user.setHashedPassword(StringUtils.getMD5(password));
        user.setEmail(username + "@example.com");
        AtomicReference<Object> out = new AtomicReference<>();
        NirvanaWebService.createUserAccount(activity, user, new NirvanaWebService.CreateUserAccountHandler() {
            public void onProgress(float p) {}
            public void onSucces(User u) { out.set(u); }
            public void onError(Exception e) { out.set(e); }
        });
        assertSame(user, await(out));
    }

    /** The User on success, the Exception on error. */
    private Object login(String username, String password) {
        AtomicReference<Object> out = new AtomicReference<>();
        NirvanaWebService.authenticate(activity, new UserAuthentification(username, StringUtils.getMD5(password)),
                new NirvanaWebService.AuthenticateHandler() {
                    public void onProgress(float p) {}
                    public void onSucces(User u) { out.set(u); }
                    public void onError(Exception e) { out.set(e); }
                });
        return await(out);
    }

    private User loginAsCurrentUser() {
        createAccount(USER, PASSWORD);
        Object user = login(USER, PASSWORD);
        assertTrue("login failed: " + user, user instanceof User);
        NirvanaEngine.getInstance().setCurrentUser(activity, (User) user);
        return (User) user;
    }

    private void startSync(AtomicReference<Object> out) {
        NirvanaEngine.getInstance().synchronizeRemoteData(activity, false, true, new NirvanaEngine.SynchronizeRemoteDataDelegate() {
            public void onSuccess() { out.set("ok"); }
            public void onError(Exception e) { out.set(e); }
        });
    }

    /** "ok" or the Exception given to the sync delegate. */
    private Object sync() {
        AtomicReference<Object> out = new AtomicReference<>();
        startSync(out);
        return await(out);
    }

    /** Runs the paused main looper until the callback has stored a result (10 s at most). */
    private static Object await(AtomicReference<Object> ref) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (ref.get() == null) {
            if (System.currentTimeMillis() > deadline) fail("no callback within 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ref.get();
    }

    private static void resetSingleton(Class<?> c) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField("kSingleton");
        f.setAccessible(true);
        f.set(null, null);
    }

    // ------------------------------------------------------------------ second client (raw HTTP)

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** results[0] of the answer. */
    private JSONObject raw(String query, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "?clienttime=" + now() + "&" + query).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONArray("results").getJSONObject(0);
        }
    }

    private JSONObject rawAuth(String username, String password) throws Exception {
        return raw("api=rest", "method=auth.new&u=" + URLEncoder.encode(username, "UTF-8") + "&p=" + StringUtils.getMD5(password));
    }

    private String rawToken(String username, String password) throws Exception {
        JSONObject r = rawAuth(username, password);
        assertFalse(r.toString(), r.has("error"));
        return r.getJSONObject("auth").getString("token");
    }

    private void rawPush(String token, JSONObject task) throws Exception {
        JSONObject r = raw("api=json&since=0&authtoken=" + token, new JSONArray().put(task).toString());
        assertFalse(r.toString(), r.has("error"));
    }

    private JSONArray rawEverything(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "?method=everything&since=0&clienttime=" + now()
                + "&authtoken=" + token).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONArray("results");
        }
    }
}
