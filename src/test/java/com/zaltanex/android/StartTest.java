/*
 * Checks that a fresh start shows the front screen with its create-account button, and that the
 * login button opens the username form.
 */
package com.zaltanex.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {
    @Test
    public void startsOnTheFrontScreenAndOpensTheLoginForm() {
        startApp();
        assertNotNull(view(R.id.authentification_create_account_button));
        click(view(R.id.authentification_login_button));
        assertNotNull(view(R.id.authentification_username_edittext));
    }
}
