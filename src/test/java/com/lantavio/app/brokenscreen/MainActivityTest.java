/*
 * Robolectric tests of MainActivity's setup screen. They cover which trigger and image it restores
 * from the "config" preferences, what it saves on destroy, the overlay permission request, the ad
 * callbacks, and the round trip through SelectItemActivity to the service start intent. shownResId
 * and config are shared with CrackServiceTest, which uses them to choose an image and read the
 * overlay. Image checks go through shownResId because Picasso sets drawables asynchronously, so
 * reading getDrawable at once would usually still see null.
 */
package com.lantavio.app.brokenscreen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Picasso keeps the first test's context in a static singleton.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /** Waits for Picasso, as the main looper runs, and returns the id of the image it set. */
    static int shownResId(ImageView imageView) throws InterruptedException {
        // Runs up to 80 rounds. A real 25 ms sleep gives Picasso's background thread time to
        // decode, and idling the main looper for 250 ms delivers the result to the view; 80 × 25
        // ms caps the real wait near two seconds.
        for (int i = 0; i < 80 && imageView.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // The bitmap's shadow records the resource id it was decoded from, so tests compare
        // R.drawable ids rather than pixels. If nothing loaded within the rounds, the null
        // drawable fails the test with a NullPointerException.
        return shadowOf(((BitmapDrawable) imageView.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    static SharedPreferences config() {
        // This is the same file and the same keys, "indexImage" and "effect", that MainActivity
        // restores from and saves to, as the tests below show.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Activity.MODE_PRIVATE);
    }

    @Test
    public void opensWithTheTimerChosenAndTheSavedThumbnail() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With nothing saved, the screen opens with no action bar, the timer trigger checked, a
        // visible 1 to 10 picker and the thumbnail for index 0.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbTimer)).isChecked());
        NumberPicker picker = activity.findViewById(R.id.numberPicker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(1, picker.getMinValue());
        assertEquals(10, picker.getMaxValue());
        assertEquals(R.drawable.brake0_thb, shownResId(activity.findViewById(R.id.img_select_image)));
    }

    @Test
    public void restoresTheSavedChoiceAndSavesTheNewOneOnDestroy() throws Exception {
        // Stored before setup so onCreate reads them. An effect of 2 selects the shake button,
        // under which the picker is hidden.
        config().edit().putInt("indexImage", 4).putInt("effect", 2).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(((RadioButton) activity.findViewById(R.id.rbShake)).isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.numberPicker).getVisibility());
        assertEquals(R.drawable.brake4_thb, shownResId(activity.findViewById(R.id.img_select_image)));

        activity.findViewById(R.id.rbTimer).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.numberPicker).getVisibility());
        // Choosing touch and then destroying saves effect 3 and keeps image index 4, giving the
        // mapping 1 timer, 2 shake, 3 touch.
        activity.findViewById(R.id.rbTouch).performClick();
        controller.destroy();
        assertEquals(4, config().getInt("indexImage", -1));
        assertEquals(3, config().getInt("effect", -1));
    }

    @Test
    public void asksForTheOverlayPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The data is this app's package: URI, so the settings screen opens for this app.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals("package:com.lantavio.app.brokenscreen", started.intent.getDataString());
        assertEquals(MainActivity.OVERLAY_PERMISSION_REQ_CODE, started.requestCode);
    }

    @Test
    public void reloadsAFailedBannerAndShowsALoadedInterstitial() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the load callbacks that both ads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        InterstitialAd interstitial = ReflectionHelpers.getField(activity, "mInterstitialAd");
        // Loaded, then used up by show().
        assertFalse(interstitial.isLoaded());
        AdView banner = activity.findViewById(R.id.adViewBottom);
        assertFalse(banner.isLoading());
        // A failure report must start a new banner load at once, so isLoading turns true again.
        banner.getAdListener().onAdFailedToLoad(3);
        assertTrue(banner.isLoading());
    }

    @Test
    public void picksACrackAndStartsTheServiceWithIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView thumbnail = activity.findViewById(R.id.img_select_image);
        shownResId(thumbnail);
        // Consumes the permission request made during setup, so the next recorded start is the
        // picker's.
        shadowOf(activity).getNextStartedActivityForResult(); // the overlay permission screen

        thumbnail.performClick();
        ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectItemActivity.class.getName(), select.intent.getComponent().getClassName());
        assertEquals(100, select.requestCode);

        // Back from the grid: no result, nothing changes.
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.brake0_thb, shownResId(thumbnail));

        SelectItemActivity selectItem = Robolectric.buildActivity(SelectItemActivity.class, select.intent)
                .setup().get();
        GridView grid = selectItem.findViewById(R.id.gridImages);
        // Five cells, one per Ulti.imageIDs entry. Clicking the one at position 3 must set
        // RESULT_OK and finish.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        assertTrue(selectItem.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selectItem).getResultCode());

        // Cleared so that shownResId waits for the new image instead of returning the one already
        // shown.
        thumbnail.setImageDrawable(null);
        // The grid's result carries index 3. It must switch the thumbnail to brake3_thb, then
        // reach the service as INDEX_IMAGE 3 with EFFECTS 2 for shake.
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(selectItem).getResultIntent());
        assertEquals(R.drawable.brake3_thb, shownResId(thumbnail));

        activity.findViewById(R.id.rbShake).performClick();
        activity.findViewById(R.id.btnStart).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(3, service.getIntExtra(MainActivity.INDEX_IMAGE, -1));
        assertEquals(2, service.getIntExtra(MainActivity.EFFECTS, -1));
    }
}
