package com.hg.android.cocos2dx;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.hg.framework.FrameworkWrapper;

/**
 * The activity a game's launcher extends. On creation it becomes the framework's current
 * activity, so the framework works from the launcher's first line after super.onCreate.
 */
public class Application extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameworkWrapper.setActivity(this);
	}

	public void setLayout(RelativeLayout layout) {
		// the container for banner ads; the ad stand-ins show none, so nothing keeps it
	}
}
