package com.alsatro.simple;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import localserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Device.reset();
        NewsServer.start();
    }

    @Test
    public void launcherActivityBringsUpTheMainScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Device.app().getPackageName());
        ResolveInfo launcher = Device.app().getPackageManager().resolveActivity(main, 0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

        Activity activity = Device.launch(MainActivity.class, main).get();

        assertTrue(activity.findViewById(R.id.articleListView) instanceof ListView);
        assertNotNull(activity.findViewById(R.id.topicsButton));
    }
}
