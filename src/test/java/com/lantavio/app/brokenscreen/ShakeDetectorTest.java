/*
 * Checks that ShakeDetector reports one shake per burst of strong readings and reports again once
 * its slop time has passed.
 */
package com.lantavio.app.brokenscreen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private int shakes;

    @Test
    public void readingsOfOneShakeCallOnceUntilTheSlopTimePasses() {
        ShakeDetector detector = new ShakeDetector();
        detector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                shakes++;
            }
        });
        // Worked: 30 / 9.80665 is about 3.06 g on the y axis, over the 2.7 g threshold.
        SensorEvent strong = SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 30, 0}).build();

        detector.onSensorChanged(strong);
        detector.onSensorChanged(strong);
        assertEquals(1, shakes);
        // SystemClock.sleep moves the clock on by 500 ms. Now minus the first shake's timestamp is
        // then exactly 500, which is not under 500, so the third reading counts.
        SystemClock.sleep(500);
        detector.onSensorChanged(strong);
        assertEquals(2, shakes);
    }
}
