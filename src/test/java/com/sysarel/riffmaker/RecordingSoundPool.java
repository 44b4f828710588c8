/*
 * Extends Robolectric's SoundPool shadow. load records each resource id, then defers to the
 * superclass so that its playback log, which the tests query, keeps working. setVolume, stop,
 * autoPause and release only append a name to calls and do nothing else, so tests can compare the
 * exact order of those calls.
 */
package com.sysarel.riffmaker;

import android.content.Context;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Robolectric's SoundPool shadow, also recording the loads and the calls it leaves out. */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {

	/**
	 * Not synchronized; the tests expect the activity's loads to fill it.
	 */
	final List<Integer> loaded = new ArrayList<>();
	/** Written by the fade timers' threads too. */
	final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	@Implementation
	@Override
	protected int load(Context context, int resId, int priority) {
		loaded.add(resId);
		return super.load(context, resId, priority);
	}

	@Implementation
	protected void setVolume(int streamID, float leftVolume, float rightVolume) {
		// Only the left volume is recorded; the right volume and the stream id are ignored.
		calls.add("volume " + leftVolume);
	}

	@Implementation
	protected void stop(int streamID) {
		calls.add("stop");
	}

	@Implementation
	protected void autoPause() {
		calls.add("autoPause");
	}

	@Implementation
	protected void release() {
		calls.add("release");
	}
}
