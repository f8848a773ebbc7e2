/*
 * Saves and restores objects by reflection, then offers a few unrelated helpers: a
 * screen-visibility weight for a world point, BitSet to and from '0'/'1' strings, refreshing the
 * menu scenes on the director's stack, resolving and caching the localisation asset folder, and
 * closing the notification popup. saveClassData and loadClassData are mirror images. Both walk
 * from the object's runtime class up through its superclasses and read or write every field marked
 * @Save under the field's own name. The walk stops after the first class whose package is outside
 * the game package.
 */
package com.hg.gunsandglory2.savegame;

import android.content.res.AssetManager;
import android.util.Log;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScene;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.scenes.FactionSelection;
import com.hg.gunsandglory2.scenes.GloryShop;
import com.hg.gunsandglory2.scenes.LevelSelection;
import com.hg.gunsandglory2.scenes.MainMenu;
import com.hg.gunsandglory2.scenes.PackSelection;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;

/**
 * This class provides several utility functions
 * 
 */
public class Util {
	
	/**
	 * Resolved asset path prefix such as "l10n/en/". It is null until the first
	 * getLanguageDirectory call and is never recomputed after that.
	 */
	private static String languageDir;
	
	/**
	 * Callers such as Path.save call this first and then write their non-annotated data, like the
	 * coordinate list, into the same dictionary under separate keys.
	 */
	public static void saveClassData(Object obj, NSDictionary spielstand) {
		Class cls = obj.getClass();

		while (true) {
			Field fields[] = cls.getDeclaredFields();
			for (int j = 0; j < fields.length; j++) {
				if (fields[j].isAnnotationPresent(Annotation.Save.class)) {
					try {
						fields[j].setAccessible(true);
						Object val = fields[j].get(obj);
						// A null field is not written at all, so a later load finds no entry under
						// that name for it.
						if (val != null) {
							spielstand.setObject(fields[j].getName(), fields[j].get(obj));
						}
					} catch (IllegalAccessException e) {
						Log.e("GameObject", "Illegal access @ " + fields[j].getName());
					}
				}
			}
			// the first class outside the game package is the last one handled
			if (!cls.getPackage().getName().startsWith("com.hg.gunsandglory2")) {
				return;
			}
			cls = cls.getSuperclass();
		}
	}

	public static void loadClassData(Object obj, NSDictionary spielstand) {
		Class cls = obj.getClass();

		while (true) {
			Field fields[] = cls.getDeclaredFields();

			for (int j = 0; j < fields.length; j++) {
				if (fields[j].isAnnotationPresent(Annotation.Save.class)) {
					try {
						// Without setAccessible, private @Save fields would throw
						// IllegalAccessException.
						fields[j].setAccessible(true);
						fields[j].set(obj, spielstand.objectForKey(fields[j].getName()));
					} catch (IllegalAccessException e) {
						Log.e("GameObject", "Illegal access @ " + fields[j].getName());
					} catch (IllegalArgumentException e) {
						Log.e("GameObject",
								"Illegal argument @ " + fields[j].getName() + " Value: "
										+ spielstand.objectForKey(fields[j].getName()));
					}
				}
			}
			// the first class outside the game package is the last one handled
			if (!cls.getPackage().getName().startsWith("com.hg.gunsandglory2")) {
				return;
			}
			cls = cls.getSuperclass();
		}
	}

	/**
	 * Compares the field's declared type, and then each of its superclasses, against subClass for
	 * an exact match. The walk stops before Object, so Object itself is never reported as a match.
	 */
	@SuppressWarnings("unused")
	private static boolean isInstanceOfClass(Field field, Class<?> subClass) {
		Class<?> fieldType = field.getType();
		do {
			if (fieldType == subClass) {
				return true;
			}
			fieldType = fieldType.getSuperclass();
		} while (fieldType != Object.class);

		return false;
	}

	/**
	 * Weights a world point by how close it sits to the screen centre, with R set to half the
	 * larger window side: result = max(0, 1 - d² / (2R²)). In an 800×480 window R is 400. A point
	 * at the centre gives 1.0, a point 400 px to the right gives 0.5, and a point about 566 px
	 * away or further gives 0.
	 */
	public static float getScreenPresence(float aX, float aY) {
		CGGeometry.CGPoint aRealposition = new CGGeometry.CGPoint();
		BackgroundMap.currentMap().screenPosition(aX, aY, CGGeometry.CGPointZero, aRealposition);
		float aReach = CCDirector.sharedDirector().winSize().width;
		if (CCDirector.sharedDirector().winSize().height > aReach)
			aReach = CCDirector.sharedDirector().winSize().height;
		aReach /= 2.0f;
		aReach *= aReach;
		float aCenterReach = aReach;
		aReach *= 2;
		float aDistance = (CCDirector.sharedDirector().winSize().width / 2 - aRealposition.x)
				* (CCDirector.sharedDirector().winSize().width / 2 - aRealposition.x)
				+ (CCDirector.sharedDirector().winSize().height / 2 - aRealposition.y)
				* (CCDirector.sharedDirector().winSize().height / 2 - aRealposition.y);
		aReach = aReach - aDistance;
		aReach = 1.0f * aReach / (aCenterReach * 2); // when 1.0 then unit is directly
												// in the center of vision, when
												// 0 then its on the edge of
												// vision. beyond is invisible

		return Math.max(0.0f, aReach);
	}

	/**
	 * The loop runs to BitSet.size(), which is the set's allocated bit capacity rather than its
	 * highest set bit. Trailing clear bits up to that capacity are therefore written as '0'.
	 */
	public static String bitsetToString(BitSet src) {
		StringBuffer strBuff = new StringBuffer(src.size());

		for (int i = 0; i < src.size(); i++) {
			strBuff.append((src.get(i)) ? '1' : '0');
		}
		return strBuff.toString();
	}

	/**
	 * Character i maps to bit i, and any character other than '1' leaves that bit clear. A null
	 * string yields an empty set, so a round trip with bitsetToString keeps every set bit.
	 */
	public static BitSet bitsetFromString(String src) {
		BitSet aBitSet = new BitSet();
		if (src != null) {
			for (int i = 0; i < src.length(); i++) {
				if (src.charAt(i) == '1') {
					aBitSet.set(i);
				}
			}
		}
		return aBitSet;
	}

	/**
	 * Refreshes the profile-dependent parts of every known menu scene still on the director's
	 * stack. Each scene is matched by the first type in the chain that fits, and scenes of other
	 * types are skipped. The cast requires the shared director to be the game's Director subclass.
	 */
	@SuppressWarnings("unchecked")
	public static void updateCachedScenes() {
		// get stack of main menu and re-load parts which refer to
		// user profile
		Director aDirector = (Director) CCDirector.sharedDirector();

		ArrayList<CCScene> aSceneStack = aDirector.sceneStack();
		for (int i = 0; i < aSceneStack.size(); i++) {
			CCScene aScene = aSceneStack.get(i);
			if (aScene instanceof LevelSelection)
				((LevelSelection) aScene).updateItem();
			else if (aScene instanceof PackSelection)
				((PackSelection) aScene).updateItem();
			else if (aScene instanceof FactionSelection)
				((FactionSelection) aScene).updateItem();
			else if (aScene instanceof MainMenu)
				((MainMenu) aScene).updateItem();
			else if (aScene instanceof GloryShop)
				((GloryShop) aScene).updateItem();
		}
	}

	/**
	 * Tries three folder names under assets/l10n in order: language_country, then the bare
	 * language, then the first folder whose name starts with language followed by "_". If none
	 * exists, or listing fails, it uses "en". For example, locale de_AT with only "de_DE" present
	 * resolves to "l10n/de_DE/". In the third step the order of the asset listing decides which
	 * folder wins.
	 */
	public static String getLanguageDirectory() {
		if (languageDir == null) {
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			String country = locale.getCountry();
			
			AssetManager assetManager = ResHandler.getContext().getAssets();
			String l10n[];
			try {
				l10n = assetManager.list("l10n");
				StringBuilder checkLangDir = new StringBuilder();
				checkLangDir.append(lang);
				checkLangDir.append("_");
				checkLangDir.append(country);
				
				//First assume that full language name (language code and country code) has a directory
				boolean foundLangDir = false;
				for (int i=0; i<l10n.length; i++) {
					if (checkLangDir.toString().equals(l10n[i])) {
						languageDir = checkLangDir.toString();
						foundLangDir = true;
						break;
					}
				}
				
				//If not exists that one try to get a default dir without country code
				if (!foundLangDir) {
					for (int i=0; i<l10n.length; i++) {
						if (lang.equals(l10n[i])) {
							languageDir = lang;
							foundLangDir = true;
							break;
						}
					}
				}
				
				//If also this one does not exist try to find a directory which starts like 
				//your language code
				if (!foundLangDir) {
					String firstLangLetters = lang + "_";
					for (int i=0; i<l10n.length; i++) {
						if (l10n[i].startsWith(firstLangLetters)) {
							languageDir = l10n[i];
							break;
						}
					}
				}
				
			} catch (IOException e) {
				// A listing failure leaves no folder chosen, so the English fallback below
				// applies.
				languageDir = null;
			}
			if (languageDir == null)
				languageDir = "en"; //English is backup language when nothing was found
			
			// The prefix is added only once, because this whole block runs only while the cache is
			// still null.
			languageDir = "l10n/" + languageDir +"/";
		}
		return languageDir;
	}

	/**
	 * Does nothing when no notification node is set. Otherwise onExit runs on the node before the
	 * director's reference to it is cleared.
	 */
	public static void closePopup() {
		CCNode notificationNode = CCDirector.sharedDirector().notificationNode();
		if (notificationNode != null) {
				notificationNode.onExit();
			CCDirector.sharedDirector().setNotificatonNode(null);
		}
	}
}
