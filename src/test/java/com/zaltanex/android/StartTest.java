package com.zaltanex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheFrontScreenAndOpensTheLoginForm() {
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View login = activity.findViewById(R.id.authentification_login_button);
        assertNotNull(login);
        assertNotNull(activity.findViewById(R.id.authentification_create_account_button));
        login.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.authentification_username_edittext));
    }
}
