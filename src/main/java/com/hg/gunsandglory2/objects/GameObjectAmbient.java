/*
 * Builds a map building from a level dictionary and runs its ambient animations, explosions and
 * destruction. initWithDictionary chooses the building's sprite frame and adds a hidden ruins
 * child. It places the building, registers collision circles from GameConfig, and adds a flag for
 * factories plus smoke or light overlays chosen by frame name. isHit arms a run of explosions that
 * update spends at a fixed interval, each placed at a random collision circle. isDestroyed starts
 * a countdown during which update plays the death animation once and then calls setDestroyed,
 * which shows the ruins. handleEvent pauses or resumes the sprite children's actions.
 */
package com.hg.gunsandglory2.objects;

import android.os.Message;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCAction.CCRepeatForever;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCAnimate;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCRepeat;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.collision.CollisionObject;
import com.hg.gunsandglory2.collision.CollisionObjectCircle;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.fx.AnimationFactory;
import com.hg.gunsandglory2.fx.FxAnimation.CCAnimateEx;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.savegame.Annotation;

import java.util.ArrayList;

public class GameObjectAmbient extends GameObject {
	
	/**
	 * Every extra animation child carries this tag, so setDestroyed can find and remove all of
	 * them by tag alone.
	 */
	private static final int AMBIENT_ANIMATION_TAG = 2;
	
	/**
	 * Used for the flag sprite, where type is the flag name, so setCollisionBox looks up collision
	 * data under that name.
	 */
	public static GameObjectAmbient createWithSprite(CCSprite s, String type) {
		GameObjectAmbient ambient = new GameObjectAmbient();
		ambient.initWithSprite(s, type);
		return ambient;	
	}

	/**
	 * Init object with sprite
	 * @param s
	 * @param type
	 */
	public void initWithSprite(CCSprite s, String type) {
		// Only texture, rect, position and anchor are taken from s; the collision circles are then
		// looked up by type.
		this.initWithTexture(s.texture());
		this.setTextureRect(s.textureRect());
		this.setPosition(s.position);
		this.setAnchorPoint(s.anchorPoint());

		setCollisionBox(type);
	}

	/**
	 * Objekte sind Gebäude auf der Map; sie erzeugen ihr Sprite, ihre Ruine,
	 * ihre Kollisionsdaten und ihre Zusatzanimationen aus dem Dictionary.
	 */
	@Override
	public void initWithDictionary(NSDictionary data, Level level, BackgroundMap map) {
		super.initWithDictionary(data, level, map);
		
		// This frame name serves as the collision lookup key further down and also selects the
		// extra animations by exact match.
		sprite = data.getStringValue("sprite");
		
		/**
		 * Sprite aus dem Sprite-Frame-Cache
		 */
		initWithSpriteFrameName(sprite);
		
		destroyed = data.getStringValue("destroyed");
		ruinsOffsetY = 0;
		
		/////////////////////////////////////////////////////////////
		// get ruins gfx adn destruction offset
		if (destroyed == null || destroyed.equals("")){
			// A missing or empty ruins name falls back to the default crater frame.
			destroyed = DEFAULT_RUINS_GFX;
		}
		
		if (destroyed.equals(DEFAULT_RUINS_GFX)) {
			// Only the default ruins frame is lowered by 24 units below the building's centre.
			ruinsOffsetY = -24;
		}
		/////////////////////////////////////////////////////////////
		
		// Left top corner anchor
		// width and height could be 0 when placed in "object_layer"
		destructionSprite = new GameObject();
		destructionSprite.initWithSpriteFrameName(destroyed);
		destructionSprite.setVisible(false);
		
		destructionSprite.setAnchorPoint(0.5f, 0.5f);
		// The ruins are centred in the building's content; for example, a 64x48 building with the
		// default frame places them at (32, 0).
		destructionSprite.setPosition(contentSize().width / 2, contentSize().height / 2 + ruinsOffsetY);
		
		addChild(destructionSprite, 1);
		
		int imageWidth = data.getIntValue("width");
		int imageHeight = data.getIntValue("height");
		
		float x, y;
		
		// objects on object_layer
		if (imageWidth == 0 && imageHeight == 0) {
			// Both sizes zero means an object_layer entry: x and y are a left bottom corner, so
			// half the content size is added.
			x = data.getFloatValue("x") + contentSize().width / 2; // Left bottom corner
			y = data.getFloatValue("y") + contentSize().height / 2; 
		}
		// objects on damage_layer
		else {
			// Otherwise the tile size scaled by the anchor is added; for example, a 32x32 tile
			// with anchor (0.5, 0.5) shifts by (16, 16).
			x = data.getFloatValue("x") + map.tileSize().width * anchorPoint().x;
			y = data.getFloatValue("y") + map.tileSize().height * anchorPoint().y;
		}
		
		// Left bottom corner anchor
		setPosition(x, y);
		
		// Without this, update never runs, so neither the explosions nor the destruction countdown
		// would advance.
		scheduleUpdate();
		
		// If no collision data exists for this frame name, objectData stays null, no circles are
		// added and the flag block below is skipped.
		setCollisionBox(sprite);
		
		// Add to Map
		CCLayer layer = BackgroundMap.currentMap().craterLayer();
		
		// A building that is already a ruin gets its crater at once. String.replace rewrites every
		// "ruin" in the name, and a z-order of 10000 - y draws lower objects in front (y = 300
		// gives 9700).
		if (sprite.contains("_ruin.png")) {
			CCSprite sp = CCSprite.spriteWithSpriteFrameName(sprite.replace("ruin", "ruin_crater"));
			sp.setPosition(this.position.x, this.position.y);
			layer.addChild(sp, (int)(10000.0f - position.y));
		}
		
		/**
		 * Fabriken mit Flaggen-Offset bekommen eine animierte Flagge der Spielerfraktion
		 */
		if (objectData != null && objectData.flagOffset != null && this instanceof GameObjectFactory) {
			flagAnimation = new CCAnimation();

			// start the flag frames at a random frame
			int number = CGGeometry.rand.nextInt(6);
			int[] array = new int[6];
			for (int i = 0; i < 6; i++){
				array[i] = number;
				number++;
				if (number > 5){
					number = 0;
				}
			}

			// Frames are named FLAG_NAME_1.png to FLAG_NAME_6.png, because each index is shifted
			// by one.
			initFlagAnimationFramesWithName(Level.sharedInstance().playerFraction.FLAG_NAME,array);
			
			// 0.15 seconds per frame, looped forever by the repeat action below.
			flagAnimation = CCAnimation.animationWithFrames(CCAnimation.class, flagAnimationFrames, 0.15f);
			
			CCAnimateEx flagAnim = CCAnimateEx.actionWithAnimation(CCAnimateEx.class, flagAnimation);
			CCRepeatForever repeatAction = CCRepeatForever.actionWithAction(CCRepeatForever.class, flagAnim);
			
			// The flag is added to the map rather than to this node, so its position is in map
			// coordinates: the building position plus flagOffset.
			flagAnimationSprite = GameObjectAmbient.createWithSprite(CCSprite.spriteWithSpriteFrame(flagAnimationFrames.get(0)), Level.sharedInstance().playerFraction.FLAG_NAME);
			
			// we adjust flag with a fixed offset
			flagAnimationSprite.setPosition(position.x + objectData.flagOffset.x, position.y + objectData.flagOffset.y);
			
			flagAnimationSprite.setZOrderOffset(-32);
			flagAnimationSprite.runAction(repeatAction);
			flagAnimationSprite.setAnchorPoint(0.5f, 0.5f);
			
			int zOrder = (int)(10000.0f - flagAnimationSprite.position.y);
			
			BackgroundMap.currentMap().addChild(flagAnimationSprite, zOrder);
			BackgroundMap.currentMap().updateSector(flagAnimationSprite);
		}
		
		
		if (sprite.equals("building_tent_0.png")) {
			// Each overlay is anchored at its left bottom corner, so it lines up with the
			// building's frame.
			extraAnimation = CCSprite.spriteWithSpriteFrameName("building_tent_1.png");
			extraAnimation.setAnchorPoint(0.0f, 0.0f);
			extraAnimation.setTag(AMBIENT_ANIMATION_TAG);
			addChild(extraAnimation);

			CCRepeatForever anim = CCRepeatForever.actionWithAction(CCRepeatForever.class, AnimationFactory.createAnimationAction("tentSmoke"));
			extraAnimation.runAction(anim);
		}
		
		if (sprite.equals("building_factory_0.png")) {
			extraAnimation = CCSprite.spriteWithSpriteFrameName("building_factory_1.png");
			extraAnimation.setAnchorPoint(0.0f, 0.0f);
			extraAnimation.setTag(AMBIENT_ANIMATION_TAG);
			addChild(extraAnimation); 
			
			// The light overlay keeps its own self-restarting loop; the extraAnimation field is
			// then reassigned, so it only holds the last child added.
			startFactoryLightAnimation(extraAnimation);
			
			extraAnimation = CCSprite.spriteWithSpriteFrameName("building_factory_smoke_1.png");
			extraAnimation.setAnchorPoint(0.0f, 0.0f);
			extraAnimation.setTag(AMBIENT_ANIMATION_TAG);
			addChild(extraAnimation); 

			CCRepeatForever anim = CCRepeatForever.actionWithAction(CCRepeatForever.class, AnimationFactory.createAnimationAction("factorySmoke"));
			extraAnimation.runAction(anim);
		}
		

		if (sprite.equals("building_manor.png")) {
			extraAnimation = CCSprite.spriteWithSpriteFrameName("building_manor_smoke_1.png");
			extraAnimation.setAnchorPoint(0.5f, 0.0f);
			// TODO: Magic Numbers :( Better positions!! smoke-top comes from above
			extraAnimation.setPosition(contentSize().width / 2 - 2, 0);
			extraAnimation.setTag(AMBIENT_ANIMATION_TAG);
			addChild(extraAnimation); 

			CCRepeatForever anim = CCRepeatForever.actionWithAction(CCRepeatForever.class, AnimationFactory.createAnimationAction("manorSmoke1"));
			extraAnimation.runAction(anim);
			
			// smoke below
			extraAnimation = CCSprite.spriteWithSpriteFrameName("building_manor_smoke_1.png");
			extraAnimation.setAnchorPoint(0.5f, 0.0f);
			extraAnimation.setTag(AMBIENT_ANIMATION_TAG);
			extraAnimation.setPosition(contentSize().width / 2, -10);
			addChild(extraAnimation); 

			anim = CCRepeatForever.actionWithAction(CCRepeatForever.class, AnimationFactory.createAnimationAction("manorSmoke2"));
			extraAnimation.runAction(anim);
		}
		
		if (sprite.equals("building_barn-house.png")) {
			extraAnimation = CCSprite.spriteWithSpriteFrameName("building_barn-house_smoke_1.png");
			extraAnimation.setAnchorPoint(0.5f, 0.0f);
			extraAnimation.setPosition(contentSize().width / 2 - 2, 0);
			extraAnimation.setTag(AMBIENT_ANIMATION_TAG);
			addChild(extraAnimation); 

			CCRepeatForever anim = CCRepeatForever.actionWithAction(CCRepeatForever.class, AnimationFactory.createAnimationAction("barnhouseSmoke"));
			extraAnimation.runAction(anim);
		}
	}
	
	/**
	 * Aus der GameConfig holen wir die Kollisionsdaten
	 * @param type
	 */
	public void setCollisionBox(String type){
		// If the lookup gives null, no circle is registered and collisionObj keeps its previous
		// value. The main circle uses only radiusOnUnits, while the additional circles pass both
		// unit and map radii.
		objectData = GameConfig.MapConfig.objectsCollisionData.get(type);
		
		if (objectData != null) {
			collisionObj = CollisionObjectCircle.createWithRadius(this, objectData.collissionData.radiusOnUnits);
			collisionObj.setOffset(objectData.collissionData.offsetX, objectData.collissionData.offsetY);
			CollisionManager.sharedInstance().addObject(collisionObj);
			
			if (objectData.additionalCollisionData != null) {
				additionalCollisionObj = new CollisionObject[objectData.additionalCollisionData.length];
				for (int i = 0; i < objectData.additionalCollisionData.length; i++) {
					additionalCollisionObj[i] = CollisionObjectCircle.createWithRadius(this, objectData.additionalCollisionData[i].radiusOnUnits, objectData.additionalCollisionData[i].radiusOnMap);
					additionalCollisionObj[i].setOffset(objectData.additionalCollisionData[i].offsetX, objectData.additionalCollisionData[i].offsetY);
					CollisionManager.sharedInstance().addObject(additionalCollisionObj[i]);
				}
			}
		}
	}
	
	/**
	 * Does nothing; destruction is driven by isDestroyed and update.
	 */
	public void destroy() {
	}
	
	
	//============================================================================================================
	// hit animation
	private ArrayList<CCSpriteFrame> hitAnimationFrames;
	/**
	 * hitSprite and hitAnimation are parallel lists: index i in both belongs to the same
	 * explosion, and endSimpleAnimation removes both at that index.
	 */
	private ArrayList<CCSprite> hitSprite;
	private ArrayList<CCAnimation> hitAnimation;

	// death animation
	private CCAnimation deathAnimation;
	private CCSprite deathAnimationSprite;
	private ArrayList<CCSpriteFrame> deathAnimationFrames;

	private CCSprite extraAnimation;
	private ArrayList<CCSprite> extraAnimationList;
	
	// flag animation
	private CCAnimation flagAnimation;
	private ArrayList<CCSpriteFrame> flagAnimationFrames;
	private GameObjectAmbient flagAnimationSprite;
	private final String DEFAULT_RUINS_GFX = "objects_ardennes_crater_c_1.png";
	
	private int explosionsLeft; // how many explosions will happen
	private float explosionsIntervalMaxTime; // maximum time interval explosions may happen
	private float explosionsIntervalTime; // current time interval between two explosions
	public CollisionObject[] additionalCollisionObj;
	
	private boolean deathAnimationPlayed; // check of the death animation was played already
	private boolean replacedWithDestructionSprite; // check if the ruins sprite was shown already
	/**
	 * True while update is counting destructionTimer down.
	 */
	private boolean isOnDestruct;
	private float deathAnimationTimer;
	/**
	 * Both timers are thresholds checked against the remaining destructionTimer, not durations of
	 * their own.
	 */
	private float replaceWithDestructionTimer; 
	private float destructionTimer; // countdown
	private float ruinsOffsetY;
	private GameObject destructionSprite; // the ruins object
	@Annotation.Save protected String destroyed, sprite;
	private CCSprite repairSprite;

	/**
	 * Index 0 maps to frame plistName_1.png. This must be called before any explosion, because
	 * createExplosion reads the first frame and the two lists created here.
	 */
	public void initHitAnimationFramesWithName(String plistName, int[] animRanges) {
		hitAnimationFrames = new ArrayList<CCSpriteFrame>();
		for (int i = 0; i < animRanges.length; i++) {
			int idx = animRanges[i];
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(plistName + "_" + (idx + 1) + ".png");
			hitAnimationFrames.add(frame);
		}
		hitSprite = new ArrayList<CCSprite>();
		hitAnimation = new ArrayList<CCAnimation>();
	}
	
	/**
	 * Must be called before the destruction countdown reaches deathAnimationTimer, because update
	 * reads the first frame of this list.
	 */
	public void initDeathAnimationFramesWithName(String plistName, int[] animRanges) {
		deathAnimationFrames = new ArrayList<CCSpriteFrame>();
		for (int i = 0; i < animRanges.length; i++) {
			int idx = animRanges[i];
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(plistName + "_" + (idx + 1) + ".png");
			deathAnimationFrames.add(frame);
		}
	}

	public void initFlagAnimationFramesWithName(String plistName, int[] animRanges) {
		flagAnimationFrames = new ArrayList<CCSpriteFrame>();
		for (int i = 0; i < animRanges.length; i++) {
			int idx = animRanges[i];
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(plistName + "_" + (idx + 1) + ".png");
			flagAnimationFrames.add(frame);
		}
	}
	
	/**
	 * Wenn das Haus getroffen wird
	 * explosionsCount -- wieviele Explosionen hat man
	 * intervaliMaxTime -- Zeit zwischen den Expolsionen
	 */
	public void isHit(int explosionsCount, float intervaliMaxTime){
		explosionsLeft = explosionsCount;
		explosionsIntervalMaxTime = intervaliMaxTime;
		// Zero makes the first explosion fire on the next update; any explosions still pending are
		// replaced.
		explosionsIntervalTime = 0;
	}
	
	/**
	 * @param timeForShowingFires -- total countdown of the destruction
	 * @param delta -- remaining countdown at which the death animation starts
	 * @param timeToCreateDestructSprite -- remaining countdown at which the ruins sprite replaces the object
	 */
	public void isDestroyed(float timeForShowingFires, float delta, float timeToCreateDestructSprite){
		// Example: 3, 2, 1 starts the death animation after 1 s, shows the ruins after 2 s and
		// ends the countdown after 3 s.
		deathAnimationPlayed = false;
		replacedWithDestructionSprite = false;
		deathAnimationTimer = delta;
		replaceWithDestructionTimer = timeToCreateDestructSprite;
		isOnDestruct = true;
		destructionTimer = timeForShowingFires;
	}

	public void createExplosion() {
		// create, position and queue new explosion animation
		// pick a random collision object for further info
		CCSprite sprite = new CCSprite();
		CCAnimation animation = new CCAnimation();
		
		sprite.initWithSpriteFrame(hitAnimationFrames.get(0));
		hitSprite.add(sprite);
		hitAnimation.add(animation);
		addChild(sprite, 1);
		
		// rand 0 picks the main circle and rand k picks additional circle k-1; for example, two
		// additional circles give rand in 0..2.
		int seed = (additionalCollisionObj != null) ? (additionalCollisionObj.length + 1) : 1; 
		CollisionObject collObj = collisionObj;
		int rand = CGGeometry.rand.nextInt(seed);
		if (rand > 0) {
			collObj = additionalCollisionObj[rand - 1];
		}
		
		// The position is in this node's local coordinates: the content centre plus the chosen
		// circle's offset.
		float px = contentSize().width * 0.5f + collObj.offsetX();
		float py = contentSize().height * 0.5f + collObj.offsetY();

		// if we pick a circular collision object add some random radius
		if (collObj instanceof CollisionObjectCircle) {
			CollisionObjectCircle  collObjCircle = (CollisionObjectCircle)collObj;
			// Each axis gets its own random offset in (-r, r), since nextFloat is in [0, 1) and
			// the sign is ±1, so points fall within a 2r square.
			px += collObjCircle.radius() * CGGeometry.rand.nextFloat() * (CGGeometry.rand.nextInt(2) * 2 - 1);
			py += collObjCircle.radius() * CGGeometry.rand.nextFloat() * (CGGeometry.rand.nextInt(2) * 2 - 1);
		}
		
		startSimpleAnimation(sprite, animation, px, py, 0.1f, hitAnimationFrames);
	}

	public void startSimpleAnimation(CCSprite sprite, CCAnimation animation, float x, float y, float delay, ArrayList<CCSpriteFrame> frames){
		// The animation that plays is built here from frames with the given per-frame delay; the
		// local parameter is reassigned.
		animation = CCAnimation.animationWithFrames(CCAnimation.class, frames);
		animation.setDelay(delay);

		// The animation plays once, then endSimpleAnimation is called by name with the animated
		// sprite as its node.
		CCSequence seq = CCSequence.actions(
				CCRepeat.actionWithAction(CCRepeat.class, 
						CCAnimateEx.actionWithAnimation(CCAnimateEx.class,  animation), 1),
						CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "endSimpleAnimation"),
						null);
		
		sprite.setPosition(x, y);
		sprite.setVisible(true);
		sprite.runAction(seq);
	}
	
	public void endSimpleAnimation(CCNode object) {
		// The death sprite is not in hitSprite, so for it idx is -1 and the lists stay unchanged.
		object.removeFromParentAndCleanup(true);
		
		int idx = hitSprite.indexOf(object);
		if (idx >= 0) {
			hitSprite.remove(idx);
			hitAnimation.remove(idx);
		}
	}

	@Override
	public void update(float delta) {
		if (explosionsLeft > 0) {
			// The loop allows several explosions in one frame. With an interval of 0.2, a timer at
			// 0 and a delta of 0.5, the timer runs -0.5, -0.3, -0.1, 0.1 and fires three
			// explosions.
			explosionsIntervalTime -= delta;
			while (explosionsLeft > 0 && explosionsIntervalTime <= 0) {
				explosionsIntervalTime += explosionsIntervalMaxTime;
				explosionsLeft--;
				createExplosion();
			}
		}

		if (isOnDestruct) {
			destructionTimer -= delta;
			// Once the countdown reaches zero no thresholds are checked any more; any that were
			// not yet reached are skipped.
			if (destructionTimer <= 0) {
				isOnDestruct = false;
			} else {
				// deathAnimationPlayed makes this run once. The (0, 30) position is replaced by
				// the content centre inside startSimpleAnimation.
				if (destructionTimer <= deathAnimationTimer && deathAnimationPlayed == false) {
					deathAnimationPlayed = true;
					
					deathAnimationSprite = new CCSprite();
					deathAnimationSprite.initWithSpriteFrame(deathAnimationFrames.get(0));
					deathAnimationSprite.setScale(1);
					deathAnimationSprite.setPosition(0, 30);
					addChild(deathAnimationSprite, 2);

					// play death animation
					deathAnimation = new CCAnimation();
					startSimpleAnimation(deathAnimationSprite, deathAnimation, contentSize().width * 0.5f, contentSize().height * 0.5f, 0.1f, deathAnimationFrames);
				}
								
				// setDestroyed sets replacedWithDestructionSprite, so the swap happens only once.
				if (destructionTimer <= replaceWithDestructionTimer && replacedWithDestructionSprite == false) {					
					setDestroyed();
				}
			}
		}
	}
	
	@Override
	protected void setDestroyed()  {
		super.setDestroyed();
		// Looping is needed because several children share the tag; the factory and the manor each
		// add two.
		while (getChildByTag(AMBIENT_ANIMATION_TAG) != null) {
			getChildByTag(AMBIENT_ANIMATION_TAG).removeFromParentAndCleanup(true);
		}

		destructionSprite.setVisible(true);
		// The building's own texture is hidden by opacity, while the ruins child is made visible
		// just above.
		setOpacity(0);
		
		// Add ruin sprite
		CCLayer layer = BackgroundMap.currentMap().craterLayer();
		
		// A name without "ruin", such as the default crater frame, is left unchanged, so that
		// frame itself goes on the crater layer.
		CCSprite sp = CCSprite.spriteWithSpriteFrameName(destroyed.replace("ruin", "ruin_crater"));
			
		sp.setPosition(this.position.x, this.position.y);
		
		layer.addChild(sp, (int)(10000.0f - position.y));
		
		// The flag lives on the map, not under this node, so it and its collision circle are
		// removed explicitly.
		if (flagAnimationSprite != null) {
			flagAnimationSprite.removeFromParentAndCleanup(true);
			if(flagAnimationSprite.collisionObj != null) {
				CollisionManager.sharedInstance().removeObject(flagAnimationSprite.collisionObj);
			}
			flagAnimationSprite = null;
		}

		replacedWithDestructionSprite = true;
	}
	
	public void startFactoryLightAnimation(CCNode sp) {	
		// count is 0 to 3 repetitions of the light and time is a 2 to 4 second pause. The call at
		// the end restarts the cycle on the same node with fresh values; a count of 0 gives only
		// the pause.
		int count = CGGeometry.rand.nextInt(4);
		int time = CGGeometry.rand.nextInt(3) + 2;

		sp.runAction(
			CCSequence.actions(
				CCRepeat.actionWithAction(CCRepeat.class, 
					CCAnimate.actionWithAnimation(CCAnimate.class, AnimationFactory.createAnimation("factoryLight"), false), count),
				CCDelayTime.actionWithDuration(CCDelayTime.class, time),
				CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startFactoryLightAnimation")
			)
		);
	}
	
	@Override
	public void handleEvent(Message msg) {
		switch (msg.what) {
		case 4:
			// pause ambients and all its animated children and actions
			for (CCNode node : children()) {
				if (node != null && node instanceof CCSprite) {
					CCScheduler.sharedScheduler().pauseTarget(node);
					CCActionManager.sharedManager().pauseTarget(node);
				}
			}
			super.handleEvent(msg);
			break;

		case 5:
			// resume sprites actions
			for (CCNode node : children()) {
				if (node != null && node instanceof CCSprite) {
					// This mirrors case 4: the same sprite children get their scheduled callbacks
					// and actions resumed before super handles the event.
					CCScheduler.sharedScheduler().resumeTarget(node);
					CCActionManager.sharedManager().resumeTarget(node);
				}
			}
			super.handleEvent(msg);
			break;

		default:
			super.handleEvent(msg);
		}

	}

}
