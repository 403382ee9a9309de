package com.melsarix.toolkit.fake.pro;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c5.MessageBus;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import n3.ResetEvent;
import n3.StateChangeEvent;
import n3.IconChangeEvent;

import s3.NotificationController;

/**
 * Handles the cancel broadcast by posting a stopped state, clearing the notification and resetting
 * the icon to play.
 */
public class NotificationCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessageBus.getDefault().post(new StateChangeEvent(false));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only a notification posted under id 42; posting under any other id leaves it
        // showing.
        notificationManager.cancel(42);
        // Constructed for its side effects before the static state update
        new NotificationController(context);
        NotificationController.setActive(false);
        MessageBus.getDefault().post(new IconChangeEvent(R.drawable.play));
        MessageBus.getDefault().post(new ResetEvent());
    }
}
