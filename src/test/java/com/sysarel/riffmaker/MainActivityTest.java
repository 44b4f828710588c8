/*
 * Exercises MainActivity under Robolectric, with its SoundPool replaced by the RecordingSoundPool
 * shadow so that tests can read which samples were loaded and played and which volume, stop, pause
 * and release calls were made. start() builds a fresh activity for each test and pulls that shadow
 * out of the activity's "sp" field. The helpers send touch events and clicks to the board's
 * buttons. A pressed or idle fret is read from the resource id its background drawable was created
 * from. Fade timers write to the shadow from their own threads, so tests wait a fixed time before
 * checking fades.
 */
package com.sysarel.riffmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registering the shadow here makes every SoundPool the activity creates record into a
 * RecordingSoundPool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class MainActivityTest {

	/**
	 * Fret button ids of the two strings, in the order assertIdle and the tests index them.
	 */
	private static final int[] STRING1 = { R.id.button11, R.id.button12, R.id.button13,
			R.id.button14, R.id.button15, R.id.button16, R.id.button17, R.id.button18 };
	private static final int[] STRING2 = { R.id.button21, R.id.button22, R.id.button23,
			R.id.button24, R.id.button25, R.id.button26, R.id.button27, R.id.button28 };

	/**
	 * Kept so that tests can drive the lifecycle through pause, resume, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private RecordingSoundPool pool;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The private field is read by name, so renaming "sp" in MainActivity breaks every test
		// here.
		pool = Shadow.extract(ReflectionHelpers.getField(activity, "sp"));
	}

	/** Lets the fades of a test end before the next test starts. */
	@After
	public void awaitFades() throws InterruptedException {
		// A fixed wait, not a sync point; tests that call it mid-test rely on the fade having
		// finished within it.
		Thread.sleep(600);
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp")
	public void startShowsTheBoardFullScreenAboveTheBannerAndLoadsEverySound() throws Exception {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		View board = activity.findViewById(R.id.main_layout);
		for (int id : new int[] { R.id.open1, R.id.open2, R.id.palm1, R.id.palm2 }) {
			assertTrue(board.findViewById(id).isShown());
		}
		for (int n = 0; n < 8; n++) {
			assertTrue(board.findViewById(STRING1[n]).isShown());
			assertTrue(board.findViewById(STRING2[n]).isShown());
		}
		// The shorter side 720 gives a banner of 720 / 320 * 50 = 112.5, truncated to 112.
		assertEquals(1280 - 112, ((LinearLayout.LayoutParams) board.getLayoutParams()).weight, 0);
		// The two weights sum to the longer side, 1168 + 112 = 1280, so the board and the banner
		// share the height in that ratio.
		assertEquals(112, ((LinearLayout.LayoutParams) activity.findViewById(R.id.banner_layout)
				.getLayoutParams()).weight, 0);

		// Every raw resource except the feedback ones is expected as a sample; the count check
		// pins the number of load calls and the set check makes them cover exactly these
		// resources.
		Set<Integer> samples = new HashSet<>();
		for (Field sound : R.raw.class.getFields()) {
			if (!sound.getName().startsWith("feedback")) {
				samples.add(sound.getInt(null));
			}
		}
		assertEquals(36, pool.loaded.size());
		assertEquals(samples, new HashSet<>(pool.loaded));
	}

	@Test
	public void pressingAFretPlaysItsSampleAndShowsItPressed() {
		// Idle frets show button10 on string 1 and button20 on string 2; a press switches the fret
		// to button11 or button21.
		touch(R.id.button13, MotionEvent.ACTION_DOWN, 0, 0);
		assertTrue(pool.wasResourcePlayed(R.raw.o_g1));
		assertEquals(R.drawable.button11, art(R.id.button13));

		touch(R.id.button26, MotionEvent.ACTION_DOWN, 0, 0);
		assertTrue(pool.wasResourcePlayed(R.raw.o_d1d));
		assertEquals(R.drawable.button21, art(R.id.button26));
	}

	@Test
	public void releasingFadesTheNoteOutAndReturnsTheStringToOpen() throws Exception {
		touch(R.id.button24, MotionEvent.ACTION_DOWN, 0, 0);
		touch(R.id.button24, MotionEvent.ACTION_UP, 0, 0);
		// After the release every fret must be back to idle art, before the fade is checked.
		assertIdle();
		awaitFades();
		assertFade(20);

		// o_a1 is what open2 plays with no fret held, so this shows string 2 was returned to open.
		click(R.id.open2);
		assertTrue(pool.wasResourcePlayed(R.raw.o_a1));
	}

	@Test
	public void releasingOneStringLeavesTheOtherHeld() {
		touch(R.id.button22, MotionEvent.ACTION_DOWN, 0, 0);
		touch(R.id.button13, MotionEvent.ACTION_DOWN, 0, 0);
		touch(R.id.button13, MotionEvent.ACTION_UP, 0, 0);

		click(R.id.open2);
		// Two playbacks of button22's sample, one from the press and one from the pick, show that
		// string 2 stayed held.
		assertEquals(2, pool.getResourcePlaybacks(R.raw.o_b1).size());
	}

	@Test
	public void slidingPlaysTheFretUnderTheFingerAndOffEveryFretGoesBackToOpen() {
		touch(R.id.button11, MotionEvent.ACTION_DOWN, 0, 0);
		// Moves are sent to button11 with the target's screen centre, so the coordinates alone
		// pick the fret.
		slideOnto(R.id.button14);
		assertTrue(pool.wasResourcePlayed(R.raw.o_g1d));
		assertEquals(R.drawable.button10, art(R.id.button11));
		assertEquals(R.drawable.button11, art(R.id.button14));

		slideOnto(R.id.button25);
		assertTrue(pool.wasResourcePlayed(R.raw.o_d1));
		// Crossing to a string 2 fret restores string 1's last fret to idle art as well.
		assertEquals(R.drawable.button10, art(R.id.button14));
		assertEquals(R.drawable.button21, art(R.id.button25));

		slideOnto(R.id.open1);
		// Sliding onto a non-fret view leaves both strings open, so both picks play their open
		// samples.
		click(R.id.open1);
		click(R.id.open2);
		assertTrue(pool.wasResourcePlayed(R.raw.o_e1));
		assertTrue(pool.wasResourcePlayed(R.raw.o_a1));

		// Lifting the finger on string 2's fret after sliding there releases string 2.
		touch(R.id.button11, MotionEvent.ACTION_DOWN, 0, 0);
		slideOnto(R.id.button27);
		slideOnto(R.id.button27, MotionEvent.ACTION_UP);
		click(R.id.open2);
		// One o_a1 comes from the pick before this gesture and one from this pick, so the lift
		// left string 2 open.
		assertEquals(2, pool.getResourcePlaybacks(R.raw.o_a1).size());
	}

	@Test
	public void slidingWithinOneFretKeepsItsNotePlaying() {
		touch(R.id.button16, MotionEvent.ACTION_DOWN, 0, 0);
		slideOnto(R.id.button16);
		slideOnto(R.id.button16);

		assertEquals(1, pool.getResourcePlaybacks(R.raw.o_a1d).size());
		// No volume or stop call means the held note was neither faded nor restarted.
		assertTrue(pool.calls.isEmpty());
	}

	@Test
	public void pickButtonsPlayTheStringsEntryOpenOrPalmMuted() throws Exception {
		click(R.id.open1);
		awaitFades();
		// An open pick fades in 10 steps: volume 1.0, 0.9, and so on down to 0.1, then stop.
		assertFade(10);
		click(R.id.palm2);
		assertTrue(pool.wasResourcePlayed(R.raw.o_e1));
		assertTrue(pool.wasResourcePlayed(R.raw.p_a1));

		touch(R.id.button12, MotionEvent.ACTION_DOWN, 0, 0);
		touch(R.id.button27, MotionEvent.ACTION_DOWN, 0, 0);
		click(R.id.palm1);
		click(R.id.open2);
		// With button12 and button27 held, palm1 plays button12's palm-muted sample and open2
		// replays button27's sample, giving two o_e2 playbacks.
		assertTrue(pool.wasResourcePlayed(R.raw.p_f1d));
		assertEquals(2, pool.getResourcePlaybacks(R.raw.o_e2).size());
	}

	@Test
	public void resumingShowsOneBanner() {
		ViewGroup banner = activity.findViewById(R.id.banner_layout);
		assertEquals(1, banner.getChildCount());

		controller.pause().resume();
		// A pause and resume must not add a second view to the banner frame.
		assertEquals(1, banner.getChildCount());
	}

	@Test
	public void backAsksBeforeExiting() {
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Really Exit?", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog's click handling runs through the main looper, so it is idled before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingPausesEverySoundThenReleasesThePool() {
		controller.pause();
		// Nothing is playing, so pausing records only autoPause, and release follows it only at
		// stop or destroy.
		assertEquals(Arrays.asList("autoPause"), pool.calls);

		controller.stop().destroy();
		assertEquals(Arrays.asList("autoPause", "release"), pool.calls);
	}

	private void touch(int id, int action, float rawX, float rawY) {
		// The event uses the given coordinates as its x and y, with down time, event time and meta
		// state all 0.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, rawY, 0));
	}

	private void slideOnto(int id) {
		slideOnto(id, MotionEvent.ACTION_MOVE);
	}

	/** An event of the held fret, at the centre of the given view on the screen. */
	private void slideOnto(int id, int action) {
		View target = activity.findViewById(id);
		int[] location = new int[2];
		target.getLocationOnScreen(location);
		// Every slide event goes to button11, whichever view got the down event.
		touch(R.id.button11, action, location[0] + target.getWidth() / 2f,
				location[1] + target.getHeight() / 2f);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private int art(int id) {
		// The shadow of the background drawable gives the id of the resource it was created from.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private void assertIdle() {
		for (int n = 0; n < 8; n++) {
			assertEquals(R.drawable.button10, art(STRING1[n]));
			assertEquals(R.drawable.button20, art(STRING2[n]));
		}
	}

	/** The volume steps down from 1 in the given number of steps, then the stream stops. */
	private void assertFade(int steps) {
		List<String> fade = new ArrayList<>();
		for (int counter = steps; counter > 0; counter--) {
			// For example, 20 steps give "volume 1.0", "volume 0.95" and so on down to "volume
			// 0.05"; these strings must match the shadow's "volume " + leftVolume exactly.
			fade.add("volume " + (float) counter / (float) steps);
		}
		fade.add("stop");
		assertEquals(fade, pool.calls);
		// Cleared so that later assertions in the same test see only later calls.
		pool.calls.clear();
	}
}
