package com.zaltanex.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {
    @Test
    public void logsInAndLandsOnTheFocusList() throws Exception {
        startAndLogIn("ann", "secret");
        assertNotNull(NirvanaEngine.getInstance().getCurrentUser().getAuthToken());
        assertNull(view(R.id.authentification_create_account_button));
    }
}
