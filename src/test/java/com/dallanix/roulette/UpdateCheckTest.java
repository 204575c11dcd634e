/*
 * Runs UpdateCheck.check against the Play Core library's FakeAppUpdateManager instead of a real
 * manager: an immediate update offered at version code 2 must open the immediate flow, and no
 * update must leave it closed.
 */
package com.dallanix.roulette;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void immediateFlowOnlyWhenAnUpdateIsAvailable() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        FakeAppUpdateManager available = new FakeAppUpdateManager(activity);
        available.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        UpdateCheck.check(activity, available);
        // Idling the main looper lets the update-info task's success listener run before the
        // assertion.
        ShadowLooper.idleMainLooper();
        assertTrue(available.isImmediateFlowVisible());

        FakeAppUpdateManager none = new FakeAppUpdateManager(activity);
        none.setUpdateNotAvailable();
        UpdateCheck.check(activity, none);
        ShadowLooper.idleMainLooper();
        assertFalse(none.isImmediateFlowVisible());
    }
}
