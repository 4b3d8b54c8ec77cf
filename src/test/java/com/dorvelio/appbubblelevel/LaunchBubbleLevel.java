/*
 * Starts the activity with native graphics, sends it one accelerometer reading taken from the tilt
 * property, and saves what the window shows as a PNG. A PixelCopy is requested 40 times into the
 * same bitmap, idling the main looper after each, so the file holds the last copy, made after the
 * view has had many frames to settle. The file's absolute path is printed when it is done.
 */
package com.dorvelio.appbubblelevel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app on Robolectric, its host, doing the phone's part: an accelerometer, the reading
 * given as -Dtilt=X,Y (m/s²), and the screen written to target/bubble-level.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchBubbleLevel {

	@Test
	public void launch() throws Exception {
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		BubbleLevel_BubbleActivity activity = Robolectric.buildActivity(BubbleLevel_BubbleActivity.class).setup().get();

		// A value with no comma throws at tilt[1], and non-numeric text throws
		// NumberFormatException.
		String[] tilt = System.getProperty("tilt", "0,0").split(",");
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setTimestamp(1)
				.setValues(new float[] {Float.parseFloat(tilt[0]), Float.parseFloat(tilt[1]), 9.8f}).build());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 40; frame++) {
			// The callback ignores the copy's result, so a failed copy leaves the bitmap as it
			// was.
			PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The path is relative to the working directory, and the target directory must already
		// exist or FileOutputStream throws.
		File file = new File("target/bubble-level.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file.getAbsolutePath());
	}
}
