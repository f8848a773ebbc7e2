/*
 * Sets up the German faction by filling the inherited fields with German sprites, voice clips,
 * localized popup texts and buy-button data. It pairs the Soldier, Tank, AT_Soldier and
 * Special_Type01 types with German unit classes. Its constructor also registers collision data for
 * the German flag object in a shared static map. That is why creation normally goes through
 * Faction.getFaction, which builds the instance only once.
 */
package com.hg.gunsandglory2.config;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionData;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Grenadeer;
import com.hg.gunsandglory2.units.Marksman;
import com.hg.gunsandglory2.units.Medic;
import com.hg.gunsandglory2.units.TigerTankUnit;
import com.hg.gunsandglory2.wave.WaveConfig;

public class FactionGerman extends Faction{

	public FactionGerman(){
		
		SUFFIX = "_german";
		FLAG_NAME = "flag_german";
		ENEMYCOUNTER_SPRITE = "hud_enemycounter_flag_ge.png";
		
		PROFILE_INFO_SPRITE = "screens_infobox_fraction_ge.png";
		FACTION_ID = GameConfig.FactionList.FactionGerman;
		
		// Three success clips against five defeat clips, so any index into these arrays has to
		// respect each array's own length.
		GENERIC_SUCESS_SOUNDS = new int[]{
				R.raw.speech_german_success1,
				R.raw.speech_german_success5,
				R.raw.speech_german_success9 };
		
		GENERIC_DEFEAT_SOUNDS = new int[]{
				R.raw.speech_german_dying1,
				R.raw.speech_german_dying2,
				R.raw.speech_german_dying4,
				R.raw.speech_german_dying5,
				R.raw.speech_german_dying7 };
		
		// Images and costs use the same four unit-type keys, so a unit shown in the buy bar also
		// has a price.
		factoryImages.put(WaveConfig.UnitTypes.Soldier, "hud_unitbuy_german_soldier.png");
		factoryImages.put(WaveConfig.UnitTypes.Tank, "hud_unitbuy_german_tank.png");
		factoryImages.put(WaveConfig.UnitTypes.AT_Soldier, "hud_unitbuy_german_grenadier.png");
		factoryImages.put(WaveConfig.UnitTypes.Special_Type01, "hud_unitbuy_german_medic.png");
		
		// Costs match the American faction one for one: Soldier 2, AT_Soldier 3, Tank 4,
		// Special_Type01 5.
		factoryCosts.put(WaveConfig.UnitTypes.Soldier, 2);
		factoryCosts.put(WaveConfig.UnitTypes.Tank, 4);
		factoryCosts.put(WaveConfig.UnitTypes.AT_Soldier, 3);
		factoryCosts.put(WaveConfig.UnitTypes.Special_Type01, 5);
		
		// Three slots, filled at indices 0, 1 and 2 below, each with a text and a portrait.
		CHARACTER_POPUP_TEXT_MARKET = new String[3];
		CHARACTER_POPUP_GFX_MARKET = new String[3];
		
		// ResHandler strings are fetched once in the constructor and kept in the fields, so they
		// do not change later on the cached object.
		CHARACTER_POPUP_TEXT_PACK_LOCKED = ResHandler.getString(R.string.T_MENU_MAP_PACK_LOCKED_TEXT_GERMANY);
		CHARACTER_POPUP_GFX_PACK_LOCKED = "popup_char_ge_grenadier.png";
		
		CHARACTER_POPUP_TEXT_LEVEL_LOCKED = ResHandler.getString(R.string.T_MENU_LEVEL_LOCKED_TEXT_GERMANY);
		CHARACTER_POPUP_GFX_LEVEL_LOCKED = "popup_char_ge_marksman.png";
		
		CHARACTER_POPUP_TEXT_WELCOME_TO_SHOP = ResHandler.getString(R.string.T_GLORYSHOP_HINT_POPUP_GERMANY);
		CHARACTER_POPUP_GFX_WELCOME_TO_SHOP = "popup_char_ge_tank.png";
		
		CHARACTER_POPUP_TEXT_WRONG_FACTION = ResHandler.getString(R.string.T_GLORYSHOP_WARNING_POPUP_GERMANY);
		CHARACTER_POPUP_GFX_WRONG_FACTION = "popup_char_ge_marksman.png";
		
		CHARACTER_POPUP_TEXT_MARKET[0] = ResHandler.getString(R.string.T_MARKET_ENTER_GERMANY_01);
		CHARACTER_POPUP_GFX_MARKET[0] = "popup_char_ge_medic.png";
		CHARACTER_POPUP_TEXT_MARKET[1] = ResHandler.getString(R.string.T_MARKET_ENTER_GERMANY_02);
		CHARACTER_POPUP_GFX_MARKET[1] = "popup_char_ge_medic.png";
		CHARACTER_POPUP_TEXT_MARKET[2] = ResHandler.getString(R.string.T_MARKET_ENTER_GERMANY_03);
		CHARACTER_POPUP_GFX_MARKET[2] = "popup_char_ge_medic.png";
		
		CHARACTER_POPUP_WELCOME_BACK = "popup_char_ge_marksman.png";
		
		// Adds or replaces the entry under "flag_german" in
		// GameConfig.MapConfig.objectsCollisionData. The American faction writes its own key, so
		// the two do not collide.
		GameConfig.MapConfig.objectsCollisionData.put(FLAG_NAME, new GameConfig.ObjectData(new CollisionData(8, -20, -50), 0, 0));
		
	}

	@Override
	public Class<? extends GameObjectUnit> getUnitClass(WaveConfig.UnitTypes type) {
		
		// Switching on a null type throws NullPointerException. An unlisted enum constant reaches
		// the final return null.
		switch(type){
		case Soldier:
			return Marksman.class;
		case Tank:
			return TigerTankUnit.class;
		case AT_Soldier:
			return Grenadeer.class;
		case Special_Type01:
			return Medic.class;
		}
		
		return null;
	}
	
}
