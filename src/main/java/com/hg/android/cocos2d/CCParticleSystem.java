/*
 * Runs a particle emitter as a scheduled scene node. It is configured through setters or from a
 * plist dictionary, spawns particles into a fixed-size array at a set rate, ages and moves them on
 * each update, and passes each live particle's draw position to updateQuadWithParticle for
 * subclasses to render. initWithTotalParticles, called directly or through initWithDictionary,
 * must run before use, because it sizes the array, sets defaults and schedules update. Emitter
 * settings live in a mode object (emitterModeA for gravity, emitterModeB for radius) chosen by
 * emitterMode_, and each particle carries a matching per-particle mode. Live particles stay packed
 * at indices 0 to particleCount-1, and a dead one is removed by moving the last particle into its
 * slot.
 */
package com.hg.android.cocos2d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.Base64;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCTypes.ccColor4F;
import com.hg.android.cocos2d.support.CCFileUtils;
import com.hg.android.cocos2d.support.CGPointExtension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class only keeps simulation state and texture and blend settings; subclasses supply drawing
 * by overriding updateQuadWithParticle and postStep.
 */
public class CCParticleSystem extends CCNode implements CCProtocols.CCTextureProtocol
{	
    /** Different modes that a emitter can work */		
	public static enum tCCEmitterMode 
    {
        /** Uses gravity, speed, radial and tangential acceleration */
		kCCParticleModeGravity,
		/** Uses radius movement + rotation */ 
		kCCParticleModeRadius
	}

    /** @typedef tCCParticle
    Structure that contains the values of each particle
     */
    public static class tCCParticle
    {
        /**
         * Marker type for per-particle motion state: initParticle stores a tCCParticleModeA in
         * gravity mode and a tCCParticleModeB in radius mode, and update casts it back according
         * to emitterMode_.
         */
        public interface tCCParticleMode
        {}
        
        public static class tCCParticleModeA implements tCCParticleMode
        {
        	/**
        	 * Current velocity in scaled units per second; set to direction times speed at spawn
        	 * and increased by the accelerations on every update.
        	 */
        	public CGPoint	dir	= new CGPoint();

            /** Mode A: radial acceleration */
            public float    radialAccel;
            /** Mode A: tangential acceleration */
            public float    tangentialAccel;
        }
        
    	public static class tCCParticleModeB implements tCCParticleMode
    	{
            /** Mode B: radius mode */
            public float    angle;
            /**
             * Filled from a degree value converted to radians, then added to angle times dt on
             * each update.
             */
            public float    degreesPerSecond;
            /**
             * Distance from the origin of particle space, already multiplied by the content scale
             * factor.
             */
            public float    radius;
            /**
             * Change of radius per second, 0 when the emitter's end radius is the equal-to-start
             * sentinel.
             */
            public float    deltaRadius;
    	}
    	
    	/**
    	 * Position in particle space, already multiplied by the content scale factor; in gravity
    	 * mode it is integrated from dir, and in radius mode it is recomputed from angle and
    	 * radius on each update.
    	 */
    	public CGPoint          pos	            = new CGPoint();
        
        public tCCParticleMode mode;

        /** emitter position when the particle was spawned */
        public CGPoint			startPos		= new CGPoint();

        /**
         * Overwritten in initParticle by the sampled start color, then advanced by deltaColor on
         * every update.
         */
        public ccColor4F        color           = new ccColor4F();
        
        /** size */
        public float            size;
        /** delta size */
        public float            deltaSize;

        /** Remaining life of the particle */
        public float            timeToLive;
        /**
         * Advances by deltaRotation per second, so it reaches the sampled end spin when timeToLive
         * reaches zero.
         */
        public float            rotation;
        public float            deltaRotation;
        /**
         * Per-second color change, chosen so the color reaches the sampled end color when the
         * lifetime runs out.
         */
        public ccColor4F        deltaColor     = new ccColor4F();
    }
    
    public static enum tCCPositionType
    {
        /** Living particles are attached to the world and are unaffected by emitter repositioning. */
	    kCCPositionTypeFree,
	    /** Living particles are attached to world but will follow emitter repositioning.
	        Use case: Attach an emitter to an sprite, and you want that the emitter follows the sprite.
	     */
	    kCCPositionTypeRelative,
	    /** Living particles are attached to the emitter and are subject to its repositioning. */
	    kCCPositionTypeGrouped,
	};

	/**
	 * Marker type for the emitter-wide settings held in the mode field.
	 */
	public interface emitterMode
	{}

	/** Gravity mode settings */
	public static class emitterModeA implements emitterMode
	{
		/**
		 * Added to every gravity-mode particle's velocity on each update, multiplied by dt.
		 */
		public CGPoint  gravity = new CGPoint();
		/**
		 * Base speed; the sampled value is multiplied by the content scale factor in initParticle.
		 */
		public float    speed;
		public float    speedVar;
		/**
		 * Acceleration along the unit vector from the particle-space origin to the particle.
		 */
		public float    radialAccel;
		public float    radialAccelVar;
		/**
		 * Acceleration along that unit vector turned a quarter turn.
		 */
		public float    tangentialAccel;
		public float    tangentialAccelVar;
	}

	/** Radius mode settings */
	public static class emitterModeB implements emitterMode
	{
		/**
		 * initWithDictionary maps the plist's maxRadius here and its minRadius to endRadius, so
		 * particles travel from the outer radius toward the inner one.
		 */
		public float    startRadius;
		public float    startRadiusVar;
		/**
		 * Setting this to kCCParticleStartRadiusEqualToEndRadius (-1) keeps every particle's
		 * radius fixed.
		 */
		public float    endRadius;
		public float    endRadiusVar;
		/**
		 * Degrees per second; each particle converts its sampled value to radians at spawn.
		 */
		public float    rotatePerSecond;
		public float    rotatePerSecondVar;
	}

    /**
     * Allocates the point and color holders that setters such as setSourcePosition and setPosVar
     * write into component by component, so they must exist before any setter runs. tmp, radial
     * and tangential are scratch points that update reuses for every particle.
     */
    private void initVars()
    {
    	sourcePosition	= new CGPoint();
    	posVar          = new CGPoint();
        startColor      = new ccColor4F();
        startColorVar   = new ccColor4F();
        endColor        = new ccColor4F();
        endColorVar     = new ccColor4F();
    	
        currentPosition	= new CGPoint();
        tmp             = new CGPoint();
        radial          = new CGPoint();
        tangential      = new CGPoint();

        blendFunc_ = new int[2];
    }
    
    /**
     * Only allocates holders; the system cannot run until initWithTotalParticles or
     * initWithDictionary has been called.
     */
    public CCParticleSystem() 
    {
		initVars();
	}
    
    /**
     * Creates a particle system of the given class and initializes it from a plist file.
     */
    public static <T extends CCParticleSystem> T particleWithFile(Class<T> type, String plistFile)
    {
        // alloc creates an instance of the requested subclass, then initWithFile configures it
        // before it is returned as T.
        CCParticleSystem res = (CCParticleSystem)NSObject.alloc(type);
        res.initWithFile(plistFile);
        return (T) res;
    }

    @Override
    public void init()
    {
        // Blocks the generic node init, because a particle system needs a particle count to size
        // its array.
        throw new IllegalStateException("Particle.init shall not be called. Use initWithTotalParticles instead.");
    }

    /**
     * Initializes a CCParticleSystem from a plist file.
     */
    public void initWithFile(String plistFile)
    {
    	// Resolves the relative name, then reads the plist as an application asset through the
    	// resource context before passing the dictionary on.
    	String path = CCFileUtils.fullPathFromRelativePath(plistFile);
    	NSDictionary dictionary = NSDictionary.dictionaryWithAsset(ResHandler.getContext(), path);
        initWithDictionary(dictionary);
    }
    
    /**
     * Initializes a CCParticleSystem from a NSDictionary.
     * */
    public void initWithDictionary(NSDictionary dictionary)
    {
        // Must come first: it sizes the array and resets blend function, mode and flags to
        // defaults, which the values read below then override. maxParticles is read as a float and
        // truncated, so 100.0 gives 100 slots.
        initWithTotalParticles((int)dictionary.getFloatValue("maxParticles"));

        angle = dictionary.getFloatValue("angle");
        angleVar = dictionary.getFloatValue("angleVariance");

        // duration
        duration = dictionary.getFloatValue("duration");


        // blend function
        blendFunc_[0] = dictionary.getIntValue("blendFuncSource");
        // Stored as raw integers; setTexture and blendAdditive later compare them with GL10
        // constants.
        blendFunc_[1] = dictionary.getIntValue("blendFuncDestination");

        // color
        float r,g,b,a;
        // Each channel is a float; the variances read below are multiplied by a fresh random
        // factor for every particle in initParticle.
        r = dictionary.getFloatValue("startColorRed");
        g = dictionary.getFloatValue("startColorGreen");
        b = dictionary.getFloatValue("startColorBlue");
        a = dictionary.getFloatValue("startColorAlpha");
        startColor = new ccColor4F(r,g,b,a);

        r = dictionary.getFloatValue("startColorVarianceRed");
        g = dictionary.getFloatValue("startColorVarianceGreen");
        b = dictionary.getFloatValue("startColorVarianceBlue");
        a = dictionary.getFloatValue("startColorVarianceAlpha");
        startColorVar = new ccColor4F(r,g,b,a);

        r = dictionary.getFloatValue("finishColorRed");
        g = dictionary.getFloatValue("finishColorGreen");
        b = dictionary.getFloatValue("finishColorBlue");
        a = dictionary.getFloatValue("finishColorAlpha");
        endColor = new ccColor4F(r,g,b,a);

        r = dictionary.getFloatValue("finishColorVarianceRed");
        g = dictionary.getFloatValue("finishColorVarianceGreen");
        b = dictionary.getFloatValue("finishColorVarianceBlue");
        a = dictionary.getFloatValue("finishColorVarianceAlpha");
        endColorVar = new ccColor4F(r,g,b,a);

        // particle size
        startSize = dictionary.getFloatValue("startParticleSize");
        startSizeVar = dictionary.getFloatValue("startParticleSizeVariance");
        // A finishParticleSize of -1 matches kParticleStartSizeEqualToEndSize and makes particles
        // keep their start size.
        endSize = dictionary.getFloatValue("finishParticleSize");
        endSizeVar = dictionary.getFloatValue("finishParticleSizeVariance");



		// position
        setPosition(dictionary.getFloatValue("sourcePositionx"), dictionary.getFloatValue("sourcePositiony"));
        // setPosition above moves the node itself; the position variance fills posVar, which
        // spreads spawn points around sourcePosition.
        posVar.x = dictionary.getFloatValue("sourcePositionVariancex");
        posVar.y = dictionary.getFloatValue("sourcePositionVariancey");
	
        // The float type code is truncated and compared with enum ordinals, so 0 selects gravity
        // settings and 1 selects radius settings.
        this.emitterMode_ = (int) dictionary.getFloatValue("emitterType");

        // mode A
        if (emitterMode_ == tCCEmitterMode.kCCParticleModeGravity.ordinal())
        {
        	emitterModeA mode = new emitterModeA();

            // gravity
            mode.gravity.x = dictionary.getFloatValue("gravityx");
            mode.gravity.y = dictionary.getFloatValue("gravityy");

            // speed
            mode.speed = dictionary.getFloatValue("speed");
            mode.speedVar = dictionary.getFloatValue("speedVariance");

            // radial acceleration
            mode.radialAccel = dictionary.getFloatValue("radialAcceleration");
            mode.radialAccelVar = dictionary.getFloatValue("radialAccelVariance");

            // tangential acceleration
            mode.tangentialAccel = dictionary.getFloatValue("tangentialAcceleration");
            mode.tangentialAccelVar = dictionary.getFloatValue("tangentialAccelVariance");
            
            // Replaces the default emitterModeA created by initWithTotalParticles; the gravity
            // property accessors read from this object.
            this.mode = mode; // save the mode!!            
        } 
        else if (emitterMode_ == tCCEmitterMode.kCCParticleModeRadius.ordinal()) 
        {
            // or Mode B: radius movement
        	// Mode Radius

        	float maxRadius = dictionary.getFloatValue("maxRadius");
            float maxRadiusVar = dictionary.getFloatValue("maxRadiusVariance");
            float minRadius = dictionary.getFloatValue("minRadius");

            emitterModeB mode = new emitterModeB();

            // The plist's maximum radius becomes the start radius and its minimum becomes the end
            // radius with no end variance, so every particle ends at the same radius.
            mode.startRadius = maxRadius;
            mode.startRadiusVar = maxRadiusVar;
            mode.endRadius = minRadius;
            mode.endRadiusVar = 0;

            mode.rotatePerSecond = dictionary.getFloatValue("rotatePerSecond");
            mode.rotatePerSecondVar = dictionary.getFloatValue("rotatePerSecondVariance");
            
            this.mode = mode;            
    					
        }

        // life span
        life = dictionary.getFloatValue("particleLifespan");
        // The emission rate derived just below spreads the whole pool over one average lifetime:
        // 100 particles with a life of 2 seconds give 50 per second, so new particles arrive about
        // as fast as old ones expire.
        lifeVar = dictionary.getFloatValue("particleLifespanVariance");

        // emission Rate
        emissionRate = totalParticles / life;
	

	 		//Texture2D
	        String textureName = dictionary.getStringValue("textureFileName");
	        // A named image is tried first through the shared texture cache; the embedded data is
	        // decoded only when that leaves texture_ null.
	        String textureData = dictionary.getStringValue("textureImageData");
	        // for android particles-- let's assume that the textures passed are images
	        if (textureName != null)
	        {
	        	CCTexture2D textTexture = CCTextureCache.sharedTextureCache().addImage(textureName);
	        	if ( textTexture != null )
	        	{
	        		setTexture(textTexture);              
	        	}
	        }
	        
	        // Otherwise load the image from gzip compressed, base64 encoded data
	        if (texture_ == null && textureData != null)
	        {
        		// The embedded image is Base64 text over gzip-compressed bytes: it is decoded,
        		// inflated into a growing buffer, and then decoded as a bitmap.
        		byte buffer[] = Base64.decode(textureData, 0);
        		int textureLength = buffer.length;

        		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        		GZIPInputStream zip = null;
        		ByteArrayOutputStream bao = null;
        		byte unzipped[] = null;

        		try 
        		{
        			zip = new GZIPInputStream(bais);

        			bao = new ByteArrayOutputStream(1024);

        	        // Reads one byte at a time until the stream reports nothing more available.
        	        while(zip.available() != 0)
        	        {
        	        	bao.write(zip.read());
        	        }

        	    	unzipped = bao.toByteArray();

				} 
        		catch (IOException e) 
        		{
				} 
        		finally
        		{
                	// The two streams are closed separately with each failure swallowed, so one
                	// failed close does not skip the other.
                	try
                	{
                		zip.close();
                	}
                	catch (Exception e)
                	{}
                	
                	try
                	{
                		bao.close();
                	}
                	catch (Exception e)
                	{}
        		}
        		        		
        		Bitmap image = BitmapFactory.decodeByteArray(unzipped, 0, unzipped.length);
        		
        		// The bitmap is registered in the cache under the textureFileName value, and
        		// setTexture then retains it and may adjust the blend function.
        		setTexture(CCTextureCache.sharedTextureCache().addImage(image, textureName));
	        }
	}

    /** initializes a CCParticleSystem*/
    public void initWithTotalParticles(int numberOfParticles)
    {
    	// Calls CCNode's init directly, bypassing this class's own init override, which throws.
    	super.init();
    	
        totalParticles = numberOfParticles;

        // The array length is the hard capacity; setTotalParticles can lower the active limit but
        // never raise it above this size.
        particles = new tCCParticle[numberOfParticles];

        // default, active
        active = true;

        // default blend function
        blendFunc_[0] = GL10.GL_ONE;
        // ONE with ONE_MINUS_SRC_ALPHA is the pair for premultiplied alpha; setTexture changes the
        // blend function only while it still equals this pair.
        blendFunc_[1] = GL10.GL_ONE_MINUS_SRC_ALPHA;

        // default movement type;
        positionType_ = tCCPositionType.kCCPositionTypeFree;

        // by default be in mode A:
        emitterMode_ = tCCEmitterMode.kCCParticleModeGravity.ordinal();
        // Gravity mode is the default, so the gravity accessors work right after this call; the
        // radius accessors need setEmitterMode first.
        mode = new emitterModeA();

        autoRemoveOnFinish_ = false;

        // Registers update to run on each scheduler tick at priority 1.
        scheduleUpdateWithPriority(1);
    }

    @Override
    public void dealloc()
    {
    	particles = null;
    	// Releases the texture that setTexture retained before the node's own teardown runs.
    	if (texture_ != null)
    	{
    		texture_.release();
    		texture_ = null;
    	}
    	super.dealloc();
    }

    public boolean addParticle() 
    {
    	if (isFull()) 
    	{
    		return false;
    	}

    	// A new particle object goes into the first free slot just past the live range, and it is
    	// counted only after initParticle has filled it.
    	tCCParticle particle = new tCCParticle();
    	particles[particleCount] = particle;
    	
    	initParticle(particle);
    	++particleCount;
    	
    	return true;
    }

	/**
	 * Samples each per-particle value as base plus variance times CCRANDOM_MINUS1_1 and multiplies
	 * lengths by the content scale factor. Each start/end pair becomes a per-second delta by
	 * dividing by the sampled lifetime, so every value reaches its end when the particle dies.
	 */
	public void initParticle(tCCParticle particle) 
	{
		// timeToLive
		// no negative infinitevalues in this ugly world ;-)
		particle.timeToLive = Math.max(0, life + lifeVar * CCMacros.CCRANDOM_MINUS1_1());

		// position
		particle.pos.x = sourcePosition.x + posVar.x * CCMacros.CCRANDOM_MINUS1_1();
		// Example: sourcePosition.x 0, posVar.x 20 and a random factor of 0.5 give 10, which
		// becomes 20 with a content scale factor of 2.
		particle.pos.x *= CCMacros.CC_CONTENT_SCALE_FACTOR();
		particle.pos.y = sourcePosition.y + posVar.y * CCMacros.CCRANDOM_MINUS1_1();		
		particle.pos.y *= CCMacros.CC_CONTENT_SCALE_FACTOR();

		// Color
		ccColor4F start = new ccColor4F();
		start.r = startColor.r + startColorVar.r * CCMacros.CCRANDOM_MINUS1_1();
		start.g = startColor.g + startColorVar.g * CCMacros.CCRANDOM_MINUS1_1();
		start.b = startColor.b + startColorVar.b * CCMacros.CCRANDOM_MINUS1_1();
		start.a = startColor.a + startColorVar.a * CCMacros.CCRANDOM_MINUS1_1();

		ccColor4F end = new ccColor4F();
		end.r = endColor.r + endColorVar.r * CCMacros.CCRANDOM_MINUS1_1();
		end.g = endColor.g + endColorVar.g * CCMacros.CCRANDOM_MINUS1_1();
		end.b = endColor.b + endColorVar.b * CCMacros.CCRANDOM_MINUS1_1();
		end.a = endColor.a + endColorVar.a * CCMacros.CCRANDOM_MINUS1_1();

		particle.color = start;

		// Example: start alpha 1, end alpha 0 and a life of 2 seconds give -0.5 per second. A
		// particle whose lifetime was clamped to 0 is removed at its first update, before it is
		// ever drawn.
		particle.deltaColor.r = ((end.r - start.r) / particle.timeToLive);
		particle.deltaColor.g = ((end.g - start.g) / particle.timeToLive);
		particle.deltaColor.b = ((end.b - start.b) / particle.timeToLive);
		particle.deltaColor.a = ((end.a - start.a) / particle.timeToLive);

		// size
		float startS = Math.max(0, startSize + startSizeVar * CCMacros.CCRANDOM_MINUS1_1());
		// A negative sampled size is clamped to zero before scaling.
		particle.size = startS * CCMacros.CC_CONTENT_SCALE_FACTOR();

		// An endSize of -1 is a sentinel that keeps the size constant for the whole life.
		if (endSize == CCParticleSystem.kParticleStartSizeEqualToEndSize)
		{
			particle.deltaSize = 0;
		} 
		else {
			float endS = Math.max(0, endSize + endSizeVar * CCMacros.CCRANDOM_MINUS1_1());
			particle.deltaSize = ((endS * CCMacros.CC_CONTENT_SCALE_FACTOR() - particle.size)/ particle.timeToLive);
		}

		// rotation
		float startA = startSpin + startSpinVar * CCMacros.CCRANDOM_MINUS1_1();
		float endA = endSpin + endSpinVar * CCMacros.CCRANDOM_MINUS1_1();
		particle.rotation = startA;
		// Start and end spin are sampled separately, and their difference over the lifetime gives
		// the rotation rate.
		particle.deltaRotation = ((endA - startA) / particle.timeToLive);

		// position
		if (positionType_ == tCCPositionType.kCCPositionTypeFree) 
		{
			// Free mode records the node origin in world space, relative mode records the node's
			// position in its parent, and grouped mode leaves startPos at zero. update computes
			// currentPosition the same way and subtracts startPos to find how far the emitter has
			// moved since this particle spawned.
			particle.startPos.set(convertToWorldSpace(CGGeometry.CGPointZero));
			particle.startPos.mult(CCMacros.CC_CONTENT_SCALE_FACTOR());
		} else if (positionType_ == tCCPositionType.kCCPositionTypeRelative) {
			particle.startPos.set(position);
			particle.startPos.mult(CCMacros.CC_CONTENT_SCALE_FACTOR());
		}

		// direction
		float a = CCMacros.CC_DEGREES_TO_RADIANS(angle + angleVar * CCMacros.CCRANDOM_MINUS1_1());

		// Mode Gravity: A
		if (emitterMode_ == tCCEmitterMode.kCCParticleModeGravity.ordinal()) 
		{
			// The cast relies on mode holding gravity settings; setEmitterMode keeps mode and
			// emitterMode_ in step.
			emitterModeA m = (emitterModeA) mode;

			// The unit vector at the sampled angle, times the sampled scaled speed, gives the
			// start velocity: an angle of 90 and a speed of 100 give about (0, 100).
			CGPoint v = CGGeometry.CGPointMake((float) Math.cos(a), (float) Math.sin(a));
			float s = (m.speed + m.speedVar * CCMacros.CCRANDOM_MINUS1_1()) * CCMacros.CC_CONTENT_SCALE_FACTOR();

			// direction
			tCCParticle.tCCParticleModeA particlemode = new tCCParticle.tCCParticleModeA();
			particlemode.dir = CGPointExtension.ccpMult(v, s);

			// radial accel
			particlemode.radialAccel = m.radialAccel + m.radialAccelVar * CCMacros.CCRANDOM_MINUS1_1();
			particlemode.radialAccel *= CCMacros.CC_CONTENT_SCALE_FACTOR();

			// tangential accel
			particlemode.tangentialAccel = m.tangentialAccel + m.tangentialAccelVar * CCMacros.CCRANDOM_MINUS1_1();
			particlemode.tangentialAccel *= CCMacros.CC_CONTENT_SCALE_FACTOR();

			particle.mode = particlemode;
		} 
		else
		{
			// Mode Radius: B
			emitterModeB m = (emitterModeB) mode;

			// Set the default diameter of the particle from the source position
			float startRadius = m.startRadius	+ m.startRadiusVar * CCMacros.CCRANDOM_MINUS1_1();
			float endRadius = m.endRadius	+ m.endRadiusVar * CCMacros.CCRANDOM_MINUS1_1();

			startRadius *= CCMacros.CC_CONTENT_SCALE_FACTOR();
			endRadius *= CCMacros.CC_CONTENT_SCALE_FACTOR();

			tCCParticle.tCCParticleModeB particlemode = new tCCParticle.tCCParticleModeB();
			particlemode.radius = startRadius;

			// Compares the emitter's unsampled end radius with the -1 sentinel, so the radius
			// stays fixed even when endRadiusVar is nonzero.
			if (m.endRadius == CCParticleSystem.kCCParticleStartRadiusEqualToEndRadius)
			{
				particlemode.deltaRadius = 0;
			} 
			else
			{
				particlemode.deltaRadius = (endRadius - startRadius) / particle.timeToLive;				
			}

			// The spawn angle is kept in radians and advanced by degreesPerSecond times dt on each
			// update.
			particlemode.angle = a;
			particlemode.degreesPerSecond = CCMacros.CC_DEGREES_TO_RADIANS(m.rotatePerSecond + m.rotatePerSecondVar * CCMacros.CCRANDOM_MINUS1_1());

			particle.mode = particlemode;
		}
	}
    
    public void stopSystem()
    {
        // Stops emission only; living particles keep aging and are removed as their time runs out,
        // and emission resumes only after resetSystem.
        active = false;
        elapsed = duration;
        emitCounter = 0;
    }

    public void resetSystem()
    {
        // Zeroing timeToLive makes the next update remove every current particle, since
        // subtracting dt leaves each at or below zero; emission restarts with elapsed at 0.
        active = true;
        elapsed = 0;
        for (particleIdx = 0; particleIdx < particleCount; ++particleIdx)
        {
            tCCParticle p = particles[particleIdx];
            p.timeToLive = 0;
        }
    }

    /** Whether or not the system is full */
    public boolean isFull()
    {
        // Compares with the active limit, not the array length, so lowering totalParticles makes
        // the system report full sooner.
        return (particleCount == totalParticles);
    }

    /* Update after the changes occurs in the particles list. */
	public void postStep()
    {
        // hook for subclasses
    }

    @Override
    public void update(float dt)
    {
        // quantity of particles to be emitted
        if (active() && emissionRate() != 0)
        {
            // emitCounter accumulates time, and each whole interval of 1/emissionRate emits one
            // particle. Example: at 25 per second the interval is 0.04, so a 0.1 frame emits two
            // particles (0.1 and then 0.06 both exceed 0.04) and carries 0.02 into the next frame.
            float rate = 1.0f / emissionRate;
            emitCounter += dt;
            while ( particleCount < totalParticles && emitCounter > rate )
            {
                addParticle();
                emitCounter -= rate;
            }
            
            elapsed += dt;
            // A duration of -1 means emit forever; otherwise the system stops once elapsed passes
            // duration.
            if (duration != kCCParticleDurationInfinity && duration < elapsed)
            {
                stopSystem();
            }
        }

        particleIdx = 0;
        
        // Cleared first so grouped mode keeps it at zero and uses particle positions unchanged;
        // the other modes rebuild it in the same space as startPos.
        currentPosition.clear();
        if (positionType_ == tCCPositionType.kCCPositionTypeFree)
        {
            currentPosition.set(convertToWorldSpace(CGGeometry.CGPointZero));
            currentPosition.x *= CCMacros.CC_CONTENT_SCALE_FACTOR();
            currentPosition.y *= CCMacros.CC_CONTENT_SCALE_FACTOR();
        }
        else if (positionType_ == tCCPositionType.kCCPositionTypeRelative)
        {
            currentPosition.set(position);
            currentPosition.x *= CCMacros.CC_CONTENT_SCALE_FACTOR();
            currentPosition.y *= CCMacros.CC_CONTENT_SCALE_FACTOR();
        }
        
        
        // particleIdx advances only past living particles; a vacated slot is refilled from the end
        // and examined in the same pass, so each particle ages once per update.
        while (particleIdx < particleCount)
        {
            tCCParticle currentParticle = particles[particleIdx];

            // life
            currentParticle.timeToLive -= dt;

            
            // A particle whose time runs out this frame is removed without a final move, color
            // change or draw call.
            if (currentParticle.timeToLive > 0)
            {
                // Mode A: gravity, direction, tangential accel & radial accel
                if (emitterMode_ == tCCEmitterMode.kCCParticleModeGravity.ordinal())
                {
                	// The scratch points are cleared so a particle exactly at the origin gets no
                	// radial or tangential push.
                	tmp.clear();
                    radial.clear();
                    tangential.clear();

                    tCCParticle.tCCParticleModeA mode = (tCCParticle.tCCParticleModeA) currentParticle.mode;
                    emitterModeA m = (emitterModeA) this.mode;
                    
                    // radial acceleration
                    if (currentParticle.pos.x != 0 || currentParticle.pos.y != 0)
                    {
                        radial.set(currentParticle.pos);
                        radial.normalize();
                    }
                    // Turning the unit radial vector a quarter turn gives the tangential
                    // direction: position (3,4) gives radial (0.6,0.8) and tangential (-0.8,0.6).
                    tangential.set(radial);
                    radial.mult(mode.radialAccel);

                    // tangential acceleration
                    float newy = tangential.x;
                    tangential.x = -tangential.y;
                    tangential.y = newy;
                    tangential.mult(mode.tangentialAccel);

                    // Accelerations are summed and applied to velocity over dt, and the updated
                    // velocity then moves the position over dt, so velocity changes before
                    // position in each step.
                    tmp.set(radial);
                    tmp.add(tangential);
                    tmp.add(m.gravity);
                    tmp.mult(dt);
                	mode.dir.add(tmp);
                	tmp.set(mode.dir);
                    tmp.mult(dt);
                    currentParticle.pos.add(tmp);
                }
                // Mode B: radius movement
                else
                {
                    tCCParticle.tCCParticleModeB mode = (tCCParticle.tCCParticleModeB) currentParticle.mode;
                    // Update the angle and radius of the particle.
                    mode.angle += mode.degreesPerSecond * dt;
                    mode.radius += mode.deltaRadius * dt;

                    // Places the particle on a circle around the particle-space origin; the minus
                    // signs put angle 0 on the negative x side.
                    currentParticle.pos.x = -(float) Math.cos(mode.angle) * mode.radius;
                    currentParticle.pos.y = -(float) Math.sin(mode.angle) * mode.radius;
                }

                // color
                currentParticle.color.r += (currentParticle.deltaColor.r * dt);
                currentParticle.color.g += (currentParticle.deltaColor.g * dt);
                currentParticle.color.b += (currentParticle.deltaColor.b * dt);
                currentParticle.color.a += (currentParticle.deltaColor.a * dt);

                // size
            	currentParticle.size += (currentParticle.deltaSize * dt);
            	// Clamped so a shrinking particle stops at zero size instead of going negative.
            	currentParticle.size = Math.max(0, currentParticle.size);

                // angle
                currentParticle.rotation += (currentParticle.deltaRotation * dt);
                
                CGPoint newPos;
                if (positionType_ == tCCPositionType.kCCPositionTypeFree || positionType_ == tCCPositionType.kCCPositionTypeRelative)
                {
                    // The draw position is the particle position minus the emitter's movement
                    // since spawn. Example in free mode: spawned with the emitter at world x 100,
                    // emitter now at 150, particle x 10 gives a draw x of -40 from the node, which
                    // is still world x 110.
                    tmp.set(currentPosition);
                    tmp.sub(currentParticle.startPos);
                    radial.set(currentParticle.pos);
                    radial.sub(tmp);
                    // newPos points at the shared radial scratch point, which the next particle
                    // overwrites, so an override of updateQuadWithParticle must copy it if it
                    // keeps it.
                    newPos = radial;
                }
                else
                {
                    newPos = currentParticle.pos;                	
                }                

                updateQuadWithParticle(currentParticle, newPos);

                // update particle counter
                ++particleIdx;
            }
            else
            {
                // life < 0: move the last particle into this slot
                if (particleIdx != particleCount-1)
                {
                    // Swap-with-last removal keeps live particles packed at the front but does not
                    // keep their order.
                    particles[particleIdx] = particles[particleCount - 1];
                }

                --particleCount;
                
                // With autoRemoveOnFinish set, the death of the last particle unschedules the
                // system and removes it from its parent, returning before postStep.
                if (particleCount == 0 && autoRemoveOnFinish_)
                {
                    unscheduleUpdate();
                    parent().removeChild(this, true);
                    return;
                }
            }
        }
        // Runs once per update, after every particle has been aged, moved and passed to
        // updateQuadWithParticle.
        postStep();
    }

    /**
     * Receives each surviving particle with its draw position in scaled units; empty here for
     * subclasses that build render data.
     */
    public void updateQuadWithParticle(CCParticleSystem.tCCParticle particle, CGPoint newPosition)
    {
        // should be overriden
    }

    // ParticleSystem - CCTextureProtocol

	@Override    
    public void setTexture(CCTexture2D texture)
    {
    	// Releases the previous texture and keeps a retained reference to the new one, which
    	// dealloc releases again.
    	CCTexture2D oldTexture = texture_;
        if (oldTexture != null)
        {
        	oldTexture.release();
        }

        if (texture != null)
        {
            texture_ = (CCTexture2D) texture.retain();
        }
        else
        {
            texture_ = texture;
        }

        // If the new texture has No premultiplied alpha, AND the blendFunc hasn't been changed, then update it
        if (texture_ != null && ! texture.hasPremultipliedAlpha() && (blendFunc_[0] == GL10.GL_ONE && blendFunc_[1] == GL10.GL_ONE_MINUS_SRC_ALPHA))
        {
            // Example: the default ONE / ONE_MINUS_SRC_ALPHA pair switches to SRC_ALPHA /
            // ONE_MINUS_SRC_ALPHA for a texture without premultiplied alpha, while a custom pair
            // is left untouched.
            blendFunc_[0] = GL10.GL_SRC_ALPHA;
            blendFunc_[1] = GL10.GL_ONE_MINUS_SRC_ALPHA;
        }
    }

	@Override    
    public CCTexture2D texture()
    {
        return texture_;
    }

    // ParticleSystem - Additive Blending
    public void setBlendAdditive(boolean additive)
    {
        // Additive blending adds the alpha-scaled source color onto the destination; turning it
        // off restores the normal pair that suits the texture's alpha format.
        if (additive)
        {
            blendFunc_[0] = GL10.GL_SRC_ALPHA;
            blendFunc_[1] = GL10.GL_ONE;
        }
        else
        {
            if (texture_ != null && ! texture_.hasPremultipliedAlpha())
            {
                blendFunc_[0] = GL10.GL_SRC_ALPHA;
                blendFunc_[1] = GL10.GL_ONE_MINUS_SRC_ALPHA;
            }
            else
            {
                blendFunc_[0] = GL10.GL_ONE;
                blendFunc_[1] = GL10.GL_ONE_MINUS_SRC_ALPHA;
            }
        }
    }

    public boolean blendAdditive()
    {
        // True only for the exact pair that setBlendAdditive(true) sets.
        return (blendFunc_[0] == GL10.GL_SRC_ALPHA && blendFunc_[1] == GL10.GL_ONE);
    }

    // ParticleSystem - Properties of Gravity Mode
	public void setTangentialAccel(float t)
    {	
        ((emitterModeA)mode).tangentialAccel = t;
    }
	/**
	 * These gravity-mode accessors cast mode to emitterModeA and throw ClassCastException while
	 * the emitter is in radius mode.
	 */
	public float tangentialAccel()
	{
		return ((emitterModeA)mode).tangentialAccel;
	}

	public void setTangentialAccelVar(float t)
	{	
	    ((emitterModeA)mode).tangentialAccelVar = t;
	}	
	public float tangentialAccelVar()
	{
		return ((emitterModeA)mode).tangentialAccelVar;
	}
	
	public void setRadialAccel(float t)
	{	
	    ((emitterModeA)mode).radialAccel = t;
	}
	public float radialAccel()
	{
		return ((emitterModeA)mode).radialAccel;
	}

	public void setRadialAccelVar(float t)
	{	
	    ((emitterModeA)mode).radialAccelVar = t;
	}
	public float radialAccelVar()
	{
		return ((emitterModeA)mode).radialAccelVar;
	}
	
	/**
	 * Copies the components into the existing gravity point, so the caller can go on reusing g.
	 */
	public void setGravity(CGPoint g)
	{	
		((emitterModeA)mode).gravity.x = g.x;
		((emitterModeA)mode).gravity.y = g.y;
	}

	/**
	 * Returns the live point, so writing to it changes the gravity that update applies.
	 */
	public CGPoint gravity()
	{
		return ((emitterModeA)mode).gravity;
	}
	
	public void setSpeed(float f)
	{	
	    ((emitterModeA)mode).speed = f;
	}
	public float speed()
	{
		return ((emitterModeA)mode).speed;
	}

	
	public void setSpeedVar(float f)
	{	
	    ((emitterModeA)mode).speedVar = f;
	}
	public float speedVar()
	{
		return ((emitterModeA)mode).speedVar;
	}	
	
	// ParticleSystem - Properties of Radius Mode
	public void setStartRadius(float f)
	{	
	    ((emitterModeB)mode).startRadius = f;
	}
	/**
	 * These radius-mode accessors cast mode to emitterModeB and throw ClassCastException while the
	 * emitter is in gravity mode.
	 */
	public float startRadius()
	{
		return ((emitterModeB)mode).startRadius;
	}

	public void setStartRadiusVar(float f)
	{	
	    ((emitterModeB)mode).startRadiusVar = f;
	}	
	public float startRadiusVar()
	{
		return ((emitterModeB)mode).startRadiusVar;
	}
	
	/**
	 * A value of -1 (kCCParticleStartRadiusEqualToEndRadius) keeps each particle's radius
	 * constant.
	 */
	public void setEndRadius(float f)
	{	
	    ((emitterModeB)mode).endRadius = f;
	}
	public float endRadius()
	{
		return ((emitterModeB)mode).endRadius;
	}

	public void setEndRadiusVar(float f)
	{	
	    ((emitterModeB)mode).endRadiusVar = f;
	}
	public float endRadiusVar()
	{
		return ((emitterModeB)mode).endRadiusVar;
	}
	
	/**
	 * Sampled and converted per particle at spawn, so a change affects only particles spawned
	 * afterward.
	 */
	public void setRotatePerSecond(float f)
	{	
	    ((emitterModeB)mode).rotatePerSecond = f;
	}
	public float rotatePerSecond()
	{
		return ((emitterModeB)mode).rotatePerSecond;
	}

	public void setRotatePerSecondVar(float f)
	{	
	    ((emitterModeB)mode).rotatePerSecondVar = f;
	}
	public float rotatePerSecondVar()
	{
		return ((emitterModeB)mode).rotatePerSecondVar;
	}	

	public boolean active()
	{
		return active;
	}
	
	public int particleCount()
	{
		return particleCount;
	}
	
	public float duration()
	{
		return duration;
	}
	/**
	 * Seconds of emission before update calls stopSystem; kCCParticleDurationInfinity (-1) never
	 * stops.
	 */
	public void setDuration(float d)
	{
		duration = d;
	}

	/**
	 * Returns the live point read at each spawn, so mutating it moves later spawn positions.
	 */
	public CGPoint sourcePosition()
	{
		return sourcePosition;
	}
	/**
	 * Copies the components, so the caller keeps control of p.
	 */
	public void setSourcePosition(CGPoint p)
	{
		sourcePosition.x = p.x;
		sourcePosition.y = p.y;
	}

	public CGPoint posVar()
	{
		return posVar;
	}
	public void setPosVar(CGPoint p)
	{
		posVar.x = p.x;
		posVar.y = p.y;
	}
	
	public float life()
	{
		return life;
	}
	/**
	 * Changing life leaves emissionRate as it was; only initWithDictionary derives the rate from
	 * life.
	 */
	public void setLife(float f)
	{
		life = f;
	}

	public float lifeVar()
	{
		return lifeVar;
	}
	public void setLifeVar(float f)
	{
		lifeVar = f;
	}

	public float angle()
	{
		return angle;
	}

	public void setAngle(float f)
	{
		angle = f;
	}

	public float angleVar()
	{
		return angleVar;
	}

	public void setAngleVar(float f)
	{
		angleVar = f;
	}
	
	public float startSize()
	{
		return startSize;
	}

	public void setStartSize(float f)
	{
		startSize = f;
	}

	public float startSizeVar()
	{
		return startSizeVar;
	}

	public void setStartSizeVar(float f)
	{
		startSizeVar = f;
	}

	public float endSize()
	{
		return endSize;
	}

	public void setEndSize(float f)
	{
		endSize = f;
	}

	public float endSizeVar()
	{
		return endSizeVar;
	}	

	public void setEndSizeVar(float f)
	{
		endSizeVar = f;
	}
	
	public ccColor4F startColor()
	{
		return startColor;
	}	

	public void setStartColor(ccColor4F c)
	{
		startColor = new ccColor4F(c);
	}

	public ccColor4F startColorVar()
	{
		return startColorVar;
	}

	public void setStartColorVar(ccColor4F c)
	{
		startColorVar = new ccColor4F(c);
	}
	
	public ccColor4F endColor()
	{
		return endColor;
	}

	public void setEndColor(ccColor4F c)
	{
		endColor = new ccColor4F(c);
	}

	public ccColor4F endColorVar()
	{
		return endColorVar;
	}

	public void setEndColorVar(ccColor4F c)
	{
		endColorVar = new ccColor4F(c);
	}		
	
	public float startSpin()
	{
		return startSpin;
	}

	public void setStartSpin(float f)
	{
		startSpin = f;
	}

	public float startSpinVar()
	{
		return startSpinVar;
	}

	public void setStartSpinVar(float f)
	{
		startSpinVar = f;
	}
	
	public float endSpin()
	{
		return endSpin;
	}

	public void setEndSpin(float f)
	{
		endSpin = f;
	}

	public float endSpinVar()
	{
		return endSpinVar;
	}

	public void setEndSpinVar(float f)
	{
		endSpinVar = f;
	}
	
	public float emissionRate()
	{
		return emissionRate;
	}	

	/**
	 * Particles per second; 0 stops emission in update without touching active.
	 */
	public void setEmissionRate(float f)
	{
		emissionRate = f;
	}
	
	public int totalParticles()
	{
		return totalParticles;
	}	

	/**
	 * Only the limit changes, capped at the size of the particles array given to
	 * initWithTotalParticles.
	 */
	public void setTotalParticles(int i)
	{
		// Example: with a 100-slot array, setTotalParticles(150) sets 100 and
		// setTotalParticles(40) sets 40.
		totalParticles = Math.min(i, particles.length);
	}

	@Override
	public int[] blendFunc()
	{
		// Returns the internal two-element array; setBlendFunc copies into it and does not replace
		// it.
		return blendFunc_;
	}	

	@Override
	public void setBlendFunc(int[] f)
	{
		blendFunc_[0] = f[0];
		blendFunc_[1] = f[1];
	}	

	public tCCPositionType positionType()
	{
		return positionType_;
	}

	public void setPositionType(tCCPositionType t)
	{
		// Affects the startPos recorded for new particles and the offset applied in update;
		// particles already alive keep the startPos recorded when they spawned.
		positionType_ = t;
	}	
	
	public boolean autoRemoveOnFinish()
	{
		return autoRemoveOnFinish_;
	}	

	public void setAutoRemoveOnFinish(boolean b)
	{
		autoRemoveOnFinish_ = b;
	}	
	
	public void setEmitterMode( tCCEmitterMode emitterMode)
	{
		// A real change installs a fresh settings object with default values and discards the
		// previous mode's settings; setting the current mode again keeps them.
		if (emitterMode_ != emitterMode.ordinal())
		{
			emitterMode_ = emitterMode.ordinal();
			
			if (emitterMode == tCCEmitterMode.kCCParticleModeGravity)
			{
				mode = new emitterModeA();
			}
			else if (emitterMode == tCCEmitterMode.kCCParticleModeRadius)
			{
				mode = new emitterModeB();
			}
		}
	}	
	
	public tCCEmitterMode emitterMode()
	{
		// Maps the stored ordinal back to the enum, so emitterMode_ must hold 0 or 1.
		return tCCEmitterMode.values()[emitterMode_];
	}

    /**
     * All sentinels share -1: endSize, duration and the emitter's endRadius are compared with
     * them.
     */
    public static final int kParticleStartSizeEqualToEndSize = -1;
    public static final int kParticleDurationInfinity = -1;
    public static final int kCCParticleDurationInfinity = -1;
    public static final int kCCParticleStartSizeEqualToEndSize = -1;
    public static final int kCCParticleStartRadiusEqualToEndRadius = -1;

    /**
     * Set by initWithTotalParticles and resetSystem and cleared by stopSystem; update emits only
     * while it is true.
     */
    protected boolean active;

    /**
     * Number of live particles, which stay packed at indices 0 to particleCount-1.
     */
    protected int particleCount;

    // texture used to render the particles
    protected CCTexture2D texture_;

    protected CGPoint   sourcePosition;
    protected CGPoint   posVar;

    /**
     * Seconds of emission so far, which update compares with duration.
     */
    protected float elapsed;
    protected float duration;
    /**
     * Emitter origin for the current frame, recomputed in update in the same space as startPos.
     */
    private CGPoint currentPosition;

    protected ccColor4F startColor, startColorVar;
    protected ccColor4F endColor, endColorVar;

    /**
     * Scratch point reused by update for every particle to build the acceleration step and the
     * draw offset.
     */
    private CGPoint tmp;
    /**
     * radial also serves as the draw position passed to updateQuadWithParticle in free and
     * relative modes.
     */
    private CGPoint radial, tangential;
    

    /**
     * Slots past particleCount may still hold removed particles; update and resetSystem read only
     * the live range.
     */
    public tCCParticle particles[];

    /**
     * Time carried between frames toward the next emission; stopSystem resets it to 0.
     */
    protected float emitCounter;
    /**
     * Loop index shared by update and resetSystem.
     */
    public int particleIdx;

    // everytime a tick event occurs, the emitter will emit 'rate' particles.
    protected float emissionRate;

    // initial angle
    protected float angle;
    // initial angle variance
    protected float angleVar;

    protected float startSpin;
    protected float endSpin;
    protected float startSpinVar;
    protected float endSpinVar;
    protected float startSize;
    protected float endSize;
    protected float startSizeVar;
    protected float endSizeVar;

    // life, and life variation of each particle
    protected float life;
    // life variance of each particle
    protected float lifeVar;

    // max number of particles that are going to be rendered
    protected int totalParticles;

    /**
     * Source and destination blend factors, compared with GL10 constants.
     */
    protected int[] blendFunc_;

    /**
     * Holds emitterModeA or emitterModeB to match emitterMode_; the property accessors and
     * initParticle cast it to that type.
     */
    protected emitterMode mode;

    /** How the particles are emitted (Gravity or Radius) */	
    protected int emitterMode_;

    /**
     * Free by default after initWithTotalParticles.
     */
    protected tCCPositionType positionType_;
    /** the system removes itself from its parent once all particles are gone */
    protected boolean autoRemoveOnFinish_;
}
