/*
 * Starts SmartpadService with its activate action. It then moves a plain Activity to stopped and
 * back to resumed, reading the service's notification each time. While the screen is stopped the
 * notification has one action; once the screen is resumed it has none.
 */
package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renreria.mate.service.SmartpadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The smartpad service's notification offers Stop while the app's screens are in the background. */
@RunWith(RobolectricTestRunner.class)
public class AppTransitionStatusTest {

    private ServiceController<SmartpadService> service;

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void serviceNotificationOffersStopWhileTheAppIsInTheBackground() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SmartpadService.class).setAction("com.renreria.mate.service.SparkService.activate");
        // startCommand(0, 0) delivers the activate intent with no flags and start id 0.
        service = Robolectric.buildService(SmartpadService.class, intent).create().startCommand(0, 0);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity puts the app's screens in the background.
        screen.pause().stop();
        assertEquals(1, shadowOf(notifications).getNotification(SmartpadService.NOTIFICATION_ID).actions.length);

        screen.start().resume();
        Notification foreground = shadowOf(notifications).getNotification(SmartpadService.NOTIFICATION_ID);
        // A null actions array and an empty one are both taken to mean that no action is offered.
        assertTrue(foreground.actions == null || foreground.actions.length == 0);
    }
}
