/*
 * Plays short sounds through a SoundPool on the alarm stream. initSounds must run first, because
 * it creates the pool, the index map and the audio manager that every other method uses. addSound
 * loads a resource and maps the caller's index to the returned sample id, and the play methods
 * look that index up. Playing an index that was never added throws NullPointerException when the
 * missing Integer is unboxed.
 */
package com.dravania.sharelens.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

public class SoundManager {
	public static int USED_SOUND_STREAM = AudioManager.STREAM_ALARM;

	private SoundPool mSoundPool;

	private HashMap<Integer, Integer> mSoundPoolMap;

	private AudioManager mAudioManager;

	private Context mContext;

	public void initSounds(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(4, USED_SOUND_STREAM, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setStreamMute(USED_SOUND_STREAM, false);
	}

	public void addSound(int index, int soundId) {
		mSoundPoolMap.put(index, mSoundPool.load(mContext, soundId, 1));
	}

	public void playSound(int index) {
		// The preference is read on every call, with a default of on, so a change takes effect
		// without calling initSounds again.
		boolean soundEnabled=PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("soundenabled", true);
		if (!soundEnabled){
			return;
		}
		mSoundPool.play(mSoundPoolMap.get(index), 0.5f, 0.5f, 1, 0, 1f);
	}
	public void playSoundAlways(int index) {
	
		Log.i("touch","playing sound "+index);
		mSoundPool.play(mSoundPoolMap.get(index), 100, 100, 1, 0, 1f);
	}
	

	public void playLoopedSound(int index) {
		float volume = mAudioManager.getStreamVolume(USED_SOUND_STREAM);
		// A loop value of -1 makes the sample repeat until it is stopped.
		mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, -1, 1f);
	}

}
