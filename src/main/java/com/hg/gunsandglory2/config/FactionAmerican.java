/*
 * Fills the shared faction fields with the American set of sprite names, voice sound resource ids,
 * localized popup texts and factory data. It maps each of the four wave unit types to an American
 * unit class. The constructor also writes a collision entry for the faction's flag into
 * GameConfig.MapConfig.objectsCollisionData. When the object is obtained through
 * Faction.getFaction, that registration therefore happens once, on first request.
 */
package com.hg.gunsandglory2.config;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.collision.CollisionData;
import com.hg.gunsandglory2.units.Flamer;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.Private;
import com.hg.gunsandglory2.units.ShermanTankUnit;
import com.hg.gunsandglory2.units.TankBuster;
import com.hg.gunsandglory2.wave.WaveConfig;

public class FactionAmerican extends Faction{

	public FactionAmerican(){
		
		SUFFIX = "_american";
		FLAG_NAME = "flag_american";
		ENEMYCOUNTER_SPRITE = "hud_enemycounter_flag_us.png";
		
		PROFILE_INFO_SPRITE = "screens_infobox_fraction_us.png";
		FACTION_ID = GameConfig.FactionList.FactionAmerican;
		
		// The two arrays differ in length, with three success clips and five defeat clips, so
		// index each one by its own length.
		GENERIC_SUCESS_SOUNDS = new int[]{
				R.raw.speech_american_success3,
				R.raw.speech_american_success6,
				R.raw.speech_american_success9 };
		
		GENERIC_DEFEAT_SOUNDS = new int[]{
				R.raw.speech_american_dying1,
				R.raw.speech_american_dying2,
				R.raw.speech_american_dying3,
				R.raw.speech_american_dying4,
				R.raw.speech_american_dying7 };
		
		// Each unit type gets a buy-button image here and a price just below, and both maps use
		// the same four keys.
		factoryImages.put(WaveConfig.UnitTypes.Soldier, "hud_unitbuy_us_gi.png");
		factoryImages.put(WaveConfig.UnitTypes.Tank, "hud_unitbuy_us_tank.png");
		factoryImages.put(WaveConfig.UnitTypes.AT_Soldier, "hud_unitbuy_us_tankbuster.png");
		factoryImages.put(WaveConfig.UnitTypes.Special_Type01, "hud_unitbuy_us_flamer.png");
		
		// Purchase cost per unit type, from 2 for a Soldier up to 5 for Special_Type01. For a type
		// left out, factoryCosts.get returns null.
		factoryCosts.put(WaveConfig.UnitTypes.Soldier, 2);
		factoryCosts.put(WaveConfig.UnitTypes.Tank, 4);
		factoryCosts.put(WaveConfig.UnitTypes.AT_Soldier, 3);
		factoryCosts.put(WaveConfig.UnitTypes.Special_Type01, 5);
		
		// Both arrays are sized for the three market popups filled at indices 0 to 2 below.
		CHARACTER_POPUP_TEXT_MARKET = new String[3];
		CHARACTER_POPUP_GFX_MARKET = new String[3];
		
		// The text is looked up once here and stored, so the cached instance keeps the strings
		// resolved when it was built.
		CHARACTER_POPUP_TEXT_PACK_LOCKED = ResHandler.getString(R.string.T_MENU_MAP_PACK_LOCKED_TEXT_AMERICAN);
		CHARACTER_POPUP_GFX_PACK_LOCKED = "popup_char_us_tankbuster.png";
		
		CHARACTER_POPUP_TEXT_LEVEL_LOCKED = ResHandler.getString(R.string.T_MENU_LEVEL_LOCKED_TEXT_AMERICAN);
		CHARACTER_POPUP_GFX_LEVEL_LOCKED = "popup_char_us_gi.png";
		
		CHARACTER_POPUP_TEXT_WELCOME_TO_SHOP = ResHandler.getString(R.string.T_GLORYSHOP_HINT_POPUP_AMERICAN);
		CHARACTER_POPUP_GFX_WELCOME_TO_SHOP = "popup_char_us_tank.png";
		
		CHARACTER_POPUP_TEXT_WRONG_FACTION = ResHandler.getString(R.string.T_GLORYSHOP_WARNING_POPUP_AMERICAN);
		CHARACTER_POPUP_GFX_WRONG_FACTION = "popup_char_us_gi.png";
		
		// All three market entries share one portrait and differ only in their text.
		CHARACTER_POPUP_TEXT_MARKET[0] = ResHandler.getString(R.string.T_MARKET_ENTER_USA_01);
		CHARACTER_POPUP_GFX_MARKET[0] = "popup_char_us_flamer.png";
		CHARACTER_POPUP_TEXT_MARKET[1] = ResHandler.getString(R.string.T_MARKET_ENTER_USA_02);
		CHARACTER_POPUP_GFX_MARKET[1] = "popup_char_us_flamer.png";
		CHARACTER_POPUP_TEXT_MARKET[2] = ResHandler.getString(R.string.T_MARKET_ENTER_USA_03);
		CHARACTER_POPUP_GFX_MARKET[2] = "popup_char_us_flamer.png";
		
		CHARACTER_POPUP_WELCOME_BACK = "popup_char_us_gi.png";
		
		// Shared static map keyed by the flag name, so each faction adds its own key. Putting the
		// same key again replaces the entry instead of adding a second one.
		GameConfig.MapConfig.objectsCollisionData.put(FLAG_NAME, new GameConfig.ObjectData(new CollisionData(8, -20, -50), 0, 0));
		
	}

	@Override
	public Class<? extends GameObjectUnit> getUnitClass(WaveConfig.UnitTypes type) {
		
		// A null type throws NullPointerException at the switch. Any enum constant without a case
		// falls through to return null.
		switch(type){
		case Soldier:
			return Private.class;
		case Tank:
			return ShermanTankUnit.class;
		case AT_Soldier:
			return TankBuster.class;
		case Special_Type01:
			return Flamer.class;
		}
		
		return null;
	}
	
}
