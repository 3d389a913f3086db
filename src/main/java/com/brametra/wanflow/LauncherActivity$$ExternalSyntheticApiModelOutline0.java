package com.brametra.wanflow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.brametra.wanflow.singbox.SingBoxVpnService;

// Wrappers around platform calls that need newer API levels
public final class LauncherActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * Each method wraps one platform call that exists only on newer API levels, so callers must
     * check the SDK level first.
     */
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void m() {
    }

    /**
     * i carries the receiver export flags; returns the matching sticky Intent or null.
     */
    public static Intent m(LauncherActivity launcherActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return launcherActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * i2 is the foreground service type.
     */
    public static void m(SingBoxVpnService singBoxVpnService, int i, Notification notification, int i2) {
        singBoxVpnService.startForeground(i, notification, i2);
    }
}
