package com.zaltanex.android.database;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zaltanex.android.models.Task;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void insertsAndQueries() {
        NirvanaDatabase.initializeDatabase(RuntimeEnvironment.getApplication());
        com.zaltanex.android.NirvanaEngine.getInstance().setCurrentUser(RuntimeEnvironment.getApplication(), new com.zaltanex.android.models.User());
        Task t = new Task();
        t.setName("x");
        NirvanaDatabase_Task.insert(t);
        assertEquals(1, NirvanaDatabase_Task.getTaskCount());
    }
}
