package com.hg.gunsandglory2.sound;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.hg.android.CoreGraphics.ResHandler;

import java.util.HashMap;

/**
 * Plays samples through android.media.SoundPool, with one pool per sound category. Samples are
 * cached per resource id and shared by all instances.
 */
class AudioPlayerWithSoundPool extends AudioPlayer {
    

	private enum SoundPoolId {
		None,
		Shooting,
		Speech,
		Explosion,
		Generic,
		Movement
	}
	
	/*
	 * One SoundPool per type of sound (Speech, Shooting, Explosion, Generic).
	 */
	private static HashMap<SoundPoolId, SoundPool> loadedSoundPools = new HashMap<SoundPoolId, SoundPool>();
	
	/*
	 * As a cache to the resource system, we keep a list of all loaded 
	 * sounds. 
	 * We assume that the sounds added to the SoundPool are unique.
	 */
	private static HashMap<Integer, Integer> loadedSounds = new HashMap<Integer, Integer>();
	
	private SoundPool soundPool;
	private int soundId;
	private int streamId;
	
	/**
	 * Each play() takes a priority one lower than the one before: the first gets
	 * Integer.MAX_VALUE, the second Integer.MAX_VALUE - 1.
	 */
	private static int soundPoolPriority = Integer.MAX_VALUE; 
	
	//////////////////////// Init and Dispose //////////////////////////////////////////////////////
	
	static {
		// Maximum streams per pool are 4, 5, 2 and 4, all on STREAM_MUSIC. The last argument is
		// srcQuality, passed as 0.
		loadedSoundPools.put(SoundPoolId.Speech, new SoundPool(4,AudioManager.STREAM_MUSIC,0));
		loadedSoundPools.put(SoundPoolId.Shooting, new SoundPool(5,AudioManager.STREAM_MUSIC,0));
		loadedSoundPools.put(SoundPoolId.Explosion, new SoundPool(2,AudioManager.STREAM_MUSIC,0));
		loadedSoundPools.put(SoundPoolId.Generic, new SoundPool(4,AudioManager.STREAM_MUSIC,0));
	}
	
	@Override
	void init(SoundType soundType, int resourceId) {
        this.soundType = soundType;
        this.playerType = PlayerType.SoundPool;   
        this.resourceId = resourceId;
        this.volumeLeft = 1.0f;
        this.volumeRight = 1.0f;
        this.streamId = 0;
		// Unlike the MediaPlayer back end, the sample is loaded here rather than on first play.
		if( ! loadSoundResource(resourceId) || soundPool == null ) {
			Log.e("AudioPlayer", "Could not load AudioPlayer for resource: " + resourceId);
		}
		calculateVolume();
	}
	
	
	@Override
	boolean loadFromResourceId(int resourceId) {
		
    	/* Identify the sound by its resource name and load it into the 
    	 * matching sound pool.
    	 */
		Integer di = loadedSounds.get(resourceId);
		// The static block fills all four categories, and searchSoundPoolId only returns one of
		// them, so this lookup finds a pool.
		SoundPool sp = searchSoundPool(resourceId);
		boolean result = false;
		
		if( sp == null ) {
			Log.e("AudioPlayer", "Cannot find soundpool for " + Integer.toHexString(resourceId));
		} else {
			soundId = 0;
			if( di == null ) {
				// a soundpool has been selected for it, load a fresh sample
				// just load the file and set the soundId
				soundId = sp.load(ResHandler.getContext(), resourceId, 1);
				loadedSounds.put(resourceId, soundId);
			}
			else {
				// Just set the soundId. The sample is already loaded
				soundId = di.intValue();
			}
			soundPool = sp;
			result = (soundId != 0);
		}		
		
		return result;
	}
    
	
	@Override
	boolean loadFromLocalFileSystem(String fileName) {
		
    	/* Identify the sound by its resource name and load the file into 
    	 * the matching sound pool.
    	 */
		Integer di = loadedSounds.get(resourceId);
		SoundPool sp = searchSoundPool(resourceId);
		boolean result = false;
		
		if( sp == null ) {
			Log.e("AudioPlayer", "Cannot find soundpool for " + Integer.toHexString(resourceId));
		} else {
			soundId = 0;
			if( di == null ) {
				// a soundpool has been selected for it, load a fresh sample
				// just load the file and set the soundId
				soundId = sp.load(fileName, 1);
				loadedSounds.put(resourceId, soundId);
			} else {
				// Just set the soundId. The sample is already loaded
				soundId = di.intValue();
			}
			soundPool = sp;
			result = (soundId != 0);
		}		
		
		return result;
	}
    
	
	@Override
    boolean loadFromUrl(String url) {
		
    	/* Identify the sound by its resource name and load the url into 
    	 * the matching sound pool.
    	 */
		Integer di = loadedSounds.get(resourceId);
		SoundPool sp = searchSoundPool(resourceId);
		boolean result = false;
		
		if( sp == null ) {
			Log.e("AudioPlayer", "Cannot find soundpool for " + Integer.toHexString(resourceId));
		} else {
			soundId = 0;
			if( di == null ) {
				// a soundpool has been selected for it, load a fresh sample
				// just load the file and set the soundId
				soundId = sp.load(url, 1);
				loadedSounds.put(resourceId, soundId);
			} else {
				// Just set the soundId. The sample is already loaded
				soundId = di.intValue();
			}
			soundPool = sp;
			result = (soundId != 0);
		}		
		
		return result;
    }
    
    public void dispose(){
    }

	///////////////////// Volume and Sound Control APIs ///////////////////////////////////////////
	
    /**
     * Starts the sound. Looping is not supported.
     */
    @Override
    void play() {

    	// Playback always passes loop count 0, whatever isLooping says.
    	if( isLooping ) {
    		Log.w("AudioPlayer", "SoundPool does not support looping at the moment. Looping flag will be ignored");
    	}
    	
   		calculateVolume();
		// Rate 1.0 is normal speed. SoundPool returns stream id 0 when playback fails, which
		// isPlaying() reports as not playing.
		streamId = soundPool.play(soundId, playingVolumeL,playingVolumeR,soundPoolPriority--,0,1.0f);
    }

    /**
     * Pauses the sound by stopping its stream. 
     */
    @Override
    void pause() {
    	// Pausing stops the stream, so a later play() starts from the beginning.
    	soundPool.stop(streamId);
    	streamId = 0;
    }

    /** Stop the sound. */
    @Override
    void stop() {
    	soundPool.stop(streamId);
    	streamId = 0;
    }
    
    
    @Override
    public void setVolume( float volumeLeft, float volumeRight ) {
    	
        this.volumeLeft = volumeLeft;
        this.volumeRight = volumeRight;        
        calculateVolume();
        // Only an active stream is updated; otherwise the new volume is used by the next play().
        if( streamId != 0 ) {
        	soundPool.setVolume(streamId, playingVolumeL,playingVolumeR);
        }
    }
    
    @Override
    public void requestVolume(float volume) {}        
    
    @Override
    public void updateRequestedVolume() {}


    /** Checks whether the player is currently playing. */
    @Override
    public boolean isPlaying() {
    	return (streamId != 0);
    }

	/////////////////////////// (Static) Private Members  /////////////////////////////////////////
    
     private SoundPool searchSoundPool(int resourceId) {
    	 
    	 SoundPoolId idx = searchSoundPoolId(resourceId);
    	 
         return loadedSoundPools.get(idx);
    }
     
     private SoundPoolId searchSoundPoolId(int resourceId) {
         String resourceName = ResHandler.getResources().getResourceEntryName(resourceId);
         SoundPoolId sidx = SoundPoolId.Generic;
         
         // The entry-name prefix picks the pool: a name starting with "explosion" goes to
         // Explosion, and any unmatched name goes to Generic.
         if( resourceName.startsWith("speech")) {
        	 sidx = SoundPoolId.Speech;
         }
         else if( resourceName.startsWith("shooting") ) {
        	 sidx = SoundPoolId.Shooting;
         }
         else if( resourceName.startsWith("explosion") ) {
        	 sidx = SoundPoolId.Explosion;
         }

         return sidx;
     }
}
