/*
 * Asks Google Play (In-App Updates) whether a newer version of the app is out and, when one is
 * and the immediate type is allowed, starts Play's full-screen immediate update flow. Any failure,
 * such as a device without the Play Store, changes nothing.
 */
package com.dallanix.roulette;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** 실행 때 새 버전 확인 (Play 인앱 업데이트, 즉시 업데이트). */
public final class UpdateCheck {
    static final int REQUEST_UPDATE = 7401;

    private UpdateCheck() {}

    public static void check(Activity activity) {
        try {
            check(activity, AppUpdateManagerFactory.create(activity));
        } catch (Exception ignored) { }
    }

    static void check(Activity activity, AppUpdateManager manager) {
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                    || !info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) return;
            try {
                manager.startUpdateFlowForResult(info, activity,
                        AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_UPDATE);
            } catch (Exception ignored) { }
        });
    }
}
