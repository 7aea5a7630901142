package com.jalrorel.game.kingdom.snd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.sdk.GameProfileStart;
import com.jalrorel.sdk.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.MidpTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVibrator;

/**
 * SoundManager as Main.onCreate makes it and the scenes load it. The snd/*.ogg files are not
 * shipped, so no player is ever made: what can be seen is the vibration each effect asks for.
 */
@RunWith(MidpTestRunner.class)
public class SoundManagerTest {
	/**
	 * getMilliseconds reports the length of the last vibrate call, so an unchanged value after a
	 * call means that call did not vibrate.
	 */
	private ShadowVibrator vibrator;

	@Before
	public void start() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The profile needs storage and the profile class before newProfile can make the active
		// profile.
		GameProfileStart.start(host, 43, 1, Profile.class);
		ProfileManager.newProfile("Player");
		// The vibrator is taken from the same host that Main.context points at, so the test sees
		// the game's vibrations.
		Main.context = host;
		Main.sounds = new SoundManager();
		vibrator = shadowOf((Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void effectsVibrateByTheirTableWhileVibrationIsOn() {
		// a file that cannot be opened leaves its slot empty and loading goes on
		Main.sounds.initSounds(new ArrayList<String>(Arrays.asList(SoundManager.S_BTN_DOWN, SoundManager.S_M3_BOMB)));
		SoundManager.playSound(SoundManager.S_M3_BOMB);
		// The bomb entry vibrates for 300 ms even though its sound file never loaded.
		assertEquals(300, vibrator.getMilliseconds());
		// an effect with no entry does not vibrate
		SoundManager.playSound(SoundManager.S_ISPY_HIT);
		assertEquals(300, vibrator.getMilliseconds());

		// the sound switch does not stop vibration; the vibration switch does
		Profile.curProfile.isSoundOn = false;
		SoundManager.playSound(SoundManager.S_BTN_DOWN);
		// BTN_DOWN's entry is 100 ms, so the change shows a new vibration happened with sound off.
		assertEquals(100, vibrator.getMilliseconds());
		Profile.curProfile.isVibraOn = false;
		SoundManager.playSound(SoundManager.S_M3_BOMB);
		assertEquals(100, vibrator.getMilliseconds());
	}

	@Test
	public void soundCallsNeverBreakTheGame() {
		// before any pool is loaded, with music that cannot be opened, and with no profile
		SoundManager.pauseAll();
		SoundManager.playMusic(SoundManager.S_MUSIC1);
		SoundManager.playCurrenMusic();
		SoundManager.stopAll();
		Profile.curProfile = null;
		SoundManager.playSound(SoundManager.S_M3_BOMB);
		// Zero means no call in this test vibrated: not the music calls, and not playSound once
		// curProfile is null.
		assertEquals(0, vibrator.getMilliseconds());
	}
}
