package com.hg.android.cocos2d.support;

import javax.microedition.khronos.opengles.GL10;

/**
 * The activity hosting the game, as GLRenderer calls it.
 */
public interface IApplication {
	/** Once, on the GL thread, after the first surface change: sets up the director and the first scene. */
	void applicationDidFinishLaunching();

	/** On the GL thread, after the surface was created again. */
	void onAppResumed();

	/** On the GL thread, when a lost GL context was created again and textures must be reloaded. */
	void onContextLost(GL10 gl);

	/** Shows or hides the loader image; callable from any thread. */
	void setLoaderVisibility(boolean visible);

	/** On the UI thread, for every touch down. */
	void userInteraction();
}
