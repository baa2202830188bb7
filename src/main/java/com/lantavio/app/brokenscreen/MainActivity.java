/*
 * A settings screen where the user picks a crack image (returned by SelectItemActivity) and a
 * trigger: timer, shake or touch. Start stops any running CrackService, closes this screen and
 * starts the service with INDEX_IMAGE and EFFECTS extras; Stop only stops it. The chosen image and
 * trigger are written to the "config" preferences in onDestroy and restored in onCreate by
 * LoadSetting. The screen also loads a banner with retry-on-failure and an interstitial shown as
 * soon as it loads, and on Android M and later it sends the user to the overlay-permission
 * settings when that permission is missing.
 */
package com.lantavio.app.brokenscreen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private RadioGroup radioGroup;
    private RadioButton rbTimer, rbShake, rbTouch;
    private NumberPicker numberPicker;
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;
    /**
     * 1 means timer, 2 shake, 3 touch. It is sent to the service as EFFECTS and saved as "effect".
     */
    private int indexRadioButtonCheck;
    private Button btnStart, btnStop;
    public static final String EFFECTS = "effects";
    public static final String INDEX_IMAGE = "indexImage";
    public static final String MAIN_ACTION = "com.example.devuser.crackedscreen";
    private int indexImage, effect;
    private ImageView imgSelectImage;
    public static final int OVERLAY_PERMISSION_REQ_CODE = 1000;
    /**
     * Delay in seconds before the timer start. It is set by the picker (1 to 10) and set to 1 by
     * LoadSetting when timer mode is restored.
     */
    private int timer;
    public static final String TAG = "Main Activity";

    private AdRequest adRequest;
    private AdView mAdViewBottom;
    private AdView mAdViewTop;
    private InterstitialAd mInterstitialAd;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);

        // Ads
        mAdViewBottom = findViewById(R.id.adViewBottom);
        adRequest = new AdRequest.Builder()
                .build();
        mAdViewBottom.loadAd(adRequest);
        // After the first load, each failure triggers another request.
        ReloadAdmod(mAdViewBottom);

        //Admod InterstitialAd
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen_sometimes));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        // The interstitial appears as soon as its ad finishes loading, with no user action.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mShakeDetector = new ShakeDetector();

        imgSelectImage = findViewById(R.id.img_select_image);
        mSharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        imgSelectImage.setOnClickListener(this);
        radioGroup = findViewById(R.id.rdGroup);
        rbTimer = findViewById(R.id.rbTimer);
        rbShake = findViewById(R.id.rbShake);
        rbTouch = findViewById(R.id.rbTouch);
        numberPicker = findViewById(R.id.numberPicker);
        // The picker offers 1 to 10 seconds and wraps from 10 back to 1.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(10);
        numberPicker.setWrapSelectorWheel(true);
        // Hidden by default; LoadSetting shows it again when the saved trigger is the timer.
        numberPicker.setVisibility(View.INVISIBLE);
        // Runs before the listeners below are attached, so its setChecked calls do not reach
        // onCheckedChanged. That is why LoadSetting sets indexRadioButtonCheck and the picker
        // visibility itself.
        LoadSetting();
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                timer = newVal;
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {

                    case R.id.rbTimer:
                        mSensorManager.unregisterListener(mShakeDetector);
                        numberPicker.setVisibility(View.VISIBLE);
                        indexRadioButtonCheck = 1;
                        break;

                    case R.id.rbShake:
                        numberPicker.setVisibility(View.INVISIBLE);
                        indexRadioButtonCheck = 2;
                        break;

                    case R.id.rbTouch:
                        mSensorManager.unregisterListener(mShakeDetector);
                        indexRadioButtonCheck = 3;
                        numberPicker.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        // Drawing over other apps needs a runtime grant from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }


        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(this);
        btnStop = findViewById(R.id.btnStop);
        btnStop.setOnClickListener(this);
    }

    // Reload the banner when it fails to load
    private void ReloadAdmod(final AdView adMob) {
        adMob.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Retries on every failure, with no limit on attempts.
                adMob.loadAd(new AdRequest.Builder().build());
                Log.d("Reload", "Load");
            }
        });

    }

    //admod interstitial ad
    private void showInterstitial() {
        // The isLoaded check avoids calling show before an ad is ready.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btnStart:
                intent = new Intent(getApplication(), CrackService.class);
                // Any running service is stopped first, so an overlay already shown is torn down
                // before the new start.
                stopService(intent);
                switch (indexRadioButtonCheck) {
                    case 1:
                        // The activity finishes at once, but the Handler on the main looper still
                        // runs the posted task later. For example, timer 5 posts with a 5000 ms
                        // delay.
                        finish();

                        /*
                        * Using a handler to start the service instead of using Alarm Manager
                        * */
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getApplication(), CrackService.class);
                                intent.putExtra(INDEX_IMAGE, indexImage);
                                // Effect 1 makes the service draw immediately, because the waiting
                                // already happened here.
                                intent.putExtra(EFFECTS, 1);
                                startService(intent);
                            }
                        }, timer * 1000);

                        break;

                    case 2:
                        finish();
                        Intent intentShake = new Intent(getApplication(), CrackService.class);
                        intentShake.putExtra(INDEX_IMAGE, indexImage);//picture image
                        intentShake.putExtra(EFFECTS, 2);// shake
                        // The service draws nothing until the device is shaken.
                        startService(intentShake);
                        break;

                    case 3:

                        Intent intentTouch = new Intent(getApplication(), CrackService.class);
                        intentTouch.putExtra(INDEX_IMAGE, indexImage);
                        intentTouch.putExtra(EFFECTS, 3);
                        // The service only places the invisible layer; the crack appears on the
                        // next tap anywhere.
                        startService(intentTouch);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.btnStop:
                intent = new Intent(getApplication(), CrackService.class);
                stopService(intent);
                break;

            case R.id.img_select_image:
                Intent selectImgIntent = new Intent(this, SelectItemActivity.class);
                // Request code 100 is matched in onActivityResult to read the chosen index.
                startActivityForResult(selectImgIntent, 100);

                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    // Defaults to 0 when the extra is missing. The index is used directly into
                    // thumpIDs here and imgGlassIDs in the service, so it must be 0 to 4.
                    indexImage = data.getIntExtra("index", 0);
                    Log.d("indexImage", "" + indexImage);
                    Picasso
                            .with(this)
                            .load(Ulti.thumpIDs[indexImage])
                            .into(imgSelectImage);
                }
                break;

            case OVERLAY_PERMISSION_REQ_CODE:
                if (!Settings.canDrawOverlays(this)) {
                    // SYSTEM_ALERT_WINDOW permission not granted...
                }
                break;

            default:
                break;

        }
    }

    // Check overlay permission
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermission() {
        // Opens the system settings page for this package only when the grant is missing. The
        // result arrives under OVERLAY_PERMISSION_REQ_CODE.
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
        }
    }

    /**
     * Saves the radio index under "effect", so a stored value is 1, 2 or 3 once the user has made
     * a choice.
     */
    protected void SaveSetting() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("indexImage", indexImage);
        editor.putInt("effect", indexRadioButtonCheck);
        editor.apply();
    }

    protected void LoadSetting() {
        if (mSharedPreferences != null) {
            indexImage = mSharedPreferences.getInt("indexImage", 0);
            // With no saved value, the default 1 restores timer mode with a 1 second delay. The
            // index is also used unchecked into thumpIDs.
            effect = mSharedPreferences.getInt("effect", 1);
            Picasso
                    .with(this)
                    .load(Ulti.thumpIDs[indexImage])
                    .into(imgSelectImage);

            switch (effect) {

                // A stored 0 is handled exactly like 1, the timer.
                case 0:
                    rbTimer.setChecked(true);
                    indexRadioButtonCheck = 1;
                    numberPicker.setVisibility(View.VISIBLE);
                    timer = 1;
                    break;

                case 1:
                    numberPicker.setVisibility(View.VISIBLE);
                    rbTimer.setChecked(true);
                    indexRadioButtonCheck = 1;
                    timer = 1;
                    break;

                case 2:
                    rbShake.setChecked(true);
                    indexRadioButtonCheck = 2;
                    break;

                case 3:
                    rbTouch.setChecked(true);
                    indexRadioButtonCheck = 3;
                    break;
                default:
                    break;
            }


        }
    }


    @Override
    protected void onDestroy() {
        // Saving here covers the finish calls made by Start, so the last chosen image and trigger
        // are kept.
        SaveSetting();
        if (mAdViewBottom != null) {
            mAdViewBottom.destroy();
        }
        if (mAdViewTop != null) {
            mAdViewTop.pause();
        }
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();

        if (mAdViewBottom != null) {
            mAdViewBottom.resume();
        }
        if (mAdViewTop != null) {
            mAdViewTop.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void onPause() {

        if (mAdViewBottom != null) {
            mAdViewBottom.pause();
        }
        if (mAdViewTop != null) {
            mAdViewTop.pause();
        }
        super.onPause();
    }

}
