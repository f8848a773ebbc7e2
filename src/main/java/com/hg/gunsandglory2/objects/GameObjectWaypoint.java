/*
 * Places a named waypoint on the background map and links it to the waypoints that follow. It
 * registers itself with the map, splits the semicolon-separated nextWP into names, and tints
 * itself a faint yellow. The path lists and map are created empty, and events 22 and 23 re-attach
 * or detach it depending on MAP_DISPLAY_INVISIBLE_OBJECT.
 */
package com.hg.gunsandglory2.objects;

import android.os.Message;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.Annotation;

import java.util.ArrayList;
import java.util.HashMap;

public class GameObjectWaypoint extends GameObject {

	// not to be saved!
	public ArrayList<GameObjectWaypoint> previousWaypoint;
	public ArrayList<GameObjectWaypoint>[] checkedForBaseForward;
	public HashMap<GameObjectBase, Float> leadsToBaseForward;
	public boolean tempChecked;

	/**
	 * Not saved; it is rebuilt from nextWP in initWithDictionary.
	 */
	public String nextWaypoint[];

	@Annotation.Save
	public String nextWP;

	@Override
	public void initWithDictionary(NSDictionary dict, Level level, BackgroundMap map) {
		super.initWithDictionary(dict, level, map);

		this.name = dict.getStringValue("name");
		map.addWaypoint(name, this);
		this.nextWP = dict.getStringValue("nextWP");
		// A missing nextWP leaves nextWaypoint null; "a;b" gives {"a", "b"}.
		if (this.nextWP != null) {
			this.nextWaypoint = this.nextWP.split(";");
		}

		setColor(0xFF, 0xFF, 0x00);
		setOpacity(64);
		this.checkedForBaseForward = new ArrayList[3];
		for (int i = 0; i < 3; i++)		{
			this.checkedForBaseForward[i] = new ArrayList<GameObjectWaypoint>();
		}
		this.leadsToBaseForward  = new HashMap<GameObjectBase, Float>();
		this.previousWaypoint = new ArrayList<GameObjectWaypoint>();

		GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 22, 23);
	}


	@Override
	public void handleEvent(Message message) {
		super.handleEvent(message);

		switch(message.what)	{
		case 22:
		case 23:
			updateVisibility();
			break;
		}
	}

	/**
	 * Always detaches first, so re-adding can't hit a node that already has a parent. When
	 * invisible objects are displayed, it goes onto the current map at z 100000 and its map sector
	 * is updated.
	 */
	protected void updateVisibility() {
		if(BackgroundMap.MAP_DISPLAY_INVISIBLE_OBJECT)	{			
			removeFromParentAndCleanup(false);
			BackgroundMap.currentMap().addChild(this, 100000);
			BackgroundMap.currentMap().updateSector(this);
		} else {
			removeFromParentAndCleanup(false);
		}
	}
}
