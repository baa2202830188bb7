/*
 * Robolectric tests that drive CrackService the way the app does. MainActivity's Start button
 * chooses the trigger and image, the recorded service intent is replayed into a ServiceController,
 * and the tests then check the window manager's views, the media player and the notification.
 * setUp clears static state left by the previous test and registers the sound's length and an
 * accelerometer. The window and sensor checks can only come after pressStart or startFromApp,
 * since the overlay and the sensor listener exist only once the service has started.
 */
package com.lantavio.app.brokenscreen;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void setUp() {
        // Picasso holds one static instance bound to the first context. Clearing it gives each
        // test a loader tied to this test's application.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // drawed is static, so a value set by an earlier test would otherwise carry over. The
        // restart check at the end of stopsFromTheAppAndFromTheNotification relies on it starting
        // false.
        CrackService.drawed = false;
        // A device knows the sound file; Robolectric is told its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.glass)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // accelerate looks the sensor up with getDefaultSensor, which has nothing to return unless
        // an accelerometer is registered here.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Chooses the image and the trigger and presses Start in MainActivity, which finishes. */
    private void pressStart(int radioId, int index) {
        // Saved before the activity is built so that it opens with this image already chosen, as
        // MainActivityTest's restore test shows.
        MainActivityTest.config().edit().putInt("indexImage", index).apply();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.get().findViewById(radioId).performClick();
        activity.get().findViewById(R.id.btnStart).performClick();
        assertTrue(activity.get().isFinishing());
        // Runs the rest of the lifecycle, so the finished activity is torn down before the service
        // is examined.
        activity.pause().stop().destroy();
    }

    /** Presses Start, then runs the service that MainActivity starts. */
    private ServiceController<CrackService> startFromApp(int radioId, int index) {
        pressStart(radioId, index);
        // One second lets a delayed start fire. With the timer trigger the start intent only
        // arrives after the picker's delay, which the timer test places between 900 and 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedService consumes the recorded intent, and startCommand(0, 1) delivers it
        // with no flags as start id 1.
        return Robolectric.buildService(CrackService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static List<View> windowViews() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The one view in the window manager must be the crack overlay; returns what it shows. */
    private static int overlayResId() throws InterruptedException {
        // A second view here would mean one overlay was stacked on another.
        assertEquals(1, windowViews().size());
        return MainActivityTest.shownResId(windowViews().get(0).findViewById(R.id.img_crackd_image));
    }

    private static boolean soundPlayed(CrackService service) {
        // Reads the private mediaPlayer field by reflection. Playback can start only because setUp
        // registered the file's length.
        return ((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer")).isPlaying();
    }

    private void accelerate(float x) {
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // z holds one g, as for a phone lying flat, and x adds a sideways push. Worked: x = 5
        // gives about sqrt(0.26 + 1) = 1.12 g, under the 2.7 g threshold; x = 40 gives about
        // sqrt(16.6 + 1) = 4.2 g, over it.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, SensorManager.GRAVITY_EARTH}).build());
    }

    @Test
    public void timerDrawsTheCrackAfterThePickersDelay() throws Exception {
        // Index 2 with the timer. The service start must not appear by 900 ms but must appear by
        // 1100 ms, and EFFECTS 1 marks the timer trigger.
        pressStart(R.id.rbTimer, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(1, intent.getIntExtra(MainActivity.EFFECTS, 0));

        CrackService service = Robolectric.buildService(CrackService.class, intent).create().startCommand(0, 1).get();
        assertTrue(soundPlayed(service));
        assertEquals(R.drawable.glass2, overlayResId());
        // The ongoing foreground notification has id 101; stopsFromTheAppAndFromTheNotification
        // taps it to stop the service.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Delete Cracked Screen", shadowOf(notification).getContentTitle());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void aShakeVibratesAndDrawsOneOverlay() throws Exception {
        ServiceController<CrackService> controller = startFromApp(R.id.rbShake, 1);
        ShakeDetector detector = ReflectionHelpers.getField(controller.get(), "mShakeDetector");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        accelerate(5);
        assertTrue(windowViews().isEmpty());
        // The first strong reading must vibrate and play the sound. The overlay is only checked
        // after a second strong reading sent one second later, past ShakeDetector's 500 ms slop,
        // so that reading is not swallowed as part of the same shake.
        accelerate(40);
        assertEquals(Ulti.VIBRATOR, shadowOf(vibrator).getMilliseconds());
        assertTrue(soundPlayed(controller.get()));
        SystemClock.sleep(1000);
        accelerate(40);
        assertEquals(R.drawable.glass1, overlayResId());

        controller.destroy();
        // Destroying the service must unregister the detector from the sensor manager.
        assertFalse(shadowOf(sensorManager).hasListener(detector));
    }

    @Test
    public void theFirstTouchDrawsTheCrackAndRemovesTheLayer() throws Exception {
        ServiceController<CrackService> controller = startFromApp(R.id.rbTouch, 4);
        assertEquals(1, windowViews().size());
        View layer = windowViews().get(0);
        assertNull(layer.findViewById(R.id.img_crackd_image));

        // The layer added for the touch trigger carries no crack image. A single ACTION_DOWN at
        // (10, 10) must remove it and draw the crack for index 4.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(windowViews().contains(layer));
        assertTrue(soundPlayed(controller.get()));
        assertEquals(R.drawable.glass4, overlayResId());
    }

    @Test
    public void stopsFromTheAppAndFromTheNotification() throws Exception {
        ServiceController<CrackService> controller = startFromApp(R.id.rbTimer, 0);
        CrackService service = controller.get();
        assertEquals(1, windowViews().size());
        View overlay = windowViews().get(0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnStop).performClick();
        assertEquals(CrackService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Sending the notification's PendingIntent and then running the main looper delivers it;
        // the service must then have stopped itself.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        assertFalse(windowViews().contains(overlay));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The "myFilter" receiver registered while the service ran must be gone after onDestroy.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("myFilter")));

        // The system restarts the killed sticky service with a null intent; it draws nothing.
        CrackService restarted = Robolectric.buildService(CrackService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 3));
        assertFalse(CrackService.drawed);
    }

    @Test
    public void anotherIndexWhileShownSwapsTheOverlay() throws Exception {
        ServiceController<CrackService> controller = startFromApp(R.id.rbTimer, 1);
        assertEquals(R.drawable.glass1, overlayResId());

        // A second start command (start id 2) asks for index 3 while the first overlay is shown.
        // overlayResId still finds exactly one view, so the image is replaced rather than a second
        // overlay added.
        controller.withIntent(new Intent(app, CrackService.class)
                .putExtra(MainActivity.INDEX_IMAGE, 3).putExtra(MainActivity.EFFECTS, 1))
                .startCommand(0, 2);
        assertEquals(R.drawable.glass3, overlayResId());
    }
}
