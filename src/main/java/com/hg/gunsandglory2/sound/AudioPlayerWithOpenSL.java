package com.hg.gunsandglory2.sound;

import android.util.Log;

import com.hg.android.CoreGraphics.ResHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Plays samples through native OpenSL ES pools from hg_sound. This class is only instantiated
 * after that library has loaded, which its static block and native methods require.
 */
public class AudioPlayerWithOpenSL extends AudioPlayer {

	/* Declare the various SoundPool IDs used for the different types of sounds */
	private enum SoundPoolId {
		None,
		Shooting,
		Speech,
		Explosion,
		Generic,
		Movement
	}
	
	/*
	 * Native sound pools for the different types of sounds
	 * (Shooting, Speech, Explosion, Generic).
	 */
	private static int POOL_ID_SPEECH = 0;
	private static int POOL_ID_SHOOTING = 1;
	private static int POOL_ID_EXPLOSION = 2;
	private static int POOL_ID_GENERIC = 3;
	/**
	 * Total native players requested. The full split below uses exactly this many: 4 + 5 + 2 + 4 =
	 * 15.
	 */
	private static final int MAX_STREAMS = 15;
	
	/*
	 * Handles of the native sound pools 
	 */
	private static HashMap<SoundPoolId, Long> loadedSoundPools = new HashMap<SoundPoolId, Long>();
	
	/*
	 * As a cache to the resource system, we keep a list of all loaded sound ids. 
	 */
	private static HashMap<Integer, Integer> loadedSounds = new HashMap<Integer, Integer>();
	
	private long soundPool;
	/*
	 * The soundId is here to distinguish the sample. To play the sample, the 
	 * streamId then relates to the number of the stream that is playing the sample.
	 */
	private int soundId;
	private int streamId;
	
	//////////////////////// Init and Dispose //////////////////////////////////////////////////////
	
	static {
		int bufferDuration = 5;
		int sampleRate = 22050;
		int channels = 1;

		// alloc channel buffers
		int poolSize = jniAllocateNativePlayers(MAX_STREAMS,bufferDuration,sampleRate,channels);
		// With fewer players than requested, only Generic exists, and searchSoundPoolId then
		// routes every sound there.
		if( poolSize < MAX_STREAMS ) {
			// fewer players than requested: put all of them into the generic pool
			loadedSoundPools.put(SoundPoolId.Generic, jniAlloc(poolSize));
		}
		else {
			loadedSoundPools.put(SoundPoolId.Speech, jniAlloc(4));
			loadedSoundPools.put(SoundPoolId.Shooting, jniAlloc(5));
			loadedSoundPools.put(SoundPoolId.Explosion, jniAlloc(2));
			loadedSoundPools.put(SoundPoolId.Generic, jniAlloc(4));
		}

	}

	/**
	 * Pools are released before the engine is shut down, and the map is emptied so no released
	 * handle stays reachable.
	 */
	static void shutdownEngine()
	{
		for( long l : loadedSoundPools.values() ) {
			jniRelease( l );
		}
		loadedSoundPools.clear();
		jniShutdown();
	}
	
	@Override
	void init(SoundType soundType, int resourceId) {
        this.soundType = soundType;
        this.playerType = PlayerType.SoundPool;   
        this.resourceId = resourceId;
        this.volumeLeft = 1.0f;
        this.volumeRight = 1.0f;
        // -1 means no pool. It stays -1 unless loadFromResourceId finds one.
        this.soundPool = -1; // error case magic initialization
		if( ! loadSoundResource(resourceId) || soundPool == -1 ) {
			Log.e("AudioPlayer", "Could not load AudioPlayer for resource: " + Integer.toHexString(resourceId));
		}
		calculateVolume();
	}
	
	@Override
	public void dispose() {}
	
	@Override
	boolean loadFromResourceId(int resourceId) {

		Integer di = loadedSounds.get(resourceId);
		long sp = searchSoundPool(resourceId);
		boolean result = false;
		
		if( sp == -1 ) {
			Log.e("AudioPlayer", "Cannot find soundpool for " + Integer.toHexString(resourceId));
		} else {
			soundId = 0;
			if( di == null ) {
				// a soundpool has been selected for it, load a fresh sample
				// just load the file and set the soundId
				InputStream is = null;
				ByteArrayOutputStream os = null;
				
				try {
					// Reads the raw resource in 1024-byte chunks until read() returns -1.
					// available() only sizes the initial buffer.
					byte[] fragment = new byte[1024];
					is = ResHandler.getResources().openRawResource(resourceId);
					os = new ByteArrayOutputStream(is.available());
					int readLength = 0;
					while( readLength >= 0 ) {
						readLength = is.read(fragment, 0, 1024);
						if( readLength >= 0 ) {
							os.write(fragment,0,readLength);
						}
					}
					// The whole encoded file is handed to the native layer. A returned id of 0
					// counts as failure but is cached as well, so later players of this resource
					// also report failure without reloading.
					soundId = jniLoad(sp, os.toByteArray());
					loadedSounds.put(resourceId, soundId);
				} catch (IOException ex) {
					Log.e("AudioPlayer", "Cannot load sound resource " + Integer.toHexString(resourceId), ex);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception ex) {
							//No one is listening...
						}
					}
					
					if (os != null) {
						try {
							os.close();
						} catch (Exception ex) {
							//No one is listening...
						}
					}
				}
			} else {
				// Just set the soundId. The native layer is already prepared to playback it
				soundId = di;
			}
			soundPool = sp;
			result = (soundId != 0);
		}		
		
		return result;
	}
    
	
	/**
	 * Only packaged resources are supported here, so overrides always fall back to
	 * loadFromResourceId.
	 */
	@Override
	boolean loadFromLocalFileSystem(String fileName) {
		// local files are not supported by OpenSL ES
		return false;        
	}
    
	
	@Override
    boolean loadFromUrl(String url) {
		// URLs are not supported by OpenSL ES
		return false;
    }

	///////////////////// Volume and Sound Control APIs ///////////////////////////////////////////
	
    /**
     * Starts the sound. 
     */
    @Override
    void play() {
   		calculateVolume();
		// A stream id of 0 is what isPlaying() and stop() treat as not playing.
		streamId = jniPlay(soundPool, soundId, playingVolumeL, playingVolumeR);
    }

    /**
     * Pauses the sound. If the sound is not playing, this method will have no effect. 
     */
    @Override
    void pause() {
    	// Pausing stops the stream, so a later play() starts the sample from the beginning.
    	if( streamId != 0 ) {
    		jniStop(soundPool, streamId);
    	}
    	streamId = 0;
    }

    /** Stop the sound. If the sound is not playing, this method will have no effect. */
    @Override
    void stop() {
    	if( streamId != 0 ) {
    		jniStop(soundPool, streamId);
    	}
    	streamId = 0;
    }
    
    
    @Override
    public void setVolume( float volumeLeft, float volumeRight ) {
    	
        this.volumeLeft = volumeLeft;
        this.volumeRight = volumeRight;        
        calculateVolume();
    }
    
    /**
     * Requested volumes are ignored by this back end.
     */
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
    
     private long searchSoundPool(int resourceId) {
    	SoundPoolId idx = searchSoundPoolId(resourceId);
        return loadedSoundPools.get(idx);
    }
     
     private SoundPoolId searchSoundPoolId(int resourceId) {
         String resourceName = ResHandler.getResources().getResourceEntryName(resourceId);
         SoundPoolId sidx = SoundPoolId.Generic;
         
         if( resourceName.startsWith("speech")) {
        	 sidx = SoundPoolId.Speech;
         }
         else if( resourceName.startsWith("shooting") ) {
        	 sidx = SoundPoolId.Shooting;
         }
         else if( resourceName.startsWith("explosion") ) {
        	 sidx = SoundPoolId.Explosion;
         }
         else {
        	 sidx = SoundPoolId.Generic;         	 
         }

         // Falls back to Generic when the category pool was not allocated.
         if( loadedSoundPools.containsKey(sidx) ) 
         {
        	 return sidx;
         }
         else
         {
        	 return SoundPoolId.Generic;
         }         
     }

 	///////////////////////// Native Methods //////////////////////////////////////////////////////
 
	native static int jniAllocateNativePlayers(int maxStreams, int channelSize, int samplingRate, int channelsPerStream);
	native static long jniAlloc(int maxStreams);
	native static void jniRelease(long soundPool);
	native static void jniShutdown();
	
	native static int jniLoad(long soundPool, byte[] data);
	native static int jniPlay(long soundPool, int soundId, float volumeLeft, float volumeRight);
	native static void jniStop(long soundPool, int streamId);
	native static void jniPause(long soundPool, int streamId);	
}
