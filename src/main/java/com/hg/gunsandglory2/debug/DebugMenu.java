/*
 * A full-screen debug dialog for inspecting device and memory info and for live-tuning map,
 * savegame, sound and cheat settings held in static fields of BackgroundMap, UserProfile and
 * Sound. prepareValues pauses the CCDirector and copies the current settings into the widgets. OK
 * runs updateValues to write the edited widgets back, then dismisses. Every dismissal reaches
 * onDismiss, which resumes the director, so prepareValues should run before each showing to keep
 * pause and resume paired. The seek bar listeners apply volume changes immediately while the
 * dialog is open.
 */
package com.hg.gunsandglory2.debug;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCDirector;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.scenes.GameScene;
import com.hg.gunsandglory2.sound.Sound;

public class DebugMenu extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener 
{
	public static final int DIALOG_DEBUG_MENU = 2000;
	
	public DebugMenu(Context context)
	{
		// Uses the platform full-screen, no-title theme so the dialog covers the game view.
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		
		setContentView(R.layout.debug);
		// Registering itself here means OK, Cancel, Restart and the back key all end in onDismiss
		// and resume the director.
		setOnDismissListener(this);
						
		Button btnOK = (Button) findViewById(R.id.debug_ok);
		// Each lookup is null-checked, so a layout without one of these buttons still opens.
		if (btnOK != null) btnOK.setOnClickListener(this);
		
		Button btnCancel = (Button) findViewById(R.id.debug_cancel);
		if (btnCancel != null) btnCancel.setOnClickListener(this);
		
		Button btnRestart = (Button) findViewById(R.id.debug_restart);
		if (btnRestart != null) btnRestart.setOnClickListener(this);

		// The two local variables are reused for the cheat buttons; all five buttons route to
		// onClick.
		btnOK = (Button) findViewById(R.id.button_cheat_coins);
		if (btnOK != null) btnOK.setOnClickListener(this);
		
		btnCancel = (Button) findViewById(R.id.button_cheat_unlock);
		if (btnCancel != null) btnCancel.setOnClickListener(this);
		
		TabHost tabs = (TabHost) findViewById(R.id.debug_tabhost);
		// setup() is required before addTab on a TabHost obtained through findViewById; each tab's
		// content is a view id inside the debug layout.
		tabs.setup();
		tabs.addTab( tabs.newTabSpec( "Device" ).setIndicator( "Device" ).setContent( R.id.debug_tab_device ) );
		tabs.addTab( tabs.newTabSpec( "Map" ).setIndicator( "Map" ).setContent( R.id.debug_tab_map ) );
		tabs.addTab( tabs.newTabSpec( "Sound" ).setIndicator( "Sound" ).setContent( R.id.debug_tab_sound ) );
		tabs.addTab( tabs.newTabSpec( "Cheat" ).setIndicator( "Cheat" ).setContent( R.id.debug_tab_cheat ) );
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.debug_ok:
			// Only OK commits the text and checkbox fields; Cancel drops them, but volume moved
			// with a seek bar was already applied by its listener.
			updateValues();
			dismiss();
		break;
		
		case R.id.debug_cancel:
			dismiss();
		break;
		
		case R.id.debug_restart:
			GameScene.requestRestart();
			dismiss();
		break;
		
		case R.id.button_cheat_coins:
			// Cheat buttons do not dismiss, so each press adds another 100 coins.
			UserProfile.currentProfile().addGloryCoins(100);
		break;
		case R.id.button_cheat_unlock:
			UserProfile.UNLOCK_ALL_PACKS = true;
			UserProfile.UNLOCK_ALL_LEVELS = true;
		break;
		}
	}
	
	/**
	 * Reads each widget that exists and writes its value into the matching static setting; missing
	 * widgets leave their setting unchanged.
	 */
	private void updateValues()
	{
		EditText txt = (EditText) findViewById(R.id.debug_map_file);
		if (txt != null)
		{
			BackgroundMap map = BackgroundMap.currentMap();
			if (map != null)
			{
				String mapFile = txt.getText().toString().trim();
				// Comparing against the trimmed text means pressing OK with an unchanged map file
				// does not request a reload.
				if (!map.mapFile().equals(mapFile))
				{
					map.debug_requestLevelChange(mapFile);
				}
			}
		}
		
		txt = (EditText) findViewById(R.id.debug_map_drag_distance);
		// Unparseable text keeps the current value, e.g. "abc" logs an error and leaves
		// MAP_DRAG_TRESHOLD as it was.
		if (txt != null) BackgroundMap.MAP_DRAG_TRESHOLD = parseInt(txt.getText().toString(), BackgroundMap.MAP_DRAG_TRESHOLD);
		
		txt = (EditText) findViewById(R.id.debug_map_overscroll_size);
		if (txt != null) BackgroundMap.MAX_OVERSCROLL_SIZE = parseFloat(txt.getText().toString(), BackgroundMap.MAX_OVERSCROLL_SIZE);
		
		txt = (EditText) findViewById(R.id.debug_map_fling_filter);
		if (txt != null) BackgroundMap.MAP_DRAG_FILTER = parseFloat(txt.getText().toString(), BackgroundMap.MAP_DRAG_FILTER);
		
		txt = (EditText) findViewById(R.id.debug_map_scroll_min_value);
		if (txt != null) BackgroundMap.MAP_SCROLL_MIN_VALUE = parseFloat(txt.getText().toString(), BackgroundMap.MAP_SCROLL_MIN_VALUE);
		
		CheckBox chk = (CheckBox) findViewById(R.id.debug_map_enable_savegame);
		if (chk != null) UserProfile.ENABLE_SAVEGAMES = chk.isChecked();
		
		chk = (CheckBox) findViewById(R.id.debug_map_display_invisible_objects);
		// The display-invisible setting is written through the current map instance, so it is
		// skipped when no map is loaded.
		if (chk != null && BackgroundMap.currentMap() != null) 
			BackgroundMap.currentMap().setDisplayInvisibleObject(chk.isChecked());
		
		// sound
		chk = (CheckBox) findViewById(R.id.debug_sound_enable_overrides);
		if (chk != null) Sound.enableOverrides = chk.isChecked();
		
		txt = (EditText) findViewById(R.id.debug_sound_override_root);
		if (txt != null) 
		{
			Sound.overrideRoot = txt.getText().toString().trim();
			// An empty root is stored as null, which prepareValues shows as an empty field again.
			if (Sound.overrideRoot.length() == 0) Sound.overrideRoot = null;
		}
		
		SeekBar seek = (SeekBar) findViewById(R.id.debug_sound_music_volume);
		if (seek != null)
		{                                                                                                                                                       
			// Progress 0..100 maps to a volume of 0.0..1.0, e.g. 75 gives 0.75; updateVolumes then
			// applies it.
			Sound.volumeMusic = seek.getProgress() / 100.0f;
			Sound.updateVolumes();
		}
		seek = (SeekBar) findViewById(R.id.debug_sound_sfx_volume);
		if (seek != null)
		{                                                                                                                                                       
			Sound.volumeSfx = seek.getProgress() / 100.0f;
			Sound.updateVolumes();
		}
	}
	
	/**
	 * Trims before parsing; on a NumberFormatException it logs under "GnG2" and returns
	 * defaultValue instead of throwing.
	 */
	private int parseInt(String aValue, int defaultValue)
	{
		try
		{
			return Integer.parseInt(aValue.trim());
		}
		catch (NumberFormatException ex)
		{
			Log.e("GnG2", "Cannot parse integer Value: " + aValue, ex);
			return defaultValue;
		}
	}
	
	private float parseFloat(String aValue, float defaultValue)
	{
		try
		{
			// Commas become dots, so "2,5" parses as 2.5; "1,000.5" becomes "1.000.5", fails, and
			// returns defaultValue.
			return Float.parseFloat(aValue.trim().replace(",", "."));
		}
		catch (NumberFormatException ex)
		{
			Log.e("GnG2", "Cannot parse float Value: " + aValue, ex);
			return defaultValue;
		}
	}

	/**
	 * Pauses the game so tuning happens on a frozen scene; the matching resume is in onDismiss.
	 */
	public void prepareValues()
	{
		CCDirector.sharedDirector().pause();

		String deviceInfo = "Device Info: \n";
		deviceInfo += "\t MANUFACTURER: " + Build.MANUFACTURER + "\n";
		deviceInfo += "\t MODEL: " + Build.MODEL + "\n";
		deviceInfo += "\t PRODUCT: " + Build.PRODUCT + "\n";
		deviceInfo += "\t DEVICE: " + Build.DEVICE + "\n";
		deviceInfo += "\t Board: " + Build.BOARD + "\n";
		deviceInfo += "\t Brand: " + Build.BRAND + "\n";
		deviceInfo += "\t CPU_ABI: " + Build.CPU_ABI + "\n";
		deviceInfo += "\t Display: " + Build.DISPLAY + "\n";
		deviceInfo += "\t Fingerprint: " + Build.FINGERPRINT + "\n";
		deviceInfo += "\t Version: " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE + "\n";
		deviceInfo += "\t API-Level: " + Build.VERSION.SDK_INT + "\n";
		deviceInfo += "\n";
		// Integer division truncates, e.g. 1536 bytes shows as 1kB.
		int KB = 1024;
		deviceInfo += "Memory Info: \n";
		deviceInfo += "\t Max VM Memory: " + Runtime.getRuntime().maxMemory()/KB + "kB \n";
		deviceInfo += "\t Total Memory: " + Runtime.getRuntime().totalMemory()/KB + "kB\n";
		deviceInfo += "\t Free Memory: " + Runtime.getRuntime().freeMemory()/KB + "kB\n";
		deviceInfo += "\t Native Heap Size: " + android.os.Debug.getNativeHeapSize()/KB + "kB\n";
		deviceInfo += "\t Native Heap Allocated: " + android.os.Debug.getNativeHeapAllocatedSize()/KB + "kB\n";
		deviceInfo += "\t Native Heap Free: " + android.os.Debug.getNativeHeapFreeSize()/KB + "kB\n";
		
		TextView txt = (TextView) findViewById(R.id.debug_device);
		if (txt != null) txt.setText(deviceInfo);
		
		BackgroundMap map = BackgroundMap.currentMap();
		// With no current map the map file field keeps whatever text it held before.
		if (map != null)
			setEditTextValue(R.id.debug_map_file, String.valueOf(map.mapFile()));
		setEditTextValue(R.id.debug_map_drag_distance, String.valueOf(BackgroundMap.MAP_DRAG_TRESHOLD));
		setEditTextValue(R.id.debug_map_overscroll_size, String.valueOf(BackgroundMap.MAX_OVERSCROLL_SIZE));
		
		setEditTextValue(R.id.debug_map_fling_filter, String.valueOf(BackgroundMap.MAP_DRAG_FILTER));
		setEditTextValue(R.id.debug_map_scroll_min_value, String.valueOf(BackgroundMap.MAP_SCROLL_MIN_VALUE));
		
		setCheckboxValue(R.id.debug_map_enable_savegame, UserProfile.ENABLE_SAVEGAMES);
		// The checkbox is read from the static flag, but updateValues writes it back through the
		// current map's setter.
		setCheckboxValue(R.id.debug_map_display_invisible_objects, BackgroundMap.MAP_DISPLAY_INVISIBLE_OBJECT);
		
		// Volume is truncated to a whole percent, e.g. 0.755 shows as 75; a new listener replaces
		// the previous one on each call.
		setSeekBarValue(R.id.debug_sound_music_volume, (int) (Sound.volumeMusic * 100), 100, new MusicListener());
		setSeekBarValue(R.id.debug_sound_sfx_volume, (int) (Sound.volumeSfx * 100), 100, new SfXListener());
		
		setCheckboxValue(R.id.debug_sound_enable_overrides, Sound.enableOverrides);
		setEditTextValue(R.id.debug_sound_override_root, Sound.overrideRoot == null ? "" : Sound.overrideRoot);
	}
	
	private void setEditTextValue(int id, String value)
	{
		EditText txt = (EditText) findViewById(id);
		if (txt != null) 
		{
			txt.setText(value);
		}
		else
		{
			Log.w("GnG2", "Cannot find EditText: " + id);
		}
	}
	
	private void setCheckboxValue(int id, boolean value)
	{
		CheckBox chk = (CheckBox) findViewById(id);
		if (chk != null) 
		{
			chk.setChecked(value);
		}
		else
		{
			Log.w("GnG2", "Cannot find CheckBox: " + id);
		}
	}
	
	public void setSeekBarValue(int id, int value, int maxValue, SeekBar.OnSeekBarChangeListener chl)
	{
		SeekBar chk = (SeekBar) findViewById(id);
		if (chk != null) 
		{
			// The range is set before the progress because progress is clamped to the current
			// maximum.
			chk.setMax(100);
			chk.setProgress(value);
			// Passing null keeps whatever listener the bar already has.
			if (chl != null) chk.setOnSeekBarChangeListener(chl);
		}
		else
		{
			Log.w("GnG2", "Cannot find Seekbar: " + id);
		}
	}
	
	public void setSpinnerValue(int id, String[] data, int selectedPos)
	{
		Spinner spin = (Spinner) findViewById(id);
		if (spin != null) 
		{
			// Builds a string adapter with the stock spinner layouts and then selects selectedPos.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(ResHandler.getContext(), android.R.layout.simple_spinner_item, data);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			spin.setSelection(selectedPos);
		}
		else
		{
			Log.w("GnG2", "Cannot find Spinner: " + id);
		}
	}


	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Runs on every dismissal, undoing the pause from prepareValues.
		CCDirector.sharedDirector().resume();
	}
	
	/**
	 * Applies only user-driven changes, so the setProgress call in setSeekBarValue (fromUser
	 * false) does not rewrite the music volume.
	 */
	private static class MusicListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)  
			{
				Sound.volumeMusic = progress / 100.0f;
				Sound.updateVolumes();
			}
		}
		@Override public void onStartTrackingTouch(SeekBar seekBar){}
		@Override public void onStopTrackingTouch(SeekBar seekBar){}
	};
	
	/**
	 * Same pattern as MusicListener, but for the sound effects volume.
	 */
	private static class SfXListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)  
			{
				Sound.volumeSfx = progress / 100.0f;
				Sound.updateVolumes();
			}
		}
		@Override public void onStartTrackingTouch(SeekBar seekBar){}
		@Override public void onStopTrackingTouch(SeekBar seekBar){}
	};
	
}
