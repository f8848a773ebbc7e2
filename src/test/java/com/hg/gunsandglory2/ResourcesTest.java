/*
 * Checks, against the app's resources, that the ids the game code uses as fixed numbers still name
 * the expected string entries. It also checks that the main layout, the sound settings and profile
 * input dialogs, and both settings menus hold the views and items the code looks up, each of the
 * expected widget type. Every check resolves or inflates resources from the application context,
 * and assertViews is the shared helper for the view lookups.
 */
package com.hg.gunsandglory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.support.GLSurfaceView;
import com.hg.gunsandglory2.savegame.UserProfile;

/**
 * The resources the code reaches by number, by layout and by menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each failure message is the id's entry name, so it names the view that is missing. A view
	 * that findViewById cannot find also fails, since isInstance(null) is false.
	 */
	private static void assertViews(View root, Class<?> type, int... ids) {
		for (int id : ids) {
			assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(root.findViewById(id)));
		}
	}

	@Test
	public void numberedStringIdsKeepTheirTexts() throws Exception {
		// LoadingScene and MainMenu read hint i as 2131755163 + i.
		ResHandler.setup(context, context.getPackageName());
		assertEquals("Defend your bases. When all of them fall, the level is lost.",
				ResHandler.getString(2131755163 + UserProfile.LOADING_HINT_DEFEND_BASES));
		Resources res = context.getResources();
		for (int i = 0; i < UserProfile.LOADING_HINT_MAX_HINTS; i++) {
			// Hint indices start at zero but entry names start at one and use two digits: i = 0
			// expects T_HINT_01, and i = 9 expects T_HINT_10.
			assertEquals(String.format("T_HINT_%02d", i + 1), res.getResourceEntryName(2131755163 + i));
		}
		// The hand-written framework R gives its string ids as numbers too.
		for (Field f : com.hg.android.R.string.class.getFields()) {
			// Each public field of the framework R string class must resolve to an entry of the
			// same name, so a number that has fallen out of step with the generated resources
			// fails here.
			assertEquals(f.getName(), res.getResourceEntryName(f.getInt(null)));
		}
		assertEquals("OK", res.getString(com.hg.android.R.string.T_INAPP_OK));
	}

	@Test
	public void mainLayoutHoldsTheGlViewAndTheLoader() {
		View main = LayoutInflater.from(context).inflate(R.layout.main, null);
		assertViews(main, GLSurfaceView.class, R.id.GLSurface);
		assertViews(main, ImageView.class, R.id.Default);
	}

	@Test
	public void dialogLayoutsAndMenusHoldWhatTheCodeLooksUp() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View sound = inflater.inflate(R.layout.dialog_sound_settings, null);
		assertViews(sound, CheckBox.class, R.id.sfx_checkbox, R.id.music_checkbox);
		assertViews(sound, SeekBar.class, R.id.sfx_volume, R.id.music_volume);
		assertViews(sound, Button.class, R.id.sound_settings_ok, R.id.settings_info, R.id.privacy_settings);
		// Volumes are kept as progress / 100.
		assertEquals(100, ((SeekBar) sound.findViewById(R.id.sfx_volume)).getMax());
		assertEquals(100, ((SeekBar) sound.findViewById(R.id.music_volume)).getMax());

		assertViews(inflater.inflate(R.layout.profileinput, null), EditText.class, R.id.text_item_name_profile);

		for (int menuId : new int[] { R.menu.settings, R.menu.settings_no_actions }) {
			// The PopupMenu is only a source of a real Menu to inflate into; nothing is shown.
			Menu menu = new PopupMenu(context, new View(context)).getMenu();
			new android.view.MenuInflater(context).inflate(menuId, menu);
			for (int item : new int[] { R.id.settings_sound, R.id.settings_vibra, R.id.settings_info, R.id.settings_debug, R.id.settings_rate_me }) {
				assertNotNull(menu.findItem(item));
			}
			// Setting the vibration-off icon must give a drawable, so that drawable resource must
			// exist.
			assertNotNull(menu.findItem(R.id.settings_vibra).setIcon(R.drawable.settings_vibra_off).getIcon());
		}
	}
}
