/*
 * Shuts down the active state when this broadcast arrives, whatever the intent carries: it posts a
 * toggle-off event, removes a notification, marks settings inactive, then posts the play icon and
 * a stop event on the default EventBus.
 */
package com.melsarix.toolkit.fake.pro;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.favorites.StopEvent;
import app.favorites.ToggleEvent;
import app.favorites.IntValueEvent;

import app.alarm.AppSettings;

public class NotificationCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ToggleEvent(false));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification posted under id 42, so this id must match the one used
        // when showing it.
        notificationManager.cancel(42);
        // Constructed for its side effects before the static state update
        new AppSettings(context);
        AppSettings.setActive(false);
        // Sends the play drawable's resource id as a plain int.
        EventBus.getDefault().post(new IntValueEvent(R.drawable.play));
        EventBus.getDefault().post(new StopEvent());
    }
}
