/*
 * Robolectric tests drive BubbleLevel_BubbleActivity through a fake accelerometer and check what
 * its bubble view draws. Frame stands in for the canvas and records the texts and bitmap
 * placements of one onDraw. Before each test, giveTheDeviceAnAccelerometer registers the sensor
 * and then builds the activity. The tests then use tilt to send a reading, draw or assertReads to
 * render it, and savedTare to read what calibration stored. One raw reading, (1.5, -0.8), recurs
 * throughout and reads x=9.2° and y=-5.0° when no tare is set.
 */
package com.dorvelio.appbubblelevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.ads.AdView;
import com.welnoria.bubblelevel.bubble.level.spiritlevel.laserlevel.ruler.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BubbleLevelTest {
	// Bitmaps in drawing order: disk, vertical bar, horizontal bar, text box, then the disk,
	// vertical and horizontal bubbles, then the marks.
	private static final int DISK = 0, HORIZONTAL_BAR = 2, DISK_BUBBLE = 4, VERTICAL_BUBBLE = 5, HORIZONTAL_BUBBLE = 6;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ActivityController<BubbleLevel_BubbleActivity> controller;
	private BubbleLevel_BubbleActivity activity;

	/** Records what one onDraw writes and where it puts each bitmap (left, top, width, height). */
	static class Frame extends Canvas {
		final List<String> texts = new ArrayList<>();
		final List<float[]> bitmaps = new ArrayList<>();

		Frame(View view) {
			// The backing bitmap needs the view's laid-out size; a zero width or height would make
			// createBitmap throw.
			super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		/**
		 * Only this overload is recorded, and nothing is painted; other drawBitmap overloads still
		 * draw and are not listed.
		 */
		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			bitmaps.add(new float[] {left, top, bitmap.getWidth(), bitmap.getHeight()});
		}
	}

	@Before
	public void giveTheDeviceAnAccelerometer() {
		sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before the activity is built, so it already exists when the activity
		// registers its listener on resume.
		shadowOf(sensorManager).addSensor(accelerometer);
		start();
	}

	private void start() {
		controller = Robolectric.buildActivity(BubbleLevel_BubbleActivity.class).setup();
		activity = controller.get();
	}

	private void tilt(float x, float y) {
		// Gravity stays at 9.8 on z, so only x and y tilt the device.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setTimestamp(1).setValues(new float[] {x, y, 9.8f}).build());
	}

	private Frame draw(int frames) {
		Frame frame = null;
		for (int i = 0; i < frames; i++) {
			// A fresh Frame for each pass means the one returned holds only the last pass; with
			// frames of 0 the result is null.
			frame = new Frame(activity.mBubbleView);
			activity.mBubbleView.onDraw(frame);
		}
		return frame;
	}

	private void assertReads(String x, String y) {
		// The check is made on the 80th redraw, giving readings that change over frames time to
		// settle; y is written before x.
		assertEquals(Arrays.asList("y=" + y + "\u00b0", "x=" + x + "\u00b0"), draw(80).texts);
	}

	private float[] savedTare() {
		SharedPreferences prefs = activity.getSharedPreferences("BubblePrefsCalibration", Context.MODE_PRIVATE);
		// The -1 default tells a missing key apart from the 0 that reset stores.
		return new float[] {prefs.getFloat("XTare", -1), prefs.getFloat("YTare", -1)};
	}

	private void clickInDialog(int button) {
		activity.findViewById(R.id.show_calibrate).performClick();
		// Idling the main looper runs the pending fragment transaction, so the dialog is really
		// shown or removed before the next check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.calibrateDialog.getDialog().isShowing());
		activity.calibrateDialog.getDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every button, including set and reset, is expected to close the dialog.
		assertFalse(activity.calibrateDialog.isAdded());
	}

	@Test
	public void startShowsTheLevelAndHoldsTheScreenAndSensorOnlyInFront() {
		ViewGroup bubbleContainer = activity.findViewById(R.id.bubble_container);
		assertSame(activity.mBubbleView, bubbleContainer.getChildAt(0));
		assertTrue(activity.mBubbleView.getHeight() > 0);
		assertEquals("Calibrate", ((Button) activity.findViewById(R.id.show_calibrate)).getText().toString());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		assertTrue(shadowOf(sensorManager).hasListener(activity.mBubbleView, accelerometer));

		// Pausing must release the wake lock and unregister the view; resuming must take both
		// back.
		controller.pause();
		assertFalse(wakeLock.isHeld());
		assertFalse(shadowOf(sensorManager).hasListener(activity.mBubbleView));
		controller.resume();
		assertTrue(wakeLock.isHeld());
		assertTrue(shadowOf(sensorManager).hasListener(activity.mBubbleView, accelerometer));
	}

	@Test
	public void tiltMovesTheBubblesAndTheReadings() {
		tilt(0, 0);
		Frame level = draw(1);
		assertEquals(Arrays.asList("y=0.0\u00b0", "x=0.0\u00b0"), level.texts);

		tilt(1.5f, -0.8f);
		Frame tilted = draw(1);
		assertEquals(Arrays.asList("y=-5.0\u00b0", "x=9.2\u00b0"), tilted.texts);
		// With this reading, the disk bubble moves right and down, the vertical bubble down and
		// the horizontal bubble right.
		assertTrue(tilted.bitmaps.get(DISK_BUBBLE)[0] > level.bitmaps.get(DISK_BUBBLE)[0]);
		assertTrue(tilted.bitmaps.get(DISK_BUBBLE)[1] > level.bitmaps.get(DISK_BUBBLE)[1]);
		assertTrue(tilted.bitmaps.get(VERTICAL_BUBBLE)[1] > level.bitmaps.get(VERTICAL_BUBBLE)[1]);
		assertTrue(tilted.bitmaps.get(HORIZONTAL_BUBBLE)[0] > level.bitmaps.get(HORIZONTAL_BUBBLE)[0]);
	}

	@Test
	public void dialogSetsResetsAndCloses() {
		tilt(1.5f, -0.8f);
		// Set stores the current raw reading as the tare, so the same tilt then reads 0 on both
		// axes.
		clickInDialog(R.id.calibrate_set);
		assertReads("0.0", "0.0");
		assertEquals(1.5f, savedTare()[0], 0);
		assertEquals(-0.8f, savedTare()[1], 0);

		// Reset stores 0 tares, which brings back the raw readings.
		clickInDialog(R.id.calibrate_reset);
		assertReads("9.2", "-5.0");
		assertEquals(0f, savedTare()[0], 0);
		assertEquals(0f, savedTare()[1], 0);

		// OK keeps the current calibration.
		clickInDialog(R.id.calibrate_ok);
		assertReads("9.2", "-5.0");
	}

	@Test
	public void menuSetsAndResets() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The menu has a Calibrate item whose submenu holds Set and then Reset.
		MenuItem calibrate = menu.getItem(0);
		assertEquals("Calibrate", calibrate.getTitle().toString());
		MenuItem set = calibrate.getSubMenu().getItem(0);
		MenuItem reset = calibrate.getSubMenu().getItem(1);
		assertEquals("Set", set.getTitle().toString());
		assertEquals("Reset", reset.getTitle().toString());

		tilt(1.5f, -0.8f);
		assertTrue(activity.onOptionsItemSelected(set));
		assertReads("0.0", "0.0");
		assertEquals(1.5f, savedTare()[0], 0);

		assertTrue(activity.onOptionsItemSelected(reset));
		assertReads("9.2", "-5.0");
		assertEquals(0f, savedTare()[1], 0);
	}

	@Test
	public void calibrationIsBackOnBothAxesAfterANewStart() {
		tilt(1.5f, -0.8f);
		// The item with id 1 must set the tare, because after a full restart the same tilt reads
		// 0.0 on both axes, read back from saved preferences.
		shadowOf(activity).clickMenuItem(1);
		controller.pause().stop().destroy();

		start();
		tilt(1.5f, -0.8f);
		assertEquals(Arrays.asList("y=0.0\u00b0", "x=0.0\u00b0"), draw(1).texts);
	}

	@Test
	public void bannerIsPutInItsContainer() {
		ViewGroup bannerContainer = activity.findViewById(R.id.banner_container);
		assertTrue(bannerContainer.getChildAt(0) instanceof AdView);
		// The banner is 90 dp converted to pixels and rounded, so a density of 2 gives 180 px.
		assertEquals(Math.round(90 * activity.getResources().getDisplayMetrics().density), bannerContainer.getHeight());
	}

	@Test
	public void backClosesTheApp() {
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void axesFollowTheDisplayRotation() {
		int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
		// From the raw (9.2, -5.0): at 90° the pair becomes (-y, x) = (5.0, 9.2), at 180° (-x,
		// -y), and at 270° (y, -x) = (-5.0, -9.2).
		String[][] readings = {{"9.2", "-5.0"}, {"5.0", "9.2"}, {"-9.2", "5.0"}, {"-5.0", "-9.2"}};
		for (int i = 0; i < rotations.length; i++) {
			shadowOf(activity.mDisplay).setRotation(rotations[i]);
			// The reading is sent again after each rotation change, so that it is worked out under
			// the new rotation.
			tilt(1.5f, -0.8f);
			assertReads(readings[i][0], readings[i][1]);
		}
	}

	@Test
	public void farTiltDropsTheReadingClampsToTheRimThenPinsTheBubbles() {
		tilt(0, 0);
		Frame level = draw(1);
		// Rate scales the expected bubble offset below to the size of the disk drawn on this
		// screen.
		float rate = level.bitmaps.get(DISK)[2] / 330f;

		// 7.5 reads 46.2°: past the ±46 bound no x reading is written, and the disk bubble stays
		// on the rim (radius 7) instead of going out to 7.5.
		tilt(7.5f, 0);
		Frame rim = draw(1);
		assertEquals(Arrays.asList("y=0.0\u00b0"), rim.texts);
		assertEquals(17 * rate * 7, rim.bitmaps.get(DISK_BUBBLE)[0] - level.bitmaps.get(DISK_BUBBLE)[0], 0.01);

		float[] bar = rim.bitmaps.get(HORIZONTAL_BAR);
		tilt(7.5f, 1.9f); // 46.2° + 11.7° is short of 58°: the bar bubble still floats
		float[] floating = draw(1).bitmaps.get(HORIZONTAL_BUBBLE);
		// The right edges of the bubble and the bar must differ by more than 0.5 px.
		assertNotEquals(bar[0] + bar[2], floating[0] + floating[2], 0.5);
		tilt(7.5f, 2.0f); // 46.2° + 12.3° reaches 58°: the bar bubble is pinned at the bar's end
		// Eighty redraws give the bubble time to travel all the way before its right edge is
		// compared with the bar's.
		float[] pinned = draw(80).bitmaps.get(HORIZONTAL_BUBBLE);
		assertEquals(bar[0] + bar[2], pinned[0] + pinned[2], 0.01);
	}
}
