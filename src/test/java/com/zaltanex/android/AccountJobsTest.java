/*
 * Runs account and session jobs end to end through the app's screens against the local test
 * server. A second client is played by direct server calls and by seed. Each test checks both what
 * the screens show and what the server answers, and waitUntil idles the main looper while
 * background requests finish. Some tests restart the app by resetting the singletons. One holds
 * the server's lock so that it answers nothing while the activity is paused and resumed.
 */
package com.zaltanex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obnovia.appcorekit.utils.StringUtils;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.models.User;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account and session jobs: create an account, log in, links, saved session, log out, expired token, sync, exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    @Test
    public void createsAnAccountOnTheFrontScreen() throws Exception {
        startApp();
        click(view(R.id.authentification_create_account_button));
        type(R.id.new_user_firstname_edittext, "Bob");
        type(R.id.new_user_username_edittext, "bob");
        type(R.id.new_user_password_edittext, "pw1");
        type(R.id.new_user_email_edittext, "bob@example.com");
        click(view(R.id.new_user_create_account_button));   // the last name is left empty
        assertNotNull(text(activity.getString(R.string.front_error_all_required)));
        // The refused form must not have created the account: a login on the server gives no
        // token.
        assertFalse(logInOnServer("bob", "pw1").contains("\"token\""));

        type(R.id.new_user_lastname_edittext, "Lee");
        click(view(R.id.new_user_create_account_button));
        waitUntil("the Focus list", () -> view(R.id.new_user_create_account_button) == null && text("Focus") != null);
        assertTrue(logInOnServer("bob", "pw1").contains("\"token\""));
        assertEquals("bob", NirvanaEngine.getInstance().getCurrentUser().getUsername());
        // The front screen's create-account button is gone, so the app did not fall back to it.
        assertNull(view(R.id.authentification_create_account_button));
    }

    @Test
    public void logsInAndLandsOnTheFocusList() throws Exception {
        createAccountOnServer("ann", "secret");
        startApp();
        click(view(R.id.authentification_login_button));
        type(R.id.authentification_username_edittext, "ann");
        click(view(R.id.authentification_login_button));
        // With the password still empty, the login is refused locally with the all-fields-required
        // message.
        assertNotNull(text(activity.getString(R.string.front_error_all_required)));

        type(R.id.authentification_password_edittext, "wrong");
        click(view(R.id.authentification_login_button));
        waitUntil("the server's message", () -> text("Invalid username or password") != null);
        // After the server's refusal the login button is enabled again, so the user can retry.
        assertTrue(view(R.id.authentification_login_button).isEnabled());

        type(R.id.authentification_password_edittext, "secret");
        click(view(R.id.authentification_login_button));
        waitUntil("the Focus list", () -> view(R.id.authentification_username_edittext) == null && text("Focus") != null);
        assertNotNull(NirvanaEngine.getInstance().getCurrentUser().getAuthToken());
        assertNull(view(R.id.authentification_create_account_button));
    }

    @Test
    public void forgotPasswordAndTermsLinksOpenTheirPages() throws Exception {
        startApp();
        click(view(R.id.authentification_login_button));
        click(view(R.id.authentification_forgot_button));
        // assertViewIntent reads the next started activity, so each link must have started one
        // VIEW intent carrying its URL string.
        assertViewIntent(R.string.auth_forgotpass_url);

        // Back leaves the login form for the front screen, where the create-account button is.
        activity.onBackPressed();
        idle();
        click(view(R.id.authentification_create_account_button));
        click(view(R.id.authentification_terms_button));
        assertViewIntent(R.string.auth_terms_url);
    }

    @Test
    public void savedSessionIsResumedAndSyncedAtStart() throws Exception {
        startAndLogIn("ann", "secret");
        // The activity is destroyed, but the saved session stays for the restart below.
        controller.pause().stop().destroy();
        Thread.sleep(1000);   // lets the sync on stop end before the other client's change
        idle();
        // This task reaches the server only after the app stopped, so only a pull at the next
        // start can bring it in.
        seed("ann", "secret", "[" + focusedTask("Call Bob") + "]");

        // Clearing the singletons makes the next start behave like a new process, so the user must
        // come from the saved session and not from memory.
        resetSingletons();
        startApp();
        // No login button: the app skipped the front screen.
        assertNull(view(R.id.authentification_login_button));
        waitUntil("the task from the other client", () -> text("Call Bob") != null);

        // Started again from the saved session, the flow ends once, not again when its merge ends.
        int[] ends = {0};
        seed("ann", "secret", "[" + focusedTask("Call Ann") + "]");
        FlowManager_Authentification.getInstance().startFromViewController(activity.getRootViewController(), false,
                new FlowManager_Authentification.Handler() {
                    public void onTerminate(User user) {
                        ends[0]++;
                    }
                    public void onError(Exception e) {
                    }
                });
        // The count is read only after the merged task shows, so an end reported by the merge
        // would already be counted.
        waitUntil("the merged task", () -> text("Call Ann") != null);
        assertEquals(1, ends[0]);
    }

    @Test
    public void logsOutFromTheMenu() throws Exception {
        // A tag record is seeded beside the task so that logging out can be seen to clear tags as
        // well as tasks.
        seed("ann", "secret", "[" + focusedTask("Call Bob")
                + ",{\"method\":\"tag.save\",\"key\":\"Home\",\"type\":0,\"email\":\"\"}]");
        startAndLogIn("ann", "secret");   // the account exists already: this logs in and pulls the task and tag
        assertNotNull(NirvanaDatabase_Tag.synchronouslyQueryTagWithKey("Home"));
        String token = NirvanaEngine.getInstance().getCurrentUser().getAuthToken();
        createTaskInList("Buy milk");   // not synced yet

        openList(activity.getString(R.string.logout_menu_title));
        alertTitled(R.string.prompt_logout_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the front screen", () -> view(R.id.authentification_create_account_button) != null);
        // The server now refuses the old token, so logging out ended the session there and not
        // only locally.
        assertTrue(serverCall("method=everything&since=0&authtoken=" + token).contains("Invalid token"));
        // The local store is empty afterwards, the unsynced task included.
        assertEquals(0, NirvanaDatabase_Task.getTaskCount());
        assertNull(NirvanaDatabase_Tag.synchronouslyQueryTagWithKey("Home"));
    }

    @Test
    public void tokenEndedOnTheServerAsksToLogInAgain() throws Exception {
        startAndLogIn("ann", "secret");
        for (boolean unsynced : new boolean[] {false, true}) {   // the pull meets the ended token, then the push
            if (unsynced) {
                // The previous round's alert is dismissed first; otherwise alertTitled could still
                // find it in the next round.
                alertTitled(R.string.token_expiration_error_title).dismiss();
                logIn("ann", "secret");
                createTaskInList("Buy milk");
            }
            // auth.destroy ends the current token on the server, as if the session had ended
            // elsewhere.
            serverCall("method=auth.destroy&authtoken=" + NirvanaEngine.getInstance().getCurrentUser().getAuthToken());

            click(view(R.id.task_sync_button));
            waitUntil("the session-expired alert", () -> alertTitled(R.string.token_expiration_error_title) != null);
            // The app has logged out locally too: the front screen's login button is back and the
            // engine has no current user.
            assertNotNull(view(R.id.authentification_login_button));
            assertNull(NirvanaEngine.getInstance().getCurrentUser());
        }
        alertTitled(R.string.token_expiration_error_title).dismiss();
        logIn("ann", "secret");   // the push's error, reported twice, ends the session once
    }

    @Test
    public void syncButtonPushesAndPulls() throws Exception {
        startAndLogIn("ann", "secret");
        seed("ann", "secret", "[" + focusedTask("Call Bob") + "]");
        createTaskInList("Buy milk");

        click(view(R.id.task_sync_button));
        waitUntil("the task from the other client", () -> text("Call Bob") != null);
        // The seeded task exists only on the server and the new task only on the device, so seeing
        // both proves that one press synced in both directions.
        waitUntilServerHas("\"name\":\"Buy milk\"");
    }

    @Test
    public void backWithTheMenuOpenExitsAfterASync() throws Exception {
        startAndLogIn("ann", "secret");
        createTaskInList("Buy milk");
        // The menu is open when back is pressed; back must still reach the exit alert.
        click(view(R.id.toolbar_task_list_display_menu));

        activity.onBackPressed();
        idle();
        alertTitled(R.string.exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the activity to finish", () -> activity.isFinishing());
        String token = NirvanaEngine.getInstance().getCurrentUser().getAuthToken();
        // The server holds the local task, so the exit pushed it before the activity finished.
        assertTrue(serverCall("method=everything&since=0&authtoken=" + token).contains("\"name\":\"Buy milk\""));
    }

    @Test
    public void comingBackBeforeTheExitSyncEndsKeepsTheApp() throws Exception {
        startAndLogIn("ann", "secret");
        seed("ann", "secret", "[" + focusedTask("Call Bob") + "]");
        click(view(R.id.toolbar_task_list_display_menu));
        activity.onBackPressed();
        idle();
        synchronized (server) {                           // the server answers nothing until the user is back
            alertTitled(R.string.exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();                                       // the exit's sync starts
            controller.pause().stop().start().resume();   // the user returns while it runs
        }
        waitUntil("the sync's task", () -> text("Call Bob") != null);
        // Returning during the exit's sync keeps the app: the activity is not finishing and the
        // pulled task is shown.
        assertFalse(activity.isFinishing());
    }

    // ---- steps

    private void assertViewIntent(int urlId) {
        // getNextStartedActivity gives null when nothing was started, and the getAction call below
        // then throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(urlId), intent.getDataString());
    }

    /** The alert shown on top with this title, or null. */
    private AlertDialog alertTitled(int titleId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is looked at, and only while it is showing, so an older alert
        // gives null.
        return dialog != null && dialog.isShowing() && activity.getString(titleId).contentEquals(shadowOf(dialog).getTitle()) ? dialog : null;
    }

    /** Creates a task with the list's + button, as the user would. */
    private void createTaskInList(String name) {
        click(view(R.id.toolbar_task_list_create_new_task));
        type(R.id.task_name_editText, name);
        click(view(R.id.task_save_button));
        waitUntil("the new task in the list", () -> text(name) != null);
    }

    private String logInOnServer(String username, String password) throws Exception {
        // auth.new is sent with the hashed password; the tests read success from whether the
        // answer contains a token field.
        return serverCall("method=auth.new&u=" + enc(username) + "&p=" + StringUtils.getMD5(password));
    }

    private static String focusedTask(String name) {
        // Milliseconds divided by 1000 give whole seconds, e.g. 1700000000123 gives 1700000000.
        long now = System.currentTimeMillis() / 1000;
        // Each call gets a fresh random id, so two seeded tasks with the same name are still two
        // records.
        return "{\"method\":\"task.save\",\"id\":\"" + UUID.randomUUID() + "\",\"type\":0,\"state\":1,\"name\":\"" + name
                + "\",\"seq\":" + now + ",\"seqp\":" + now + ",\"seqt\":" + now + "}";
    }
}
