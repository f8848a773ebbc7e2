/*
 * Models one falling bomb: it starts large and high, then shrinks and sinks each update until it
 * reaches the ground, where explode deals splash damage to nearby enemies and spawns a
 * BombExplosion. The owning AirStrike reads and clears its request flags. The AirStrike also
 * removes and disposes the bomb once the explosion animation has called removeFromBattlefield.
 */
package com.hg.gunsandglory2.crates;

import android.os.Message;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;

@Annotation.SavedObject
public class Bomb extends GameObject {
	
	/**
	 * Splash radius in map units; units outside it take no damage. The minimum cap means any unit
	 * inside the radius takes at least half the damage.
	 */
	public static final float SPLASH_DAMAGE_RANGE = 150;
	public static final float SPLASH_DAMAGE_MIN_CAP = 0.5f;
	
	public static Bomb create(float damage) {
		Bomb bomb = new Bomb();
		bomb.initBomb(damage);
		return bomb;
	}
	
	public void initBomb (float damage) {
		init();
		this.damage = damage;
		initWithSpriteFrameName("airstrike_bomb.png");
		setOpacity(255);
		setAnchorPoint(0.5f, 0.5f);
		// size serves as both the scale and a clock: it starts at 3 and falls by 1.5 per second.
		this.size = 3;
		this.setScale(this.size);
	}
	
	/**
	 * The ground y is kept apart so the falling height can be added on top of it.
	 */
	public void setPositionWithHeight(float x, float y, float height) {
		this.height = height;
		this.maxHeight = height;
		this.groundPositionY = y;
		this.setPosition(x, y + height);
	}
	
	public void update(float dt) {
		if (this.exploded == false) {
			this.size -= dt * 1.5f;
			// Height reaches 0 exactly when size hits 0.4, the moment the bomb explodes, so it
			// lands on its ground y. Going from size 3 to 0.4 takes about 1.73 s, and the drop
			// sound is requested below size 1.5, about 1 s in.
			this.height = this.maxHeight * (this.size - 0.4f);
			setPosition(this.position.x, this.groundPositionY + this.height);
			if (this.size < 1.5f && this.dropSoundPlayed == false) {
				this.requestDropSound = true;
			}
			if (this.size < 0.4f) {
				this.requestExplosionSound = true;
				explode();
			}
			else {
				this.setScale(this.size);
			}
		}
	}
	
	public void explode() {
		for (GameObjectUnit unit : UnitManagerCollection.sharedInstance().getEnemyManager().units) {
			// The squared distance is compared with 150², which avoids a square root for units out
			// of range.
			float distance = (position.x - unit.position.x) * (position.x - unit.position.x) + (position.y - unit.position.y) * (position.y - unit.position.y);
			if (distance < (SPLASH_DAMAGE_RANGE * SPLASH_DAMAGE_RANGE) && !unit.isDying && !unit.isReachingBase) {
				double sqrtDistance = Math.sqrt(distance);
				// Example: damage 250, a unit 75 units away, no armor: damageAdjust is 0.5, so the
				// hit is 250·(0.5·0.5 + 0.5) = 187.5; at the centre it is 250 and at the edge 125.
				float damageAdjust = (float) (1 - (sqrtDistance / SPLASH_DAMAGE_RANGE));
				damageAdjust *= (100f - unit.baseArmor) / 100f;
				damageAdjust *= (100f - unit.specificArmor[2]) / 100f;
				// damage falls off with distance, but never below the minimum cap
				float actualDamage = damage * ((1 - damageAdjust) * SPLASH_DAMAGE_MIN_CAP + damageAdjust);
				unit.hitPoints -= actualDamage;
				unit.flameGrilledOnly = false;
				if (unit.hitPoints <= 0) {
					GameEventDispatcher.sharedDispatcher().queueMessage(54);
				} 
			}
		}
		this.runAction(CCActionInterval.CCFadeOut.actionWithDuration(CCActionInterval.CCFadeOut.class, 0.2f));
		
		explosion = BombExplosion.create(this);
		explosion.setPosition(position.x, position.y);
		explosion.setAnchorPoint(0.5f, 0.5f);
		int bombExplosionZOrder = (int) (10000 - position.y + BackgroundMap.currentMap().tileSize().height);
		BackgroundMap.currentMap().addChild(explosion, bombExplosionZOrder);
		BackgroundMap.currentMap().updateSector(explosion);
		BackgroundMap.currentMap().screenShake(0.1f);

		// Setting exploded stops update from running the fall again, so explode runs once per
		// bomb.
		this.exploded = true;
	}
	
	public void removeFromBattlefield() {
		this.requestRemove = true;
	}
	
	/**
	 * This also removes the explosion sprite, which is added to the map rather than to the bomb.
	 */
	public void dispose() {
		super.dispose();
		if (explosion != null) {
			explosion.removeFromParentAndCleanup(true);
		}
		this.removeFromParentAndCleanup(true);
	}
	
	public void handleEvent(Message message) {
		switch(message.what) {
		case 20:
			// Exploded bombs are left out of the save, so AirStrike.syncStatus finds no object for
			// their ids.
			if (!exploded) {
				((ArrayList<NSDictionary>)message.obj).add(save());
			}
			break;
		default:
			super.handleEvent(message);
			break;
		}
	}
	
	protected void saveCocosData(NSDictionary dict) {
		super.saveCocosData(dict);
		dict.setObject("x", position.x);
		// y is saved as the ground y, not the lifted drawn y; loadObject lifts it again with the
		// saved height.
		dict.setObject("y", groundPositionY);
	}
	
	protected void loadObject(NSDictionary dict) {
		initBomb(dict.getFloatValue("damage"));
		name = dict.getStringValue("name");
		setPositionWithHeight(dict.getFloatValue("x"), dict.getFloatValue("y"), dict.getFloatValue("height"));
		BackgroundMap.currentMap().addChild(this, dict.getIntValue("zOrder"));
		BackgroundMap.currentMap().updateSector(this);
	}
	
	@Annotation.Save private float damage;
	@Annotation.Save public boolean dropSoundPlayed;
	@Annotation.Save public boolean requestDropSound;
	@Annotation.Save public boolean requestExplosionSound;
	@Annotation.Save public boolean exploded;
	@Annotation.Save public boolean requestRemove;
	@Annotation.Save public float height;
	@Annotation.Save public float maxHeight;
	@Annotation.Save public float size;
	@Annotation.Save private float groundPositionY;
	private BombExplosion explosion;
}
