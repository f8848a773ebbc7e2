package com.hg.gunsandglory2.objects;

import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.units.GameObjectUnit;

/**
 * A non-solid object that is picked up when a colliding unit's onCollect accepts it.
 */
public abstract class GameObjectCollectable extends GameObject{
	
	@Annotation.Save
	protected boolean isCollected;
	
	/** called when the object enters the battlefield. */
	protected abstract void onEnterBattlefield();
	
	/** called when the object leaves the battlefield. */
	protected abstract void onLeaveBattlefield();
	
	/** determines what will happen when a unit collects an object.
	 * @return true if the object is now collected; false leaves it
	 * collectable. */
	protected abstract boolean onCollect(GameObjectUnit unit);
	
	@Override
	public boolean isSolidObject() {
		return false;
	}
	
	@Override
	public void onCollide(GameObject obj, boolean isTouch, float depth){
		// Once isCollected is set, further collisions are ignored; the flag is saved, so this also
		// holds after a reload.
		if(!isCollected && (obj instanceof GameObjectUnit)){
			isCollected = onCollect((GameObjectUnit)obj);
		}
	}
}
