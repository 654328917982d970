/*
 * Checks the manifest wiring: the package's launch intent targets MainGameActivity, which starts
 * without finishing, and the application carries the expected icon and label resources, with the
 * label reading RaldaTia.
 */
package com.raldatia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.QuavoVan.RaldaTia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainGameActivityTest {
    @Test
    public void launcherIntentStartsTheGameWithTheCommittedIconAndLabel() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainGameActivity.class.getName(), launch.getComponent().getClassName());

        MainGameActivity activity = Robolectric.buildActivity(MainGameActivity.class, launch).setup().get();
        // Fails if the activity finishes itself during setup.
        assertFalse(activity.isFinishing());
        ApplicationInfo info = activity.getApplicationInfo();
        assertEquals(R.mipmap.app_icon, info.icon);
        assertEquals(R.string.app_name, info.labelRes);
        // The id check above does not cover the text, so the resolved string is checked too.
        assertEquals("RaldaTia", activity.getString(R.string.app_name));
    }
}
