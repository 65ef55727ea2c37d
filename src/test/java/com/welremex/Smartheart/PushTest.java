/*
 * Robolectric tests of push-message handling in SmartheartActivity. Each test plays the push
 * service by broadcasting GcmManager actions with the app's package as category and
 * GcmManager.PERMISSION_SEND as the required permission. It then checks four results: the stored
 * registration id, the registration retry count, the javascript: URLs loaded into the web view,
 * and the notification posted while the activity is hidden. Every test calls start() before any
 * broadcast, so the activity is resumed and its web view and "SHNative" bridge exist.
 */
package com.welremex.Smartheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own controller and
     * never shares an activity with another test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<SmartheartActivity> controller = Robolectric.buildActivity(SmartheartActivity.class);

    private void start() {
        // The lifecycle runs in the order a real launch uses. Idling for one second then runs
        // main-looper tasks posted with delays up to that long, such as a load delayed behind a
        // splash screen.
        controller.create().start().resume().visible();
        idle(1000);
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task due by then.
        // With 0 it runs only what is already due, such as a just-sent broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private JSInterface js() {
        // Gets the object the activity registered under the name "SHNative", which is the bridge
        // the page calls.
        return (JSInterface) shadowOf(controller.get().getAppView()).getJavascriptInterface("SHNative");
    }

    private String lastUrl() {
        return shadowOf(controller.get().getAppView()).getLastLoadedUrl();
    }

    /** What the push service would send: the action, then extra names and values. */
    private void push(String action, String... extras) {
        // The extras are read as name/value pairs, so push(a, "msg", "x") puts one extra msg=x. An
        // odd count throws ArrayIndexOutOfBoundsException at extras[i + 1].
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        intent.addCategory(app.getPackageName());
        app.sendBroadcast(intent, GcmManager.PERMISSION_SEND);
        // Robolectric delivers broadcasts on the main looper, so the receiver has run only after
        // this idle.
        idle(0);
    }

    @Test
    public void registrationIdIsStoredAndSentAsDeviceToken() throws Exception {
        start();
        push(GcmManager.ACTION_REGISTRATION, "registration_id", "reg-7");
        // The registration id is expected under the StorageHelper key "registrationId" once the
        // broadcast is handled.
        assertEquals("reg-7", new StorageHelper(app).getValue("registrationId"));

        try (EcgServerStandIn server = new EcgServerStandIn()) {
            JSInterface js = js();
            js.setEcgWebServiceUrl("https://" + server.address());
            js.initServerSession("en-US", "cust", "onInit", "onFailed");
            // The init-session request reaches the server asynchronously, so the loop checks every
            // 20 ms for up to 20 s. If nothing arrives, get(0) below throws and the test fails.
            for (long end = System.currentTimeMillis() + 20000; server.received(10).isEmpty() && System.currentTimeMillis() < end; )
                Thread.sleep(20);
            String initSession = server.received(10).get(0);
            assertTrue(initSession, initSession.contains("<DeviceToken>reg-7</DeviceToken>"));
        }
    }

    @Test
    public void registrationErrorIsRetriedFiveTimes() {
        start();
        // Seven error broadcasts are sent, each followed by half a second of looper time for any
        // delayed retry to run.
        for (int i = 0; i < 7; i++) {
            push(GcmManager.ACTION_REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
            idle(500);
        }
        int registrations = 0;
        // Drains Robolectric's queue of started services and counts only the ACTION_REGISTER ones.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            registrations += GcmManager.ACTION_REGISTER.equals(started.getAction()) ? 1 : 0;
        // Six is the first registration request plus the five retries the test name promises. The
        // sixth and seventh errors start nothing more.
        assertEquals(6, registrations);
    }

    @Test
    public void messageWhileShownGoesToThePage() {
        start();
        // Both values arrive URL-encoded. While the page is shown, only inAppMsg reaches it:
        // "Dr+O%27Neil%3A%0Aread+it" decodes to "Dr O'Neil:" plus a newline plus "read it". The
        // quote is then escaped as \' and the newline as \n inside the JS string literal.
        push(GcmManager.ACTION_RECEIVE, "msg", "New+ECG", "inAppMsg", "Dr+O%27Neil%3A%0Aread+it");
        assertEquals("javascript:if(window.onGcmNotification)onGcmNotification('Dr O\\'Neil:\\nread it');", lastUrl());
    }

    @Test
    public void messageWhileHiddenNotifiesAndReopensTheEcgScreen() {
        start();
        // Pausing and stopping makes the activity count as hidden, so the message must become a
        // notification instead of a page call.
        controller.pause().stop();
        push(GcmManager.ACTION_RECEIVE, "msg", "New+ECG+ready");

        // The notification is looked up under id 85.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(85);
        assertEquals("Smartheart", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New ECG ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SmartheartActivity.class.getName(), intent.getComponent().getClassName());

        // Replays a tap: the saved content intent is delivered to the stopped activity, which is
        // then restarted and resumed. Afterwards the page is told to show the ECG screen, and the
        // decoded msg value is kept for getLastC2dmMessage.
        controller.newIntent(intent).restart().resume();
        idle(0);
        assertEquals("javascript:if(window.showViewEcgScreenDueToNotification)showViewEcgScreenDueToNotification();", lastUrl());
        assertEquals("New ECG ready", js().getLastC2dmMessage());
    }
}
