/*
 * Plays sound effects, looping music and optional vibration for the game, all through static state
 * shared by every caller. initSounds loads one MediaPlayerAdequate per asset name under snd/ and
 * maps each name to its array slot, so playSound can look a name up and also fire a vibration from
 * vibroList. Music uses a single player that pauseMusic releases while keeping currentMusicName,
 * so playCurrenMusic can rebuild it later; stopMusic forgets the name as well. A SoundManager must
 * be constructed before vibration works, because only the constructor sets mVibrator and fills
 * vibroList.
 */
package com.jalrorel.game.kingdom.snd;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.currentdata.Profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.lcdui.AndroidUtils;

public final class SoundManager {

    private static MediaPlayerAdequate music;
    private static MediaPlayerAdequate[] players;
    /**
     * Maps each sound name loaded by initSounds to its index in players; names whose player failed
     * to load are absent.
     */
    private static Hashtable<String, Integer> ids = new Hashtable<String, Integer>();

    public final static String S_MUSIC1 = "music1.ogg";
    public final static String S_M3_PICK = "m3_pick.ogg";
    public final static String S_M3_INVENTORY = "m3_inventory.ogg";
    public final static String S_M3_BOMB = "m3_bomb.ogg";
    public final static String S_M3_LIGHTNING = "m3_lightning.ogg";
    public final static String S_M3_FLARE = "m3_flare.ogg";
    public final static String S_M3_SUC_FULL = "m3_suc_full.ogg";
    public final static String S_M3_HINT = "m3_hint.ogg";
    public final static String S_M3_FLARE_PLATE = "m3_flare_plate.ogg";
    public final static String S_M3_FALL = "m3_fall.ogg";
    public final static String S_M3_COIN = "m3_coin.ogg";
    public final static String S_M3_RES_UP = "m3_res_up.ogg";
    public final static String S_M3_CHAIN_LIGHNING = "m3_chain_lighning.ogg";
    public final static String S_M3_COLORBOMB = "m3_colorbomb.ogg";
    public final static String S_M3_THAW = "m3_thaw.ogg";
    public final static String S_M3_NAPALM = "m3_napalm.ogg";
    
    public final static String S_HERO_MOVE = "hero_move.ogg";
	public final static String S_STAT01 = "stat01.ogg";
	public final static String S_STAT02 = "stat02.ogg";
    public final static String S_M3_UNBLOCK = "m3_unblock.ogg";
    public final static String S_LEVEL_START = "level_start.ogg";
    public final static String S_LEVEL_WIN = "level_win.ogg";
    public final static String S_ISPY_REMOVE_ITEM = "ispy_remove_item.ogg";
    public final static String S_ISPY_HIT = "ispy_hit.ogg";
    public final static String S_ISPY_MISS = "ispy_miss.ogg";
    
    public final static String S_MAP_RES_WOOD = "map_res00.ogg";
    public final static String S_MAP_RES_COAL = "map_res01.ogg";
    public final static String S_MAP_RES02 = "map_res02.ogg";
    public final static String S_MAP_RES03 = "map_res03.ogg";
    public final static String S_MAP_RES_GAIN = "map_res04.ogg";
    public final static String S_MAP_RES_MERCURY = "map_res05.ogg";
    public final static String S_MAP_RES06 = "map_res06.ogg";
    public final static String S_MAP_HYDRA = "map_hydra.ogg";
    public final static String S_MAP_WIZ = "map_wiz.ogg";
    public final static String S_MAP_PLANT = "map_plant.ogg";
    public final static String S_MAP_KLAUS = "map_klaus.ogg";
    public final static String S_MAP_TOWN = "map_town.ogg";
    public final static String S_MAP_DRAGON = "map_dragon.ogg";
    public final static String S_MAP_WITCH = "map_witch.ogg";
    public final static String S_REGION_COMPLETE = "region_complete.ogg";
    public final static String S_REGION01 = "region01.ogg";
    public final static String S_REGION02 = "region02.ogg";
    public final static String S_REGION03 = "region03.ogg";
    public final static String S_REGION04 = "region04.ogg";
    public final static String S_REGION05 = "region05.ogg";
    public final static String S_REGION06 = "region06.ogg";
    public final static String S_REGION07 = "region07.ogg";
    public final static String S_REGION07_BELL = "region07_bell.ogg";

    public final static String S_BTN_OVER = "btn_over.ogg";
    public final static String S_BTN_DOWN = "btn_down.ogg";
    
    public final static String S_LOAD_OK = "load_ok.ogg";
    public final static String S_OBJECTIVE_SHOW = "objective_show.ogg";
    public final static String S_OBJECTIVE_COMPLETE = "objective_complete.ogg";
    
    public final static String S_TOWN_SAWMILL = "town_sawmill.ogg";
    public final static String S_TOWN_MILL = "town_mill.ogg";
    public final static String S_TOWN_MINT = "town_mint.ogg";
    public final static String S_TOWN_SMELTERY = "town_smeltery.ogg";
    public final static String S_TOWN_SMITHY = "town_smithy.ogg";
    public final static String S_TOWN_BAKERY = "town_bakery.ogg";
    public final static String S_TOWN_BRICKYARD = "town_brickyard.ogg";
    public final static String S_TOWN_BUILD = "town_build.ogg";
    public final static String S_TOWN_CITYHALL = "town_cityhall.ogg";
    public final static String S_TOWN_MAGIC = "town_magic.ogg";
    
    /**
     * Name of the track held by the live music player; playMusic reuses that player only when
     * asked for this same name.
     */
    private static String lastMusicName = null;
    /**
     * Last track requested, kept even while music is off or paused so that playCurrenMusic can
     * start it again.
     */
    private static String currentMusicName = null;
    public SoundManager() {
		
    	mVibrator = (Vibrator) Main.context.getSystemService(Context.VIBRATOR_SERVICE);
    	// Clearing first keeps the static table to this fixed set of durations, in milliseconds,
    	// however many instances are built.
    	vibroList.clear();
    	vibroList.put(S_BTN_DOWN, 100);
    	vibroList.put(S_M3_BOMB, 300);
    	vibroList.put(S_M3_CHAIN_LIGHNING, 300);
    	vibroList.put(S_M3_COLORBOMB, 300);
    	vibroList.put(S_M3_FLARE_PLATE, 100);
    	vibroList.put(S_M3_LIGHTNING, 300);
    	vibroList.put(S_M3_NAPALM, 300);
    	vibroList.put(S_M3_PICK, 300);
    	vibroList.put(S_M3_RES_UP, 100);
		
	}
    
    public void initSounds(ArrayList<String> strings) {

		// Players from an earlier call are stopped and released before the array is replaced.
		if(players!=null)
			for(int i=0;i<players.length;i++)
				if(players[i]!=null) {
					
					if(players[i].isPlaying())
						players[i].stop();
					players[i].release();
					
				}
		
		
		ids.clear();
		players = new MediaPlayerAdequate[strings.size()];
		
        for (int i = 0; i < players.length; ++i) {
            try {
            
            	// A load failure leaves this slot null with no id, so playSound later ignores that
            	// name.
            	players[i] = new MediaPlayerAdequate(AndroidUtils.getResourceAsAssetFileDescriptor("snd/"+strings.get(i)));
            	ids.put(strings.get(i), i);
            	
            } catch (Exception e) {
            	Log.v("Sound bug",e.getMessage());
            }
        }
    }

    /**
     * Vibration length in milliseconds for each sound name that should also shake the device, for
     * example 300 for S_M3_BOMB.
     */
    private static Hashtable <String, Integer> vibroList = new Hashtable <String, Integer>();
    
    private static Vibrator mVibrator;
    
	/**
	 * Plays the named effect once from the start if it is loaded and sound is on, then vibrates if
	 * the name has a vibroList entry; vibration ignores the sound setting and depends only on
	 * isVibraOn. Any error is printed and swallowed.
	 */
	public static void playSound(String str) {

		try {
			Integer i = ids.get(str);
			
			if(i!=null)
			if(players[i]!=null && Profile.curProfile.isSoundOn) {
			    // play(0) gives a single pass, since onCompletion repeats only when loops is above
			    // 1 or equals -1.
			    players[i].play(0);            	
			}
			
			Integer vibra = vibroList.get(str);
			if(vibra!=null) 
				vibrate(vibra);        	
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Releases the music player but keeps currentMusicName, then stops every effect player; if
	 * initSounds has not run, players is null and the catch absorbs the exception.
	 */
	public static void pauseAll() {
		
        pauseMusic();
        
        try {
            
	        for(int i=0;i<players.length;i++){
	            
	            if(players[i]!=null && players[i].isPlaying()) {
	                players[i].stop();
	            }
	        }
	        
        } catch (Exception e) {
            
        }

	}
	
	public static void stopAll() {

		stopMusic();
        // stopMusic has already released the player, so the pauseMusic inside pauseAll finds music
        // null and does nothing.
        pauseAll();
        
	}
	
    public static void vibrate(int duration_in_ms) {
    	
    	if(Profile.curProfile.isVibraOn)
    		mVibrator.vibrate(duration_in_ms);
    	
    }
    
    
	/**
	 * Starts the named track looping forever when music is on; with the setting off only the name
	 * is remembered. Asking for the track already held resumes it from the beginning, because play
	 * seeks to 0; any other name replaces the player.
	 */
	public static final void playMusic(String name) {
		
		currentMusicName = name;
		if (!Profile.curProfile.isMusicOn) {
		} else if (music != null && name.equals(lastMusicName)) {
			if (!music.isPlaying()) {
				music.play(-1);
			}
		} else {
			stopMusic();
			// Set again because stopMusic just cleared it.
			currentMusicName = name;
			
			AssetFileDescriptor musicch = AndroidUtils.getResourceAsAssetFileDescriptor("snd/"+name);
			
			try {
				// If the asset cannot be prepared, music stays null and lastMusicName stays unset,
				// so the next call tries again.
				music= new MediaPlayerAdequate(musicch);	
			} catch (Exception e) {
				
			}
			
			SystemClock.sleep(5);
			if (music != null) {
				lastMusicName = name;
				music.play(-1);
			}
		}
	}
	
	public static final void playCurrenMusic() {
		if(currentMusicName!=null) playMusic(currentMusicName);
	}
	
	public static final void pauseMusic() {
		lastMusicName = null;

		try {
			
			if (music != null) {
				music.stop();
				music.release();
				music = null;
			}
			
		} catch (Exception e) {

		}
	}
	
	public static final void stopMusic() {

		lastMusicName = null;
		currentMusicName = null;
		
		pauseMusic();
		
	}
	
	
	/**
	 * MediaPlayer that drives its own repeats: play seeks to 0, onSeekComplete starts playback,
	 * and onCompletion seeks to 0 again while repeats remain. For example play(3) gives three
	 * passes as loops goes 3, 2, 1, and -1 loops until stopped.
	 */
	public static class MediaPlayerAdequate extends  MediaPlayer 
	                                                implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	    /**
	     * Debug tag
	     */
	    private static final String DEBUG_TAG = "M_P_A";
	    public int loops = 1;
	    public boolean stateReady = false;
	    /**
	     * Set by stop so that a seek already in progress does not start playback.
	     */
	    public boolean stateStoped = false;

	    public MediaPlayerAdequate(AssetFileDescriptor afd) throws IOException {
	        setDataSource (afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        setOnSeekCompleteListener(this);
	        setOnCompletionListener(this);
	        setOnPreparedListener(this);
	        // prepare() is synchronous, so the player can seek as soon as the constructor returns.
	        prepare();
	    }

	/**
	 * Play from the start
	 * @param loops_num - number of plays ("-1" for infinity)
	 */
	public void play(int loops_num) {

		this.loops = loops_num;		
		this.stateStoped = false;
		seekTo(0);		
	}

	/**
	 * Start playback once seeking is done
	 */
	@Override
	public void onSeekComplete(MediaPlayer player) {

		if (!this.stateStoped) {
			try {
				
				Thread.sleep(10);
				player.start();
				
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Set looping
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if ((this.loops > 1 || this.loops == -1) && !this.stateStoped) {
			
			// -1 is never decremented, so it repeats until stopped.
			if(this.loops > 1) this.loops--;
			
			mp.seekTo(0);
			
		}
	}

	/**
	 * Mark as prepared
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
	
		this.stateReady = true;
	
	}

	/**
	 * Stop playing
	 */
	@Override
	public void stop() {
		// Pauses instead of calling MediaPlayer.stop, so the player stays prepared and a later
		// play can simply seek and start again.
		this.stateStoped = true;
		this.pause();

	}

	@Override
	public void release() {
		this.stateReady = false;
		super.release();
	}
}
	
}
