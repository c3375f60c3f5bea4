package com.zaltanex.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sync of what another client did to the same account: a task deleted there is removed here at the next sync. */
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
}
