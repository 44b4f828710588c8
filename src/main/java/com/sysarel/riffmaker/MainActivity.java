/*
 * Turns the screen into a two-string instrument with eight fret images per string and four play
 * buttons. Touching a fret records its position and plays the open sample for that string. Lifting
 * the finger fades the note and returns the string to the open position. The open and palm buttons
 * replay the string's current position from their own sample set. One SoundPool and one Timer are
 * shared by all of these: every new note first hands the string's previous stream to a timed fade
 * task, and the fret indices and stream ids are read and written by both the touch and click
 * handlers.
 */
package com.sysarel.riffmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.am.adlib.Ad;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the touch listener of all sixteen fret views and the click listener of the
 * four play buttons, so both handlers tell views apart by id.
 */
public class MainActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

	private SoundPool sp;

	private ImageView[] fret1;
	private ImageView[] fret2;

	/**
	 * Position n in these id arrays maps to sample index n + 1, because index 0 of each sample
	 * array is the open string.
	 */
	private static final int[] fret1Id = { R.id.button11, R.id.button12,
			R.id.button13, R.id.button14, R.id.button15, R.id.button16,
			R.id.button17, R.id.button18 };
	private static int[] fret2Id = { R.id.button21, R.id.button22,
			R.id.button23, R.id.button24, R.id.button25, R.id.button26,
			R.id.button27, R.id.button28 };
	
	private final int fret_count = 8;
	/**
	 * 0 means no fret held (open string), and 1..8 means fret view index - 1 is held. The value is
	 * used directly to index the nine-entry sample arrays.
	 */
	private int fret1_index;
	private int fret2_index;

	private ImageView b_open1;
	private ImageView b_open2;
	private ImageView b_palm1;
	private ImageView b_palm2;

	/**
	 * Stream id returned by the last play on each string. It is faded before the next play on that
	 * string, so a new note cuts the old one instead of stacking.
	 */
	private int stream1;
	private int stream2;

	/** Runs every fade task on one thread, which ends when the activity is destroyed. */
	private final Timer timer = new Timer();

	/**
	 * SoundPool sample ids, filled in onCreate in the same order as the matching resource arrays.
	 */
	private int[] open1;
	private int[] open2;
	private int[] palm1;
	private int[] palm2;

	/**
	 * Each resource array needs exactly fret_count + 1 entries, or the load loop in onCreate runs
	 * past its end.
	 */
	private final int[] open1Res = new int[] {R.raw.o_e1, R.raw.o_f1,
											  R.raw.o_f1d, R.raw.o_g1,
											  R.raw.o_g1d, R.raw.o_a1,
											  R.raw.o_a1d, R.raw.o_b1,
											  R.raw.o_c1}; 
	/**
	 * Several entries repeat resources from open1Res; each array is loaded separately, so those
	 * files get their own sample ids.
	 */
	private final int[] open2Res = new int[] {R.raw.o_a1, R.raw.o_a1d,
											  R.raw.o_b1, R.raw.o_c1,
											  R.raw.o_c1d, R.raw.o_d1,
											  R.raw.o_d1d, R.raw.o_e2,
											  R.raw.o_f2};
	private final int[] palm1Res = new int[] {R.raw.p_e1, R.raw.p_f1,
											  R.raw.p_f1d, R.raw.p_g1,
											  R.raw.p_g1d, R.raw.p_a1,
											  R.raw.p_a1d, R.raw.p_b1,
											  R.raw.p_c1}; 
	private final int[] palm2Res = new int[] {R.raw.p_a1, R.raw.p_a1d,
											  R.raw.p_b1, R.raw.p_c1,
											  R.raw.p_c1d, R.raw.p_d1,
											  R.raw.p_d1d, R.raw.p_e2,
											  R.raw.p_f2};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, which the Activity API
		// enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		
		// Runs after setContentView because it looks up the layout frames by id.
		add_banner();
		
		fret1 = new ImageView[fret_count];
		fret2 = new ImageView[fret_count];

		for (int i = 0; i < fret_count; i++) {
			fret1[i] = findViewById(fret1Id[i]);
			fret2[i] = findViewById(fret2Id[i]);
			fret1[i].setOnTouchListener(this);
			fret2[i].setOnTouchListener(this);
		}

		fret2_index = fret1_index = 0;

		b_open1 = findViewById(R.id.open1);
		b_open2 = findViewById(R.id.open2);
		b_palm1 = findViewById(R.id.palm1);
		b_palm2 = findViewById(R.id.palm2);

		b_open1.setOnClickListener(this);
		b_open2.setOnClickListener(this);
		b_palm1.setOnClickListener(this);
		b_palm2.setOnClickListener(this);

		// Allows at most 10 simultaneous streams. Fading notes stay alive for up to about 475 ms
		// and count toward that limit.
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);

		open1 = new int[fret_count + 1];
		open2 = new int[fret_count + 1];
		palm1 = new int[fret_count + 1];
		palm2 = new int[fret_count + 1];
		for (int i = 0; i < fret_count + 1; i++) {
			open1[i] = sp.load(this, open1Res[i], 1);
			open2[i] = sp.load(this, open2Res[i], 1);
			palm1[i] = sp.load(this, palm1Res[i], 1);
			palm2[i] = sp.load(this, palm2Res[i], 1);
		}
		
		
	}

	@Override
	protected void onStop() {
		Ad.onStop(this);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		Ad.onStart(this);
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Ad mAd=Ad.start(this);
		ViewGroup adSpace = findViewById(R.id.banner_layout);
		mAd.createBannerWebView(this, adSpace).start();
	}

	/**
	 * Gives the banner 50 px of height per 320 px of the shorter screen side. The two frames split
	 * the height by weight. Example: at 1080x1920, the banner gets (int)(1080 / 320 * 50) = 168
	 * and the main frame gets 1920 - 168 = 1752.
	 */
	public void add_banner() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screen_width = metrics.widthPixels;
		int screen_height = metrics.heightPixels;
		if ( screen_height < screen_width) {
			screen_width = screen_height;
		}
		int banner_height = (int) (screen_width / 320.0f * 50);

		FrameLayout main_frame = findViewById(R.id.main_layout);
		FrameLayout banner_frame = findViewById(R.id.banner_layout);

		main_frame.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, screen_height
						- banner_height));
		banner_frame.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, banner_height));
		
	}

	@Override
	public void onClick(View v) {
		// Each button fades its string's current stream over 10 ticks, then plays the selected
		// set's sample at the current fret index, or the open string when the index is 0. The play
		// call uses full volume on both channels, priority 1, no loop and normal rate.
		switch (v.getId()) {
		case R.id.open1:
			fadeStream(stream1, 10);
			stream1 = sp.play(open1[fret1_index], 1, 1, 1, 0, 1f);
			break;
		case R.id.open2:
			fadeStream(stream2, 10);
			stream2 = sp.play(open2[fret2_index], 1, 1, 1, 0, 1f);
			break;
		case R.id.palm1:
			fadeStream(stream1, 10);
			stream1 = sp.play(palm1[fret1_index], 1, 1, 1, 0, 1f);
			break;
		case R.id.palm2:
			fadeStream(stream2, 10);
			stream2 = sp.play(palm2[fret2_index], 1, 1, 1, 0, 1f);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// v is the view the gesture started on, so at most one of the two touched indices is set
		// by the search below.
		boolean result = false;

		int touchedFret1 = -1;
		int touchedFret2 = -1;

		for (int n = 0; n < fret_count; n++) {
			if (v.getId() == fret1[n].getId()) {
				touchedFret1 = n;
				break;
			} else if (v.getId() == fret2[n].getId()) {
				touchedFret2 = n;
				break;
			}
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (touchedFret1 != -1) {
				// The +1 skips index 0, which is the open string. For example, touching fret1[2]
				// plays open1[3].
				fret1_index = touchedFret1 + 1;
				stream1 = sp.play(open1[fret1_index], 1, 1, 1, 0, 1f);
				fret1[touchedFret1].setBackgroundResource(R.drawable.button11);
			}
			if (touchedFret2 != -1) {
				fret2_index = touchedFret2 + 1;
				stream2 = sp.play(open2[fret2_index], 1, 1, 1, 0, 1f);
				fret2[touchedFret2].setBackgroundResource(R.drawable.button21);
			}
			result = true;
			break;

		case MotionEvent.ACTION_UP:
			// The finger may have slid onto the other string, so the fret under it is released too.
			for (int n = 0; n < fret_count; n++) {
				// Raw coordinates are screen-relative, which matches the on-screen rectangles
				// built by inViewBounds.
				if (inViewBounds(fret1[n], (int) event.getRawX(), (int) event.getRawY())) {
					touchedFret1 = n;
				} else if (inViewBounds(fret2[n], (int) event.getRawX(), (int) event.getRawY())) {
					touchedFret2 = n;
				}
			}
			if (touchedFret1 != -1) {
				// The longer 20-tick fade gives a released note about 475 ms to die out. Resetting
				// the index makes the play buttons sound the open string again.
				fadeStream(stream1, 20);
				fret1_index = 0;
			}
			if (touchedFret2 != -1) {
				fadeStream(stream2, 20);
				fret2_index = 0;
			}
			for (int n = 0; n < fret_count; n++) {
				fret1[n].setBackgroundResource(R.drawable.button10);
				fret2[n].setBackgroundResource(R.drawable.button20);
			}

			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = true;
			break;

		// All highlights are cleared first, then only the fret under the finger is lit again. For
		// each n, string 1 is tested before string 2, and the first hit returns at once.
		case MotionEvent.ACTION_MOVE:
			float x = event.getRawX();
			float y = event.getRawY();

			for (int n = 0; n < fret_count; n++) {
				fret1[n].setBackgroundResource(R.drawable.button10);
				fret2[n].setBackgroundResource(R.drawable.button20);
			}

			for (int n = 0; n < fret_count; n++) {

				if (inViewBounds(fret1[n], (int) x, (int) y)) {
					// The note only changes when the finger enters a different fret, so small
					// moves inside one fret do not retrigger it. For example, sliding from
					// fret1[2] to fret1[3] moves the index from 3 to 4, fades the old stream and
					// plays open1[4].
					if (fret1_index != n + 1) {
						// release previous and play current
						fret1_index = n + 1;
						fadeStream(stream1, 10);
						stream1 = sp.play(open1[fret1_index], 1, 1, 1, 0, 1f);
					}
					fret1[n].setBackgroundResource(R.drawable.button11);

					result = true;
					return result;
				} else if (inViewBounds(fret2[n], (int) x, (int) y)) {
					if (fret2_index != n + 1) {
						// release previous and play current
						fret2_index = n + 1;
						fadeStream(stream2, 10);
						stream2 = sp.play(open2[fret2_index], 1, 1, 1, 0, 1f);
					}
					fret2[n].setBackgroundResource(R.drawable.button21);

					result = true;
					return result;
				}
			}
			// Off every fret, both strings return to the open position without fading, so the
			// current streams keep sounding until a later fade.
			fret1_index = 0;
			fret2_index = 0;
			result = true;
			break;

		}

		return result;
	}

	/**
	 * Each call schedules its own task on the one fade timer. The task runs every 25 ms starting at
	 * once, so time 10 stops the stream after 10 runs (about 225 ms), and time 20 stops it after
	 * about 475 ms.
	 */
	private void fadeStream(int stream, int time) {
		timer.scheduleAtFixedRate(new fadeTask(stream, time), 0, 25);
	}

	/**
	 * The drawing rect is in the view's own coordinates, so it is shifted by the view's screen
	 * location before testing raw touch points.
	 */
	private boolean inViewBounds(View view, int x, int y) {
		Rect outRect = new Rect();
		int[] location = new int[2];

		view.getDrawingRect(outRect);
		view.getLocationOnScreen(location);
		outRect.offset(location[0], location[1]);

		return outRect.contains(x, y);
	}

	/**
	 * Lowers the volume linearly as counter / max on each run. With max 10, the volumes are 1.0,
	 * 0.9 … 0.1, and the stream is stopped on the tenth run. Cancelling removes only this task, so
	 * other fades on the timer go on.
	 */
	private class fadeTask extends TimerTask {

		private int stream;
		private int max;
		private int counter;
		private float volume;

		public fadeTask(int stream, int max) {
			this.stream = stream;
			this.volume = 1f;
			this.max = max;
			counter = this.max;
		}

		@Override
		public void run() {
			volume = (float) counter / max;
			sp.setVolume(stream, volume, volume);
			counter--;
			if (counter <= 0) {
				sp.stop(stream);
				cancel();
			}
		}

	}

	@Override
	protected void onPause() {
		sp.autoPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled before the pool is released, so no further fade runs are
		// scheduled against the released pool.
		timer.cancel();
		sp.release();
		super.onDestroy();
	}

	@Override
    public void onBackPressed() {
        // Only the positive button passes on to the default back behaviour. The negative button
        // has no listener, so it just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Really Exit?")
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
 
                    public void onClick (DialogInterface dialog, int which) {
                        MainActivity.super.onBackPressed();
                    }
                }).create().show();
    }

}
