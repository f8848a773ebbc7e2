package com.hg.gunsandglory2.objects;

import android.os.Message;
import android.util.Log;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.hud.BaseHitpoint;
import com.hg.gunsandglory2.hud.HudLayer;
import com.hg.gunsandglory2.hud.ObjectIndicator;
import com.hg.gunsandglory2.hud.QuickTutorialBox;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.manager.CoinManager;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.GameObjectUnit;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GameObject for Bases.
 * <p/>
 * A base can be destroyed and can be repaired.
 * Saved status of a base includes the remaining hp and if it's already
 * destroyed.
 */
@Annotation.SavedObject
public class GameObjectBase extends GameObjectWaypoint {
	/** The amount of hp this base got from the map data */
	private float regularMaxHP;
	
	/** The max. amount of hp of this base. It can be increased via addMaxHP.
	 * Whenever maxHitPoints changes, the hitPoints keep the same ratio
	 **/
	@Annotation.Save
	protected float maxHitPoints;
	
	/** The remaining hitpoints of the base. */
	@Annotation.Save
	protected float hitPoints;

	/** Indicates if the base is still alive */
	@Annotation.Save
	public boolean alive;

	/** Level. XML data which connected GameObjects are related to 'this' base */
 	@Annotation.Save
	protected String target;
	
 	/** Connected GameObjects */
	public ArrayList<GameObject> connectedGameObjectsList;
	
	/** Audio Player object that will play the base under attack audio element */
	protected AudioPlayer baseUnderAttack;
	
	/** Audio Player object that will play the base destroyed audio element */
	protected AudioPlayer baseDestroyed;
	
	/** Reference to the hitpoint progress object of this gameObjectBase. */
	protected BaseHitpoint hpObject;
	
	/** reference to the object indicator object
	 * for handling the 'under attack' events */
	protected ObjectIndicator indicator;
	
	
	private static final int BASE_DESTROYED_SOUND = R.raw.generic_base_destroyed;
	private static final int BASE_UNDER_ATTACK_SOUND = R.raw.generic_base_under_attack_1;

	@Override
	public void initWithDictionary(NSDictionary dict,Level _level,BackgroundMap _map){
		super.initWithDictionary(dict,_level,_map);
		
		// tint the base red
		setColor(255, 127, 127);
		
		// parse level editor name of base
		int bNum = -1;
		// Later checks override earlier ones, so a name holding both "1" and "3" maps to index 2.
		// A name with none of these digits leaves bNum at -1, which is still passed on below.
		if (name.contains("1")) bNum = 0;
		if (name.contains("2")) bNum = 1;
		if (name.contains("3")) bNum = 2;
		if (GameConfig.DebugConfig.DEBUG_MAP_PARSER && bNum == -1) Log.e("MapParser", "Base has invalid name: " + name);
		
		// Read base's HP from current level.
		regularMaxHP = Level.sharedInstance().getBaseHitpoints(bNum);
		maxHitPoints = regularMaxHP;
		hitPoints = maxHitPoints;
		alive = true;
		
		target = dict.getStringValue("target");
		
		connectedGameObjectsList = new ArrayList<GameObject>();
		
		baseUnderAttack = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, BASE_UNDER_ATTACK_SOUND);
		baseDestroyed = AudioPlayer.createWithSound(AudioPlayer.PlayerType.SoundPool, AudioPlayer.SoundType.Sfx, BASE_DESTROYED_SOUND);
		_level.onBaseCreated(this, bNum);
		// Events 4 and 5 are the ones handleEvent uses to pause and resume the scheduler and
		// actions of this base's children.
		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 4, 5);
	}
	
	/** add a given amount of 'max. hp' to this base */
	public void addMaxHP(int addHP){
		// Dead bases keep their values. hpObject must already exist, so this needs
		// attachConnectedObjects to have run first.
		if (alive){
			/* keep the ratio between 'hitpoints' and 'max. hitpoints' when the 
			 * base objects max. hitpoints are increased */
			
			float hpScale = (regularMaxHP + addHP) / maxHitPoints;
			maxHitPoints *= hpScale;
			hitPoints *= hpScale;
			
			hpObject.updateProgress(hitPoints*100f/maxHitPoints); 
		}
	}
	
	/** returns the max. hp, the base can have */
	public float maxHitPoints(){
		return maxHitPoints;
	}
	
	/** displays the 'base damage' quick tutorial.
	 * This method will be called when a base gets hit while at full hp.
	 */
	private void displayBaseDamageQT(){
		if(UserProfile.currentProfile().tutorialAvailable(UserProfile.TUTORIAL_BASE)) {
			UserProfile.currentProfile().setTutorialDisplayed(UserProfile.TUTORIAL_BASE);
			GameObject obj = getPrimaryConnection();
			
			final QuickTutorialBox qtBox = QuickTutorialBox.createWithGameEvent(
					2,R.string.T_QUICK_TIP_DEFEND_BASE,false,null);
			qtBox.setPosition(obj.position.x, obj.position.y);
			qtBox.setBackgroundFrame("textbox_red.png");
			BackgroundMap.currentMap().hooverLayer().addChild(qtBox);
			
			final Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = qtBox;
			msg.arg1 = 5;
			GameEventDispatcher.sharedDispatcher().queueMessage(msg);
		}
	}
	
	/** Gets a specified power of damage and substracts the value from
	 * the remaining hitpoints. 
	 * @return is true if base is still alive, otherwise false.  
	 */
	public boolean damageBase(GameObjectUnit unitObject) {
		// This is an exact float comparison. It is true for an untouched base and again after
		// repairBase clamps to max. The tutorial check itself limits how often the box appears.
		if (hitPoints == maxHitPoints) {
			displayBaseDamageQT();
		}
		
		hitPoints -= unitObject.baseDamage;
		
		if (GameConfig.DebugConfig.DEBUG_HAS_DEBUG_MENU) System.out.println("Base HP after damage:"+hitPoints+"/"+maxHitPoints+"  (damage made by unit:"+unitObject.baseDamage+")");
		
		Sound.startSound(baseUnderAttack);
		HudLayer.sharedInstance().disableFastForward();
		
		/*effect when under attack:*/
		BackgroundMap.currentMap().screenShake(0.2f);
		
		// Clamping to 0 keeps the progress bar from going negative.
		if (hitPoints <= 0) {
			hitPoints = 0;
			alive = false;
			
			Sound.startSound(baseDestroyed);
			
			GameEventDispatcher.sharedDispatcher().queueMessage(9, this);
			
			/* destroy all factories that are connected to 'this' base */
			for (GameObject go : connectedGameObjectsList) {
				if (go instanceof GameObjectFactory) {
					((GameObjectFactory)go).destroy();
				}
			}
			/*effect when destroyed*/
			BackgroundMap.currentMap().screenShake(1.0f, false);
			
			// The true flag marks a destruction during play. syncStatus passes false when a
			// destroyed base is restored from a save.
			Level.sharedInstance().onBaseDestroyed(this, true);
		}
		
		// activate the pulsating indicator, if the base is out of the visible screen area:
		if (!BackgroundMap.currentMap().isVisibleOnMap(this)){
			indicator.setDuration(5f);
		}
		
		hpObject.updateProgress(hitPoints*100f/maxHitPoints);
		
		// Ambient objects get a small hit while the base lives. On destruction they get a heavier
		// hit plus the death animation.
		int count = connectedGameObjectsList.size();
		for (int i = 0; i < count; i++) {
			if (connectedGameObjectsList.get(i) instanceof GameObjectAmbient) {
				GameObjectAmbient ambientObject = (GameObjectAmbient)connectedGameObjectsList.get(i);
				if (alive) {
					ambientObject.isHit(5, 0.1f);
				} else {
					ambientObject.isHit(60, 0.025f);
					ambientObject.isDestroyed(2.0f, 1.5f, 1.0f);
				}
			}
		}
		
		return alive;
	}
	
	/** creates and adds coins into the BackgroundMap. They start at the primary
	 * connected object and move to random spots around the base.
	 */
	public void addCoins(){
		// Six coins are spread across about two tiles around the base. With a tile width of 32,
		// the x offsets are -32, -21.3, -10.7, 0, 10.7 and 21.3. Jitter then adds -3..4 to x and
		// -7..8 to y.
		for (int i = 0; i < 6; i++){
			GameObjectCoin object = GameObjectCoin.createWithSprite();
			float x = position.x-BackgroundMap.currentMap().tileSize().width+i*2
				*BackgroundMap.currentMap().tileSize().width/6;
			float y = position.y;
			x = x+(4-CGGeometry.rand.nextInt(8));
			y = y+(8-CGGeometry.rand.nextInt(16));
			// Coins start at the primary connected object, or at the base itself if there is none.
			GameObject start = getPrimaryConnection();
			object.setPosition(start.position.x,start.position.y);
			CoinManager.sharedInstance().add(object);
			BackgroundMap.currentMap().addChild(object,1);
			object.setScale(0.1f);
			object.runAction(CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.5f, x, y));
			object.runAction(CCActionInterval.CCScaleTo.actionWithDuration(CCActionInterval.CCScaleTo.class, 1.0f, 1.0f));
		}
	}

	/** adds 'repairSize' times 'repairAmount' to the remaining hp of 'this' base. 
	 * @param repairAmount - the number of repair points to be added.
	 * @param repairSize - multiplier for 'repairAmount' */
	public void repairBase(float repairAmount,float repairSize){
		this.hitPoints += repairSize*repairAmount;
		// don't allow to add more hp than maxHP.
		if (this.hitPoints > this.maxHitPoints){
			this.hitPoints = this.maxHitPoints;
		}
	
		hpObject.updateProgress(hitPoints*100/maxHitPoints);
		hpObject.repair();
	}
	
	/** shows the possible repair progress of a base if the delta amount of repair points
	 * would be applied to the target base
	 */
	public void previewRepair(){
		hpObject.previewRepair();
	}

	@Override
	public void centerOnScreen(){
		GameObject obj = getPrimaryConnection();
		BackgroundMap.currentMap().scrollTo(obj.position.x, obj.position.y);
	}

	/** Connect the correct object for this base from the level XML. */
	public void attachConnectedObjects(){
		// target is a ';'-separated list of object names, added in order. getPrimaryConnection and
		// syncStatus skip null entries.
		if (target != null){
			String[] idle = target.split(";");
			for (int j = 0; j < idle.length; j++){
				GameObject object = BackgroundMap.currentMap().getObjectByName(idle[j]);
				connectedGameObjectsList.add(object);
				if (object instanceof GameObjectAmbient) {
					((GameObjectAmbient)object).initHitAnimationFramesWithName("sfx_explosion_small",new int[]{0,1,2,3,4,5});
					((GameObjectAmbient)object).initDeathAnimationFramesWithName("sfx_explosion_big",new int[]{0,1,2,3,4,5,6,7,8,9,10,11});
				}
			}
		}
		// This runs even without a target; the hp bar then hangs on the base itself.
		attachHitpointObject();
	}
	
	/** returns the first element of connectedGameObjectsList that != null, 
	 * or 'this' */
	private GameObject getPrimaryConnection(){
		if (connectedGameObjectsList != null) {
			int count = connectedGameObjectsList.size();
			for(int i=0;i<count;i++){
				GameObject obj = connectedGameObjectsList.get(i);
				if (obj != null) return obj;
			}
		}
		return this;
	}
	
	/** attaches the hp-progress-bar to the base object and 
	 * the (hidden) object indicator to the hud */
	private void attachHitpointObject(){
		 hpObject = BaseHitpoint.node(BaseHitpoint.class);
		 hpObject.setProgress( hitPoints*100/maxHitPoints );
		 
		 GameObject parent = getPrimaryConnection();
		 
		 // The bar sits 60 px above the centre of the base itself and 50 px above the centre of a
		 // connected object.
		 int yOffset = (parent==this)?BaseHitpoint.OFFSET_Y_ON_BASE_OBJECT:BaseHitpoint.OFFSET_Y_ON_AMBIENT_OBJECT;
		 
		 parent.addChild( hpObject, 50 );
		 hpObject.setPosition(
				 parent.contentSize().width/2,
				 parent.contentSize().height/2+yOffset );
		 
		 // The indicator starts hidden. damageBase turns it on for 5 s when the base is off
		 // screen.
		 indicator = ObjectIndicator.createWithObject(parent,"attack_warning_", ".png", 1, 6, 50, 44, false, 0, true);
		 indicator.setAutoFadeEnabled(true);
		 indicator.setVisible(false);
		 HudLayer.sharedInstance().addChild(indicator, 9999);
	 }

	@Override
	protected void syncStatus(HashMap<Integer,GameObject> spriteManager,NSDictionary dict){
		// if base is destroyed, mark all connected objects as destroyed
		if(hitPoints<=0){
			if(connectedGameObjectsList!=null){
				int count = connectedGameObjectsList.size();
				for(int i=0;i<count;i++){
					if(connectedGameObjectsList.get(i)!=null)
						connectedGameObjectsList.get(i).setDestroyed();
				}
			}
			Level.sharedInstance().onBaseDestroyed(this, false);
		}
	}
	
	@Override
	public void handleEvent(Message msg){
		// 4 pauses and 5 resumes only the children, such as the hp bar. The message is then passed
		// on to the superclass in both cases.
		switch(msg.what){
		case 4:
			for(CCNode node : children()){
				if(node!=null){
					CCScheduler.sharedScheduler().pauseTarget(node);
					CCActionManager.sharedManager().pauseTarget(node);
				}
			}
			break;
		case 5:
			for(CCNode node : children()){
				if(node!=null){
					CCScheduler.sharedScheduler().resumeTarget(node);
					CCActionManager.sharedManager().resumeTarget(node);
				}
			}
			break;
		}
		super.handleEvent(msg);
	}
}
