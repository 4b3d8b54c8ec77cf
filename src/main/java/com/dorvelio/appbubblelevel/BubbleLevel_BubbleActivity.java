/*
 * Shows a bubble level, with a round disk level, a horizontal bar above it and a vertical bar to
 * its right. The activity gets system services and wires a calibration dialog, an options menu and
 * an ad banner around a custom view that reads the accelerometer. onResume registers that view as
 * the sensor listener and takes a screen wake lock, and onPause undoes both. Sensor callbacks only
 * store the latest reading, corrected for screen rotation. onDraw subtracts the saved calibration
 * offsets, smooths the reading, turns it into degree labels and bubble positions, and asks for the
 * next frame. The calibration offsets are shared by the menu, the dialog and the view, and they
 * persist in a named preferences file.
 */
package com.dorvelio.appbubblelevel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextPaint;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.appturbo.AppPromoManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.welnoria.bubblelevel.bubble.level.spiritlevel.laserlevel.ruler.R;

import java.util.Random;

/**
 * Hosts the level view and passes lifecycle, menu and dialog actions to it; the inner view reads
 * this activity's sensor manager, display, flags and coefficients directly.
 */
public class BubbleLevel_BubbleActivity extends FragmentActivity {
	
	public static SharedPreferences preferences;
	public SensorManager mSensorManager;
	private PowerManager mPowerManager;
	private WindowManager mWindowManager;
	CalibrateDialogFragment calibrateDialog;
	private InterstitialAd interstitialAd;
	
	Vibrator vibreur;
	int counter = 0;
	/**
	 * Per-frame flags that pick which edge piece to draw on the horizontal bar; onDraw clears and
	 * refills them only while the tilt is past the large-tilt threshold.
	 */
	boolean[] horizontalQuarters = new boolean[4]; 
	public boolean mlockNiveau;
	public boolean mBeepNiveau;
	/**
	 * Set by onDraw while the rounded reading counts as level and cleared when it leaves; when
	 * mBeepNiveau is true, onDraw treats the x axis as 0 for this test.
	 */
	public boolean mBeepNiveauOK;
	/**
	 * Pixels of bubble travel per unit of smoothed reading, on the disk (Surface) and on the bars;
	 * the view constructor scales these four values by the disk image size divided by 330.
	 */
	public float mCoefAffSurfaceX = 17.0f;
	public float mCoefAffSurfaceY = 17.0f;
	public float mCoefAffX = 20.0f;
	public float mCoefAffY = 20.0f;
	/**
	 * Multiplies the smoothed reading to give the degree figure that is shown and tested.
	 */
	public float mCoefDegre = 6.164f;
	
	private static final int MENU_CALIBRATE_TARE	= 1;
	private static final int MENU_CALIBRATE_RAZ		= 2;
	private static final int MENU_INFO				= 3;
	
	/**
	 * Same as horizontalQuarters, for the vertical bar.
	 */
	boolean[] verticalQuarters = new boolean[4];
	public Display mDisplay = null;
	/**
	 * Screen-bright wake lock, held from onResume to onPause so the screen stays lit while
	 * measuring.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	public BubbleView mBubbleView;

	public void onActionUser() {
	}
	
        LinearLayout mLinearLayout;
	ImageButton imageButton;
        CloseButton[] closeButtons;
        TextView textX;
	TextView textY;
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);

        	// The BubbleView constructor looks up the accelerometer through mSensorManager, so
        	// this must be set before the view is built; otherwise mAccelerometer stays null and
        	// startSimulation registers nothing.
        	mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        	mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        	mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        	preferences = getPreferences(Context.MODE_PRIVATE);
                
                
 		AppPromoManager.getInstance().CheckPromoPeriod(this);                
                calibrateDialog = CalibrateDialogFragment.newInstance(new CalibrateDialogFragment.OnDialogClickListener() {
		    @Override
		    public void onOkClick() {
		    }
		});
        // Set: store the current raw reading as the zero point, persist it and close the dialog.
        calibrateDialog.setClicListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               
                mBubbleView.calibrateTare();
                mBubbleView.saveCalibrate();
                calibrateDialog.dismiss();
                
            }
        };

        // Reset: zero the offsets so raw readings are shown, persist them and close the dialog.
        calibrateDialog.resetClicListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBubbleView.calibrateRAZ();
                mBubbleView.saveCalibrate();
                calibrateDialog.dismiss();
            }
        };

     		if (mWindowManager != null) {
        		// The view uses this display to remap sensor axes by rotation; without it every
        		// reading is stored as 0.
        		mDisplay = mWindowManager.getDefaultDisplay();
        	} 
        	if (mPowerManager != null) {
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        	}
        	
        	vibreur = (Vibrator)getSystemService(VIBRATOR_SERVICE);
               	mBubbleView = new BubbleView(this);
                
                
                // The layout holds the container for the level view (centered), the calibrate
                // button and the banner container.
                RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.bubblelevel_activity_bubble, null, false);
                LinearLayout bubble_container = relativeLayout.findViewById(R.id.bubble_container);
                bubble_container.addView(mBubbleView);
                bubble_container.setGravity(Gravity.CENTER);
                setContentView(relativeLayout);
                
                
                findViewById(R.id.show_calibrate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calibrateDialog.show(getSupportFragmentManager(), "calibrate");
                    }
                });
                loadFbBanner(this, findViewById(R.id.banner_container));
        }
        
        /**
         * Builds a 90dp banner whose unit id comes from a string resource, starts loading it, and
         * appends it to the given container; the listener's callbacks do nothing.
         */
        public void loadFbBanner(Activity activity, LinearLayout bannerContainer){
			        AdView adView = new AdView(activity, activity.getString(R.string.banner_fb1), AdSize.BANNER_HEIGHT_90);
					adView.loadAd();
					adView.buildLoadAdConfig().withAdListener(new AdListener() {
                        
                        @Override
                        public void onError(Ad ad, AdError error) {
                        }
                        
                        @Override
                        public void onAdLoaded(Ad ad) {
                        }
                        
                        @Override
                        public void onAdClicked(Ad ad) {
                        }
                        
                        @Override
                        public void onLoggingImpression(Ad ad) {
                        }
                    }); 
                    bannerContainer.addView(adView);
    	}
   @Override
    public void onBackPressed(){
	    super.onBackPressed(); 
            
	    // Ends the activity after the default back handling, so onPause releases the sensor and
	    // wake lock.
	    finish();
    }
    /**
     * Pairs a label with a dialog click listener.
     */
    class CloseButton{
        public CloseButton(String text, DialogInterface.OnClickListener backButtonsListener){
            this.text = text;
            this.backButtonsListener = backButtonsListener;
            
        }
       String text;
       DialogInterface.OnClickListener backButtonsListener;
    }
    
    /**
     * Shuffles in place by swapping each slot, from last to second, with a random slot at or below
     * it; arrays of length 0 or 1 are left as they are, and a null array throws
     * NullPointerException.
     */
    static void shuffleArray(Object[] ar)
  {
    Random rnd = new Random();
    for (int i = ar.length - 1; i > 0; i--) {
      int index = rnd.nextInt(i + 1);
      Object a = ar[index];
      ar[index] = ar[i];
      ar[i] = a;
    }
  }
        
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One submenu with Set and Reset items, which act like the dialog's two buttons.
		SubMenu menuCalibrate = menu.addSubMenu(BubbleLevel_BubbleActivity.this.getString(R.string.button_calibrate));
		menuCalibrate.add(0, MENU_CALIBRATE_TARE, Menu.NONE, BubbleLevel_BubbleActivity.this.getString(R.string.button_set));
		menuCalibrate.add(1, MENU_CALIBRATE_RAZ, Menu.NONE, BubbleLevel_BubbleActivity.this.getString(R.string.button_res));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CALIBRATE_TARE:
				mBubbleView.calibrateTare();
			// Same steps as the dialog's Set button, without closing anything.
			mBubbleView.saveCalibrate();
				onActionUser();
			return true;
		case MENU_CALIBRATE_RAZ:
			mBubbleView.calibrateRAZ();
			mBubbleView.saveCalibrate();
			onActionUser();
			return true;
		case MENU_INFO:
			return true;
		default:
			return false;
	    }
    }    
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Stops sensor updates while hidden; startSimulation in onResume registers again.
	    if (mBubbleView != null && mSensorManager != null) {
	    	mBubbleView.stopSimulation();
	    }

            if (mWakeLock != null) {
                mWakeLock.release();
            }  	    
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    counter = 0;
            // Paired with the release in onPause, so the lock is held once per visible period.
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            
        if (mBubbleView != null && mSensorManager != null) {
	        
        	mBubbleView.startSimulation();
	    }
	}
	
	/**
	 * Custom level view: onSensorChanged stores the rotation-corrected X/Y gravity components, and
	 * onDraw paints backgrounds, bubbles, degree labels and grids from them, then invalidates
	 * itself to keep redrawing.
	 */
	class BubbleView extends View implements SensorEventListener {
		public static final String PREFS_NAME = "BubblePrefsCalibration";
		
    	private Sensor mAccelerometer;
		private float mSensorX;
		private float mSensorY;
		private float mSensorLastX;		
		private float mSensorLastY;
		private Bitmap mBgDisk;
		private Bitmap mBgHorizontal;
		private Bitmap mBgVerticale;
		private Bitmap mGrilleDisk;
		private Bitmap mGrilleHorizontal;
		private Bitmap mGrilleVerticale;
		private Bitmap mBulleAirSurface;
		private Bitmap mBulleAirHorizontal;
		private Bitmap textBox;
		private Bitmap mBulleAirVerticale;
		private Bitmap mBubbleAir0, mBulleAirDiskMargin;
		private Bitmap mBubbleAir90, mBubbleAir180, mBubbleAir270;
		private Bitmap mBulleAirX;
		/**
		 * Raw reading stored at tare time; onDraw subtracts it so the tared position reads 0.
		 * Defaults to 0 when nothing is saved.
		 */
		private float mCalibrateX;
		private float mCalibrateY;
		float gravity[], linear_acceleration[];
		float acc[];
		Rect textBounds = new Rect();	
		TextPaint textPaint ;
		/**
		 * Reused in onDraw to rotate the rim bubble toward the tilt direction.
		 */
		Matrix mRotateMatrix;
		
		public BubbleView(Context context) {
	        super(context);
			textPaint = new TextPaint();
	        textPaint.setAntiAlias(true);
	        textPaint.setTextSize(50);
	        textPaint.setTypeface(Typeface.SERIF);
	        textPaint.setTextAlign(Paint.Align.LEFT);
	        textPaint.setColor(0xff777777);

			mRotateMatrix = new Matrix();
			
			mlockNiveau = false;
			mBeepNiveau = false;
			mBeepNiveauOK = false;
			
			mSensorLastX = 0.0f;
			mSensorLastY = 0.0f;

			if (mSensorManager != null)
			{
				mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
        
		// Loads the offsets that saveCalibrate wrote under the same file and keys.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	mCalibrateX = prefs.getFloat("XTare", 0.0f);
		mCalibrateY = prefs.getFloat("YTare", 0.0f);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = true;
		// RGB_565 decodes without alpha at two bytes per pixel.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    
		// This local matrix, not the field, rotates the horizontal art by 90° to make the vertical
		// bar background, grid and bubble, then 180° and 270° for the edge pieces.
		Matrix mRotateMatrix = new Matrix();
		mRotateMatrix.setRotate(90);
		mBgDisk = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bubble_normal, opts);
		mBgHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bubble_hv, opts);
		
		mBgVerticale = Bitmap.createBitmap(mBgHorizontal, 0, 0, mBgHorizontal.getWidth(),
				mBgHorizontal.getHeight(), mRotateMatrix, false);

		mGrilleDisk = BitmapFactory.decodeResource(getResources(), R.drawable.gcenter, opts);
		mGrilleHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.ghorizontal, opts);
		mGrilleVerticale = Bitmap.createBitmap(mGrilleHorizontal, 0, 0, mGrilleHorizontal.getWidth(),
				mGrilleHorizontal.getHeight(), mRotateMatrix, false);

		mBulleAirSurface = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_normal, opts);
		mBulleAirHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_sq, opts);
		textBox = BitmapFactory.decodeResource(getResources(), R.drawable.textbox, opts);
		mBulleAirVerticale = Bitmap.createBitmap(mBulleAirHorizontal, 0, 0, mBulleAirHorizontal.getWidth(),
				mBulleAirHorizontal.getHeight(), mRotateMatrix, false);

		// One edge piece in four rotations, drawn at the ends of the bars when the tilt is large.
		mBubbleAir0 = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_margin, opts);
		mBulleAirDiskMargin = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_h, opts);
		
		mBubbleAir90 = Bitmap.createBitmap(mBubbleAir0, 0, 0, mBubbleAir0.getWidth(),
				mBubbleAir0.getHeight(), mRotateMatrix, false);
		
		mRotateMatrix.setRotate(180);
		mBubbleAir180 = Bitmap.createBitmap(mBubbleAir0, 0, 0, mBubbleAir0.getWidth(),
				mBubbleAir0.getHeight(), mRotateMatrix, false);

		mRotateMatrix.setRotate(270);
		mBubbleAir270 = Bitmap.createBitmap(mBubbleAir0, 0, 0, mBubbleAir0.getWidth(),
				mBubbleAir0.getHeight(), mRotateMatrix, false);

		// Scale the display coefficients to the size of the disk image
		float rateX = mBgDisk.getWidth() / 330.0f ;
		float rateY = mBgDisk.getHeight() / 330.0f ;

		// Example: a 660-pixel-wide disk gives rateX 2, so mCoefAffX becomes 40 and
		// mCoefAffSurfaceX becomes 34.
		mCoefAffX *= rateX;
		mCoefAffY *= rateY;

		mCoefAffSurfaceX *= rateX;
		mCoefAffSurfaceY *= rateY;

		// The matrix still holds 270° here; onDraw rebuilds this bitmap with the tilt angle
		// whenever the large-tilt branch runs.
		mBulleAirX = Bitmap.createBitmap(mBulleAirDiskMargin, 0, 0, mBulleAirDiskMargin.getWidth(),
				mBulleAirDiskMargin.getHeight(), mRotateMatrix, false);
		}

		/**
		 * Clears the offsets in memory only; call saveCalibrate to keep them.
		 */
		public void calibrateRAZ() {
			mCalibrateX = 0;
	    	mCalibrateY = 0;
		}
		
		/**
		 * Takes the latest raw reading, before any calibration or smoothing, as the new zero.
		 */
		public void calibrateTare() {
	    	mCalibrateX = mSensorX;
    		mCalibrateY = mSensorY;
		}
	    
		/**
		 * Writes both offsets with commit(), synchronously, to the file the constructor reads.
		 */
		public void saveCalibrate() {
		SharedPreferences prefs = BubbleLevel_BubbleActivity.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putFloat("XTare", mCalibrateX);
			    editor.putFloat("YTare", mCalibrateY);
		    	editor.commit();
	    	}
		}
		}
		
		@Override public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Calibrated reading: the raw sensor value minus the tare offset.
			float x = mSensorX - mCalibrateX;
			float y = mSensorY - mCalibrateY;
			float w = canvas.getWidth();
			float h = canvas.getHeight();
			
			float mDiskHeight = mBgDisk.getHeight();
			float mDiskWidth = mBgDisk.getWidth();
			
			float mHorizontalBarWidth = mBgHorizontal.getWidth();
			float mHorizontalBarHeight = mBgHorizontal.getHeight();
			
			float mBulleAirWidth = mBulleAirSurface.getHeight();
			float mBulleAirHorizontalWidth = mBulleAirHorizontal.getHeight();
			float mBulleAirHorizontalHeight = mBulleAirHorizontal.getWidth();
			float mBubbleAir0Width = mBubbleAir0.getWidth();
			float mBubbleAir0Height = mBubbleAir0.getHeight();
			
			// The space between the disk and the vertical bar is what remains of the bar length
			// after the disk and one bar thickness; if that is negative, 5 pixels are used
			// instead.
			float mRightBarMargin = mHorizontalBarWidth - mDiskHeight - mHorizontalBarHeight; 
			mRightBarMargin = (mRightBarMargin>=0) ? mRightBarMargin : 5;
			float mTopBarMargin = getResources().getDimension(R.dimen.disk_margin_top);
			float xTextbox = textBox.getWidth()/17;
			float yTextbox = mHorizontalBarWidth - mDiskHeight - textBox.getHeight();
			yTextbox = (yTextbox>=0) ? yTextbox : 1;
			
			
			// Height of the whole group (bar length plus two bar thicknesses), used to center it
			// vertically in the canvas.
			float mTotalDimension = (mHorizontalBarWidth + mHorizontalBarHeight*2);
			float mBarTopMargin = h/2 - mTotalDimension/2;
			
			// A stored value of exactly 0 counts as no history, so the bubble jumps straight to
			// the current reading.
			if (mSensorLastX == 0) {
				mSensorLastX = x;
			}
			if (mSensorLastY == 0) {
				mSensorLastY = y;
			}
			// Move the bubble a sixth of the way toward the sensor value on each frame
			float retardX = mSensorLastX;
			float retardY = mSensorLastY;

			// Example: last 0.6, reading 1.2 gives 0.6 + 0.6/6 = 0.7; changes smaller than 0.01
			// leave the value as it is.
			if (x-retardX>=0.01) {
				retardX = retardX + (x-retardX)/6;		
			}
			if (x-retardX<=-0.01) {
				retardX = retardX + (x-retardX)/6;
			}
			if (y-retardY>=0.01) {
				retardY = retardY + (y-retardY)/6;
			}
			if (y-retardY<=-0.01) {
				retardY = retardY + (y-retardY)/6;
			}
			
			mSensorLastX = retardX;
			mSensorLastY = retardY;
			
			// These degree values feed the labels, the level test and the large-tilt threshold.
			float xDegre = retardX * mCoefDegre;
			float yDegre = retardY * mCoefDegre;
			// Centers the horizontal bar's length in the canvas; the disk shares its left edge.
			float mDiskXOffset = w / 2 - mHorizontalBarWidth/2;
			
			// The disk sits below the horizontal bar, after the top-margin dimension.
			float mDiskYOffset = mTopBarMargin + mHorizontalBarHeight + mBarTopMargin;
			
			// The vertical bar sits to the right of the disk, after the right-bar margin.
			float mVertBarXOffset = mDiskXOffset + mDiskWidth + mRightBarMargin;
			
			float mHorizBarYOffset = h / 2 - mTotalDimension/2;
			

			float mDiskGroundXCenter = mDiskXOffset + mDiskWidth/2;
			float mBulleSurfaceXOffset = mDiskGroundXCenter - mBulleAirWidth/2;
			
			float mDiskGroundYCenter = mDiskYOffset + mDiskWidth/2;
			float mBubbleSurfaceYOffset = mDiskGroundYCenter - mBulleAirWidth/2;
			
			float mBulleHorizontalBarXOffset = mDiskXOffset + mHorizontalBarWidth/2 - mBulleAirHorizontalHeight/2;
			float mVertBarXCenter = mVertBarXOffset + mHorizontalBarHeight/2;
			float mBulleVerticalBarXOffset = mVertBarXCenter - mBulleAirHorizontalWidth/2;
			
			// The vertical bubble is centered along the bar's length from the disk's top; the
			// horizontal bubble is centered in the top bar's thickness.
			float mBulleVerticalBarYOffset = mDiskYOffset + mHorizontalBarWidth/2 - mBulleAirHorizontalHeight/2;
			float mBulleHorizontalBarYOffset = mBarTopMargin + mHorizontalBarHeight/2 - mBulleAirHorizontalWidth/2;
			float mAirDiskCenterMarginXOffset = mDiskGroundXCenter-mBulleAirX.getWidth()/2;
			float mAirDiskCenterMarginYOffset = mDiskGroundYCenter-mBulleAirX.getHeight()/2;
			
			// Radius, in reading units, that the disk bubble is pinned to once the tilt leaves the
			// allowed circle.
			float mCoefRayon = 7;
			
			float mDiagBulleX = retardX;
			float mDiagBulleY = retardY;
			
			double angle = 0.0;
			
			// Outside the disk radius, keep the bubble on the rim in the direction of the tilt
			if (mDiagBulleX*mDiagBulleX + mDiagBulleY*mDiagBulleY>46.24f) {

				// Squared length above 46.24 means length above 6.8. atan covers only -90° to 90°,
				// so π is added for negative x. Example: (-5, 5) gives -π/4 + π = 3π/4, which pins
				// the bubble to about (-4.95, 4.95).
				angle = Math.atan(mDiagBulleY/mDiagBulleX);
				angle = (mDiagBulleX<0) ? angle + Math.PI : angle;
				mDiagBulleX = (float)Math.cos(angle) * mCoefRayon;
				mDiagBulleY = (float)Math.sin(angle) * mCoefRayon;
			}
			// Remains 0 unless the bubble was pinned to the rim.
			float angleDeg = (float)((angle * 180)/Math.PI);

			canvas.drawBitmap(mBgDisk, mDiskXOffset, mDiskYOffset, null);
			canvas.drawBitmap(mBgVerticale, mVertBarXOffset, mDiskYOffset, null);
			canvas.drawBitmap(mBgHorizontal, mDiskXOffset, mHorizBarYOffset, null);
			canvas.drawBitmap(textBox,mDiskXOffset,mDiskYOffset + mDiskHeight + yTextbox,null);
			// Label size follows the text box image, replacing the 50 set in the constructor.
			textPaint.setTextSize(textBox.getHeight()/2);
			if(yDegre<46 && yDegre>-46)
			{
				// Rounds to the nearest 0.2: 3.37 becomes 16.85, which rounds to 17, giving 34/10
				// = 3.4. A label is hidden once its axis reaches ±46.
				String text="y="+Float.toString(((float)Math.round(yDegre*5)*2)/10)+"\u00b0";
				textPaint.getTextBounds(text,0,text.length(),textBounds);
				canvas.drawText(text,mDiskXOffset+textBox.getWidth()/2+xTextbox,mDiskYOffset+mDiskHeight+yTextbox+textBox.getHeight()*0.7f,textPaint);
			}
			if(xDegre<46 && xDegre>-46)
			{
				String text="x="+Float.toString(((float)Math.round(xDegre*5)*2)/10)+"\u00b0";
				textPaint.getTextBounds(text,0,text.length(),textBounds);
				canvas.drawText(text,mDiskXOffset+xTextbox,mDiskYOffset+mDiskHeight+yTextbox+textBox.getHeight()*0.7f,textPaint);
			}
			float xRounded;
			// With mBeepNiveau set, the level test uses the y axis only.
			if(!mBeepNiveau)
			{
				xRounded = ((float)Math.round(xDegre*5)*2)/10;
			}
			else
			{
				xRounded = 0;
			}
			float yRounded = ((float)Math.round(yDegre*5)*2)/10;
				// Counts as level when both axes read 0, or when one reads 0 while the other is
				// beyond ±45, as when the device stands on an edge.
				if(!mBeepNiveauOK&&((xRounded==0&&yRounded==0)||(xRounded==0&&(yRounded>45||yRounded<-45))||(yRounded==0&&(xRounded>45||xRounded<-45)))){
				mBeepNiveauOK = true;
			}
			// This check runs after the one above, in the same frame. It clears the flag once the
			// device leaves level: both axes within ±45 but not both 0, or one axis off 0 while the
			// other is beyond ±45.
			if(mBeepNiveauOK&&((xRounded!=0||yRounded!=0)&&(yRounded<45&&yRounded>-45&&xRounded<45&&xRounded>-45)||(xRounded!=0&&(yRounded>45||yRounded<-45))||(yRounded!=0&&(xRounded>45||xRounded<-45)))){
				mBeepNiveauOK = false;
			}
			
			// Past a combined tilt of 58 degrees the bubbles no longer travel freely; instead,
			// pinned pieces are drawn on the disk rim and at the bar ends.
			if ((Math.abs(xDegre)+Math.abs(yDegre))>=58.0f) {
				
			mRotateMatrix.reset();
			// Turns the rim piece to face the tilt angle found above.
			mRotateMatrix.setRotate(360-angleDeg+90);
			
			// A new bitmap is made on every frame that this branch runs.
			mBulleAirX = Bitmap.createBitmap(mBulleAirDiskMargin, 0, 0, mBulleAirDiskMargin.getWidth(),
					mBulleAirDiskMargin.getHeight(), mRotateMatrix, false);
				canvas.drawBitmap(mBulleAirX, mAirDiskCenterMarginXOffset+mCoefAffSurfaceX*mDiagBulleX,
						mAirDiskCenterMarginYOffset-mCoefAffSurfaceY*mDiagBulleY, null);
				for (int i = 0; i < 4; i++) {
					horizontalQuarters[i] = false;
					verticalQuarters[i] = false;
				}
				// Vertical bar: while y is within ±46 the piece follows y on the side given by the
				// sign of x (index 0 or 2); otherwise it sits at the top (1) or bottom (3) by the
				// sign of y.
				if (yDegre<=46.0f && yDegre>=-46.0f && xDegre>=0) {
					verticalQuarters[0] = true;
				}
				else {
					if (yDegre<=46.0f && yDegre>=-46.0f && xDegre<=0) {
						verticalQuarters[2] = true;
					}
					else {
						if (yDegre>0) {
							verticalQuarters[1] = true;
						}
						else {
							verticalQuarters[3] = true;
						}
					}
				}
				// Horizontal bar: the same rule with the axes swapped; 1 or 3 follow x, while 0
				// and 2 sit at the right or left end.
				if (xDegre<=46.0f && xDegre>=-46.0f && yDegre>=0) {
					horizontalQuarters[1] = true;
				}
				else {
					if (xDegre<=46.0f && xDegre>=-46.0f && yDegre<=0) {
						horizontalQuarters[3] = true;
					}
					else {
						if (xDegre>0) {
							horizontalQuarters[0] = true;
						}
						else {
							horizontalQuarters[2] = true;
						}
					}
				}

				// Pieces that follow the tilt use the same offset formula as the free bubble; the
				// others are drawn at fixed bar ends.
				if (verticalQuarters[0] == true) {
				canvas.drawBitmap(mBubbleAir90, mVertBarXOffset+
						mHorizontalBarHeight-mBubbleAir0Height,
						mBulleVerticalBarYOffset-mCoefAffY*retardY, null);	
				}
				if (verticalQuarters[1] == true) {
				canvas.drawBitmap(mBubbleAir0, mVertBarXCenter-
						mBubbleAir0Width/2, mDiskYOffset, null);	
				}
				if (verticalQuarters[2] == true) {
				canvas.drawBitmap(mBubbleAir270, mVertBarXOffset,
						mBulleVerticalBarYOffset-mCoefAffY*retardY, null);	
				}
			if (verticalQuarters[3] == true) {
				canvas.drawBitmap(mBubbleAir180, mVertBarXCenter-mBubbleAir0Width/2,
						mDiskYOffset + mHorizontalBarWidth-mBubbleAir0Height, null);	
			}
			if (horizontalQuarters[0] == true) {
				canvas.drawBitmap(mBubbleAir90, mDiskXOffset+
						mHorizontalBarWidth-mBubbleAir0Height,
						mHorizontalBarHeight/2+mBarTopMargin-mBubbleAir0Width/2, null);	
			}
			if (horizontalQuarters[1] == true) {
				canvas.drawBitmap(mBubbleAir0, mCoefAffX*retardX+mBulleHorizontalBarXOffset,
						mBarTopMargin, null);	
			}
			if (horizontalQuarters[2] == true) {
				canvas.drawBitmap(mBubbleAir270, mDiskXOffset,
						mHorizontalBarHeight/2+mBarTopMargin-mBubbleAir0Width/2, null);	
			}
			
			if (horizontalQuarters[3] == true) {
				canvas.drawBitmap(mBubbleAir180, mCoefAffX*retardX+mBulleHorizontalBarXOffset,
						mBarTopMargin+mHorizontalBarHeight-mBubbleAir0Height, null);	
			}

			}
			else 
			{
				// Normal range: the disk bubble moves on both axes (y upward on screen), the
				// vertical bubble follows y and the horizontal bubble follows x.
				canvas.drawBitmap(mBulleAirSurface, mCoefAffSurfaceX*mDiagBulleX+mBulleSurfaceXOffset,
						mBubbleSurfaceYOffset-mCoefAffSurfaceY*mDiagBulleY, null);
				canvas.drawBitmap(mBulleAirVerticale, mBulleVerticalBarXOffset,
						mBulleVerticalBarYOffset-mCoefAffY*retardY, null);
				canvas.drawBitmap(mBulleAirHorizontal, mCoefAffX*retardX+mBulleHorizontalBarXOffset,
						mBulleHorizontalBarYOffset, null);
			}

			// Grids are drawn last so their markings lie over the bubbles.
			canvas.drawBitmap(mGrilleDisk, mDiskXOffset, mDiskYOffset, null);
			canvas.drawBitmap(mGrilleVerticale, mVertBarXOffset+1, mDiskYOffset, null);
			canvas.drawBitmap(mGrilleHorizontal, mDiskXOffset, mHorizBarYOffset-1, null);

			// Schedules the next frame at once, so the view redraws as long as it is shown.
			invalidate();
		}

		@Override 
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				if (mDisplay != null) {
					// Remaps the device's axes into screen axes for the current rotation, so x
					// always runs across the screen as displayed.
					switch (mDisplay.getOrientation()) {
					case Surface.ROTATION_0:
						mSensorX = event.values[0];
						mSensorY = event.values[1];
						break;
					case Surface.ROTATION_90:
						mSensorX = -event.values[1];
						mSensorY = event.values[0];
						break;
					case Surface.ROTATION_180:
						mSensorX = -event.values[0];
						mSensorY = -event.values[1];
						break;
					default:
						mSensorX = event.values[1];
						mSensorY = -event.values[0];
					}
				} else {
					mSensorX = 0.0f;
					mSensorY = 0.0f;
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int i) {
		}
		
		/**
		 * Registers at UI rate only if both the manager and the accelerometer exist.
		 */
		public void startSimulation() {
			if (mSensorManager != null && mAccelerometer != null) {
				mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
			}
		}

		/**
		 * Removes this listener from every sensor it was registered for.
		 */
		public void stopSimulation() {
			mSensorManager.unregisterListener(this);
		}
	}
}
