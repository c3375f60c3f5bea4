package com.zaltanex.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sync of what another client did to the same account: a task deleted there is removed here at the next sync; a failed push. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {

    @Test
    public void taskDeletedOnAnotherClientIsRemovedAtTheNextSync() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        seed("ann", "secret", "[{'method':'task.save','id':'t1','type':0,'state':1,'name':'Call Bob','seqt':" + now + "}]");
        startAndLogIn("ann", "secret");
        waitUntil("the task in Focus", () -> text("Call Bob") != null);

        seed("ann", "secret", "[{'method':'task.save','id':'t1','state':8,'deleted':" + now + "}]");
        sync();
        waitUntil("the deleted task gone", () -> stored("t1") == null);
        assertNull(text("Call Bob"));
    }

    @Test
    public void aFailedPushEndsTheSyncWithItsErrorAndClosesTheDialog() throws Exception {
        startAndLogIn("ann", "secret");
        seedFocusTask("Buy milk", t -> {});   // unsynced, so the sync starts with a push
        server.stop();

        Exception[] failure = {null};
        NirvanaEngine.getInstance().synchronizeRemoteData(activity, true, true, new NirvanaEngine.SynchronizeRemoteDataDelegate() {
            public void onSuccess() {}
            public void onError(Exception error) { failure[0] = error; }
        });
        waitUntil("the push error", () -> failure[0] != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
