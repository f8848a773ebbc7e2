package com.hg.android.cocos2d;

import android.graphics.Rect;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.support.GLRenderer;
import com.hg.android.cocos2d.support.GLSurfaceView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Set-up shared by the engine's tests. */
class EngineTestSupport {

	/** The director with a 480x320 GL view and a fresh touch dispatcher; nothing is drawn. */
	static CCDirector director() {
		ResHandler.setup(RuntimeEnvironment.getApplication(), "com.hg.gunsandglory2");
		CCTouchDispatcher.destroy();
		CCDirector director = CCDirector.sharedDirector();
		director.setProjection(CCDirector.ccDirectorProjection.kCCDirectorProjection2D);
		GLRenderer renderer = new GLRenderer(null, new Rect(0, 0, 480, 320), new GLSurfaceView(RuntimeEnvironment.getApplication(), null));
		renderer.onSurfaceChanged(null, 480, 320);
		director.setOpenGLView(renderer);
		return director;
	}

	/** Makes files under assets/ of the test resources readable as the app's assets. */
	static void addTestAssets(String... names) throws IOException {
		File apk = File.createTempFile("test-assets", ".zip");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry("assets/" + name));
				try (InputStream in = EngineTestSupport.class.getResourceAsStream("/assets/" + name)) {
					in.transferTo(zip);
				}
			}
		}
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
		ResHandler.setup(RuntimeEnvironment.getApplication(), "com.hg.gunsandglory2");
	}
}
