/*
 * Loads two sprite-sheet plists into the shared frame cache, one naming its texture in its
 * metadata and one given a texture. It checks each frame's texture, rect on the sheet, rotation,
 * offset and untrimmed size, plus the null that an unknown name returns.
 */
package com.hg.android.cocos2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.hg.android.CoreGraphics.CGGeometry.CGRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CCSpriteFrameCacheTest {

	/**
	 * Joins the four values into one string so a failure shows the whole rect at once.
	 */
	static void assertRect(float x, float y, float w, float h, CGRect r) {
		assertEquals(x + "," + y + "," + w + "," + h, r.origin.x + "," + r.origin.y + "," + r.size.width + "," + r.size.height);
	}

	@Test
	public void sheetPlistsGiveFramesWithTheirRectsOnTheSheetTexture() throws IOException {
		EngineTestSupport.addTestAssets("sheets/sheet.plist", "sheets/old.plist");
		CCDirector.sharedDirector();
		CCSpriteFrameCache cache = CCSpriteFrameCache.sharedSpriteFrameCache();

		// format 2, texture named in its metadata: the one a tile layer loads for the same sheet
		CCTexture2D sheet = CCTextureCache.sharedTextureCache().addImage(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888), "sheets/sheet.png");
		// No texture is passed, so the frames take the one cached under the sheet's name just
		// above; assertSame shows they use that very object.
		cache.addSpriteFramesWithFile("sheets/sheet.plist");
		CCSpriteFrame a = cache.spriteFrameByName("a.png");
		assertSame(sheet, a.texture());
		assertRect(0, 0, 32, 16, a.rect());
		assertFalse(a.rotated());
		CCSpriteFrame b = cache.spriteFrameByName("b.png");
		// A rotated frame keeps its rect as laid out on the sheet, 16 wide and 32 high.
		assertRect(32, 0, 16, 32, b.rect());
		assertTrue(b.rotated());
		assertEquals("1.0,-2.0", b.offsetInPixels().x + "," + b.offsetInPixels().y);
		assertEquals("20.0x34.0", b.originalSizeInPixels().width + "x" + b.originalSizeInPixels().height);

		// format 0, with the texture given
		CCTexture2D old = new CCTexture2D();
		cache.addSpriteFramesWithFile("sheets/old.plist", old);
		CCSpriteFrame c = cache.spriteFrameByName("c.png");
		assertSame(old, c.texture());
		assertRect(4, 8, 10, 12, c.rect());
		assertEquals("1.0,2.0", c.offsetInPixels().x + "," + c.offsetInPixels().y);
		assertEquals("14.0x16.0", c.originalSizeInPixels().width + "x" + c.originalSizeInPixels().height);

		// A name in neither sheet gives null.
		assertNull(cache.spriteFrameByName("d.png"));
	}
}
