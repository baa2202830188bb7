/*
 * Static drawable tables shared by the activity and the service. The same index selects a
 * thumbnail and its full glass overlay, and each array holds five entries, indexes 0 to 4.
 */
package com.lantavio.app.brokenscreen;

public class Ulti {

    public static final Integer[] imageIDs = new Integer[]{R.drawable.brake0, R.drawable.brake1,
            R.drawable.brake2, R.drawable.brake3, R.drawable.brake4};
    public static final Integer[] imgGlassIDs = {R.drawable.glass0, R.drawable.glass1,
            R.drawable.glass2, R.drawable.glass3, R.drawable.glass4};
    public static final Integer[] thumpIDs = new Integer[]{R.drawable.brake0_thb, R.drawable.brake1_thb,
            R.drawable.brake2_thb, R.drawable.brake3_thb, R.drawable.brake4_thb};


    /**
     * Vibration length in milliseconds for each shake.
     */
    public static  int VIBRATOR = 200;

}
