package com.brametra.wanflow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.brametra.wanflow.singbox.SingBoxVpnService;

// Wrappers around platform calls that need newer API levels
public final class NewerApiCalls {
    /**
     * Each method wraps one platform call that exists only on newer API levels, so callers must
     * check the SDK level first.
     */
    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void m() {
    }

    /**
     * flags carries the receiver export flags; returns the matching sticky Intent or null.
     */
    public static Intent registerReceiver(LauncherActivity launcherActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return launcherActivity.registerReceiver(receiver, filter, flags);
    }

    public static void startForeground(SingBoxVpnService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
