package com.hg.gunsandglory2.sound;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base class for the three playback back ends; createWithSound picks one. volumeLeft/volumeRight
 * hold this player's own setting, while playingVolumeL/playingVolumeR hold that setting scaled by
 * the global Sound group volume.
 */
public abstract class AudioPlayer extends NSObject {
	
	/* OPEN SL ES availability. 
	 * This flag will be set by the AudioPlayer class during the loading of the 
	 * hg_sound.so library. This library load will only be attempted on devices
	 * with Android 2.3 or later.
	 */
	public static boolean openSLES_Available = false;
	/**
	 * Set before the load is tried, so the load of hg_sound runs at most once per process. A
	 * failed load is not retried, and openSLES_Available stays false from then on.
	 */
	private static boolean libraryChecked = false;
	
	public enum SoundType {
		Music,
		Sfx
	};
	public enum PlayerType {
		MediaPlayer,
		SoundPool
	};
	
    protected boolean isLooping;
    protected boolean isBackgroundMusic;
    protected SoundType soundType;
    protected PlayerType playerType;
    protected int resourceId;
    protected float volumeLeft;
    protected float volumeRight;
    protected float playingVolumeL;
    protected float playingVolumeR;
    
    /**
     * Search order for override files: an .ogg override wins over .mp3, which wins over .wav.
     */
    protected static final String soundTypes[] = {".ogg", ".mp3", ".wav"};
    
    //////////////////////// Static Constructor ////////////////////////////////////////////////////
    
    /** Static sound object constructor. 
     * It will attempt to create a sound of the requested type and load the audio file from the 
     * specified resource id.
     *  
     * @param type The requested player type. This parameter specifies which implementation 
     *        has to be used for the sound: a MediaPlayer, or a SoundPool (backed by OpenSL ES
     *        when the native library is available).
     * @param soundType This parameter specifies how this object relates to the global settings
     *        defined in the Sound class.
     * @param resourceId The resource id of the sounds file that shall be loaded.
     * @return A new audio object
     */
	public static final AudioPlayer createWithSound(PlayerType type, 
													SoundType soundType, 
													int resourceId) {
		
		// Below GINGERBREAD the library is never loaded, so openSLES_Available stays false there.
		if( (! libraryChecked) && (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) ) {
			try {
				libraryChecked = true;
				System.loadLibrary("hg_sound");
				AudioPlayer.openSLES_Available = true;
			} catch (UnsatisfiedLinkError ule) {
				AudioPlayer.openSLES_Available = false;
			}			
		}
		
		AudioPlayer player = null;
		// Only the SoundPool type depends on the native library. The MediaPlayer type always gets
		// a MediaPlayer back end.
		switch (type) {
			case MediaPlayer:
				player = new AudioPlayerWithMediaPlayer();
				player.init(soundType,resourceId);
				break;
			case SoundPool:
				if(AudioPlayer.openSLES_Available) {
					player = new AudioPlayerWithOpenSL();
				} else {
					player = new AudioPlayerWithSoundPool();
				}
				player.init(soundType,resourceId);
				break;
		}
		return player;
	}

	///////////////////// Volume and Sound Control APIs ///////////////////////////////////////////
	
    /**
     * Starts the sound. 
     */
    abstract void play();
    
    /**
     * Pauses the sound. If the sound is not playing, this method will have no effect. 
     */
    abstract void pause();

    /** Stop the sound. */
    abstract void stop();
    
    /** Direct volume control.
     * This method allows configuration of the player's volume settings. The sound volume can be
     * set individually for the left and right stereo channels.
     */
    public abstract void setVolume( float volumeLeft, float volumeRight ); 
    
    /**
     * Returns the left channel only, and logs a warning when the channels differ. For example, 0.8
     * / 0.4 returns 0.8.
     */
    public float getVolume() {
        if (volumeLeft != volumeRight) {
        	Log.w("AudioPlayer", "Requesting generic player volume, but channel volumes are not equal.");
        }
        return volumeLeft;
    }

    public float getVolumeLeft() {
        return volumeLeft;
    }

    public float getVolumeRight() {
        return volumeRight; 
    }

    /** Requests a volume for the player.
     * The requested value is applied by a following call to updateRequestedVolume().
     * 
     * @param volume The requested target volume.
     */
    public abstract void requestVolume(float volume);
    
    /** Commit requested volume values to the player. */
    public abstract void updateRequestedVolume();
    /**
     * Reapplies the stored per-player volume. This lets a change of Sound.volumeMusic or
     * Sound.volumeSfx take effect, because setVolume recalculates the effective volume.
     */
    public void updateVolume() {
    	setVolume(volumeLeft, volumeRight);
    }
    
    /**
     * Calculate the final, effective volume of the player. This will combine the volume settings 
     * of the audio instance with the settings from the Sound class (global per music / sfx group)
     * and set new target values for playingVolumeL and playingVolumeR.
    */
    void calculateVolume() {
    	
    	// soundType must already be set, as init does, because a switch on a null enum throws
    	// NullPointerException. Example: volumeLeft 0.5 on a Music player with Sound.volumeMusic
    	// 0.8 gives playingVolumeL 0.4.
    	playingVolumeL = volumeLeft;
    	playingVolumeR = volumeRight;		

    	switch( soundType ) {
    	case Music:
    		playingVolumeL *= Sound.volumeMusic;
    		playingVolumeR *= Sound.volumeMusic;
    		break;
    	case Sfx:
    		playingVolumeL *= Sound.volumeSfx;
    		playingVolumeR *= Sound.volumeSfx;
    		break; 
    	}        
    }
    
    /////////////////////////////// Player State Query APIs ///////////////////////////////////////

    /** Is the Player looping.
     * 
     * @return <code>true</code> if the player is playing in a loop, <code>false</code> if not.
     */
    public boolean isLooping() {
        return isLooping;
    }
    
    /** This method determines whether the player will be in looping mode. 
     *
     * @param b Indicates whether the player shall loop. <code>true</code> is looping, <code>false</code> is non-looping
     */
    public void setIsLooping( boolean b ) {
        isLooping = b;
    }

    public boolean isBackgroundMusic() {
        return isBackgroundMusic;
    }

    public void setIsBackgroundMusic(boolean b) {
        isBackgroundMusic = b;
    }

    /** Is the player - a music or an sfx player.
     * 
     * @return The type of sound that this player plays.
     */
    public SoundType soundType() {
        return soundType;
    }

    /** Returns the type of player. This might be either a MediaPlayer, or a SoundPool type of player.
     * 
     * @return The type of player of this object.
     */
    public PlayerType playerType() {
        return playerType;
    }
    
    /** Checks whether the player is currently playing. */
    public abstract boolean isPlaying();
    
	/////////////////////////// Load Functions for differnet Sources //////////////////////////////
	abstract boolean loadFromResourceId(int resourceId);
	abstract boolean loadFromLocalFileSystem(String fileName);
	abstract boolean loadFromUrl(String url);

    ///////////////////// Initialization and Destruction /////////////////////////////////////////

	abstract void init(SoundType soundType, int resourceId);
	public abstract void dispose();

	/**
	 * Search order: the override server when overrideRoot is set, otherwise the external storage
	 * override folder. The packaged resource is used when overrides are off or none of them loads.
	 * Path example: overrideRoot + "/override/" + package name + "/sound/" + entry name + ".ogg".
	 */
	final boolean loadSoundResource(int resourceId) {
        boolean done = false;
        
        if(Sound.enableOverrides) {
            String resourceName = ResHandler.getResources().getResourceEntryName(resourceId);

            if (Sound.overrideRoot != null) {
                String web_path = Sound.overrideRoot+"/override/"+ResHandler.getContext().getPackageName()+"/sound/"+resourceName;
                for (int i = 0; i < soundTypes.length; i++) {
                    String url = web_path+soundTypes[i];
                    // A URL that answers but then fails to load moves the search on to the next
                    // extension. The first successful load wins.
                    if (isURLAvailable(url)) {
						done = loadFromUrl(url);
						if(done) {
							break;
						}
                    }
                }
            } else {
                String local_path = Environment.getExternalStorageDirectory().toString()+ "/override/"+ResHandler.getContext().getPackageName()+"/sound/"+resourceName;
                for (int i = 0; i < soundTypes.length; i++) {
                	String path = local_path+soundTypes[i];
                    if (isPathAvailable(path)) 	{
						done = loadFromLocalFileSystem(path);
						if(done) break;
                    }
                }
            }
        }
        
        
		// The packaged resource is the last resort, so false means every source failed.
		if(done == false) {
			done = loadFromResourceId(resourceId);			
		}
	
		return done;
	}
	
	
	final boolean isPathAvailable(String url) {
		File file = new File(url);
		return (file.exists() && file.canRead());
	}
	
	/**
	 * Opens a real stream on the calling thread just to test reachability, then closes it. Any
	 * IOException, including MalformedURLException, gives false.
	 */
	final boolean isURLAvailable(String urlString) {
		boolean result = false;
		InputStream in = null;
		try {
			in = new URL(urlString).openStream();		
			if( in != null ) {
				result = true;
			}
		} 
		catch (IOException ex) 
		{} // exit with result = false
		finally {
			if(in != null){
				try {	in.close(); } 
				catch (IOException ex) { /* not telling anyone */	}
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return ResHandler.getResources().getResourceName(resourceId);
	}

	
	/////////////////////////// CCAction Support Methods //////////////////////////////////////////
	
	public void runAction (CCAction action) {
		// The third argument is the cocos2d paused flag, so the action starts running at once with
		// this player as its target.
		CCActionManager actManager = CCActionManager.sharedManager();
		// Attach action to this audio player 
		actManager.addAction(action, this, false);
	}

}
