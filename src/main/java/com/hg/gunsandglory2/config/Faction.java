/*
 * Keeps one shared configuration object for each faction subclass. It holds sprite names, popup
 * texts and art, voice sound ids, and per-unit-type factory images and costs, all public fields
 * that subclasses fill in their constructors. getFaction creates each subclass the first time it
 * is asked for and returns that cached instance afterwards. getUnitClass turns a wave unit type
 * into that faction's concrete unit class.
 */
package com.hg.gunsandglory2.config;

import com.hg.android.CoreTypes.NSObject;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.wave.WaveConfig;

import java.util.HashMap;

public abstract class Faction {
	
	//name suffix of a faction
	public String SUFFIX;
	public String FLAG_NAME;
	public String ENEMYCOUNTER_SPRITE;
	
	public String PROFILE_INFO_SPRITE;
	public GameConfig.FactionList FACTION_ID;
	
	public String CHARACTER_POPUP_GFX_WRONG_FACTION;
	public String CHARACTER_POPUP_TEXT_WRONG_FACTION;
	
	public String CHARACTER_POPUP_GFX_LEVEL_LOCKED;
	public String CHARACTER_POPUP_TEXT_LEVEL_LOCKED;
	
	public String CHARACTER_POPUP_GFX_WELCOME_TO_SHOP;
	public String CHARACTER_POPUP_TEXT_WELCOME_TO_SHOP;
	
	public String CHARACTER_POPUP_WELCOME_BACK;
	
	public String CHARACTER_POPUP_GFX_PACK_LOCKED;
	public String CHARACTER_POPUP_TEXT_PACK_LOCKED;
	
	public String[] CHARACTER_POPUP_GFX_MARKET;
	public String[] CHARACTER_POPUP_TEXT_MARKET;
	
	public int[] GENERIC_SUCESS_SOUNDS;
	public int[] GENERIC_DEFEAT_SOUNDS;
	
	public HashMap<WaveConfig.UnitTypes, String> factoryImages = new HashMap<WaveConfig.UnitTypes, String>();
	public HashMap<WaveConfig.UnitTypes, Integer> factoryCosts = new HashMap<WaveConfig.UnitTypes, Integer>();
	
	/**
	 * Keyed by concrete class, so it holds at most one instance per subclass.
	 */
	private static HashMap<Class<? extends Faction>, Faction> factionList = new HashMap<Class<? extends Faction>, Faction>();
	
	public static Faction getFaction(Class<? extends Faction> factionType){
		
		Faction result = factionList.get(factionType);
		// Only the first request for a class reaches NSObject.alloc, so the subclass constructor
		// and its side effects run once per class.
		if(result == null){
			result = NSObject.alloc(factionType);
			factionList.put(factionType, result);
		}
		return result;
	}
	
	/**
	 * Subclasses return null for any type they do not map.
	 */
	public abstract Class<? extends GameObjectUnit> getUnitClass(WaveConfig.UnitTypes type);
	
}
