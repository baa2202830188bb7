/*
 * Lays a full-screen cracked-glass image over the screen. The starting intent's effects extra
 * picks the trigger: draw at once with a sound, draw on each accelerometer shake with vibration
 * and sound, or draw on the first tap of an invisible layer. Draw adds the overlay once and
 * remembers which image index it shows, and it replaces the view only when a different index
 * arrives. The first draw also registers a stop receiver and puts the service in the foreground
 * with an ongoing notification whose tap stops the service. The static drawed flag tells onDestroy
 * which of these steps to undo.
 */
package com.lantavio.app.brokenscreen;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class CrackService extends Service {
    /**
     * Static, so it is shared by every instance of the service in the process. It is set by the
     * first Draw and cleared in onDestroy, and both Draw and onDestroy branch on it.
     */
    static boolean drawed = false;
    private ImageView imageView;
    private int imageIndex;
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;
    private Vibrator mVibrator;
    private MediaPlayer mediaPlayer;
    private WindowManager windowManager, windowManagerTransp;

    private View view, viewTransparent;

    /**
     * Boxed so equals can compare it with the incoming int. It is assigned each time a view is
     * added.
     */
    private Integer indexPreviousDrawerd;
    /**
     * Tapping the foreground notification broadcasts the "myFilter" action, which arrives here and
     * stops the service, so onDestroy then runs.
     */
    protected BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mShakeDetector = new ShakeDetector();
        // One player per service instance, reused for every shake, tap or draw and released in
        // onDestroy.
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.glass);

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ServiceIndexImage", "indexImage");
        // A sticky restart after the system killed the service brings no intent and nothing to draw.
        if (intent == null) {
            return START_STICKY;
        }
        // A missing extra gives 0, the first image. A missing effects extra also gives 0, which
        // matches no branch below, so nothing is drawn.
        imageIndex = intent.getIntExtra(MainActivity.INDEX_IMAGE, 0);
        int effects = intent.getIntExtra(MainActivity.EFFECTS, 0);

        // Effect 2 leaves the shake listener registered until onDestroy. Every shake vibrates and
        // plays the sound again, but Draw changes nothing while the same index is already shown.
        if (effects == 2) {
            mSensorManager.registerListener(mShakeDetector, mSensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

                @Override
                public void onShake() {
                    // The value passed to vibrate is a duration in milliseconds.
                    mVibrator.vibrate(Ulti.VIBRATOR);
                    mediaPlayer.start();
                    Draw(imageIndex);
                }
            });

        } else if (effects == 1) {
            mediaPlayer.start();
            Draw(imageIndex);
        } else if (effects == 3) {
            // Effect 3 draws nothing yet; it only places a touch catcher that calls Draw on the
            // first tap.
            DrawTransparentImage(imageIndex);
        }

        // This asks the system to recreate the service after killing it. Such a restart delivers a
        // null intent, which the check above handles.
        return START_STICKY;

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void Draw(int imageIndex) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The window fills the screen as a system overlay and is not focusable, so key input stays
        // with the app beneath. TRANSLUCENT lets transparent parts of the image show the real
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        if (!drawed) {
            drawed = true;
            view = layoutInflater.inflate(R.layout.service_layer, null);
            imageView = view.findViewById(R.id.img_crackd_image);
            Picasso
                    .with(getApplicationContext())
                    .load(Ulti.imgGlassIDs[imageIndex])
                    .into(imageView);
            indexPreviousDrawerd = imageIndex;
            // From here the image stays on screen until onDestroy removes this view or a different
            // index replaces it.
            windowManager.addView(view, params);
            // show icon notification

            //#RegisterReceiver
            registerReceiver(stopServiceReceiver, new IntentFilter("myFilter"));
            // Request code 0 with FLAG_UPDATE_CURRENT means every draw builds the same broadcast
            // PendingIntent.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent("myFilter"),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Sets an ID for the notification
            int mNotificationId = 101;
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ico);
            Notification notification = new Notification.Builder(this)
                    .setContentTitle("Delete Cracked Screen")
                    .setTicker("Ticket")
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ico)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setOngoing(true).build();

            // Running in the foreground with an ongoing notification keeps the overlay's service
            // alive and leaves the user a tap to remove it.
            startForeground(mNotificationId, notification);

        } else if (drawed && !indexPreviousDrawerd.equals(imageIndex)) {
            // Replaces the overlay only when the index changes: if index 2 is shown and Draw(4)
            // arrives, the old view is removed and a new one is inflated; a second Draw(2) does
            // nothing.
            windowManager.removeView(view);
            view = layoutInflater.inflate(R.layout.service_layer, null);
            imageView = view.findViewById(R.id.img_crackd_image);
            Picasso
                    .with(getBaseContext())
                    .load(Ulti.imgGlassIDs[imageIndex])
                    .into(imageView);
            indexPreviousDrawerd = imageIndex;
            windowManager.addView(view, params);
        }
    }

    /**
     * Only counts taps for the log line.
     */
    private static int touchCount = 0;

    public void DrawTransparentImage(final int imageIndex) {


        // This constructor sizes the window to match its parent. Touches are not passed through
        // because the window covers the whole screen, so every tap lands on the invisible view.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        windowManagerTransp = (WindowManager) getSystemService(WINDOW_SERVICE);
        viewTransparent = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_empty, null);

        viewTransparent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the first finger-down matters. Returning true consumes every event while
                // the layer exists.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("ServiceTouch", "" + touchCount++);
                    Draw(imageIndex);
                    mediaPlayer.start();
                    // The catcher is removed after the first tap, so later touches reach the apps
                    // beneath. The crack added by Draw stays.
                    windowManagerTransp.removeView(viewTransparent);
                }
                return true;
            }
        });
        windowManagerTransp.addView(viewTransparent, params);
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The receiver and overlay only exist once the crack has been drawn
        if (drawed) {
            unregisterReceiver(stopServiceReceiver);
        }
        super.onDestroy();
        if (drawed) {
            // Removes the single overlay that Draw keeps in view. The reset below lets the next
            // start add a fresh overlay.
            windowManager.removeView(view);
        }
        stopForeground(true);
        drawed = false;
        // Dropped unconditionally, whichever effect started the service.
        mSensorManager.unregisterListener(mShakeDetector);
    }

}
