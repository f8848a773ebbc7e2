package com.hg.android.cocos2d;

import static com.hg.android.CoreGraphics.CGGeometry.CGRectMake;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;

import sun.misc.Unsafe;

/**
 * libcocos2d through the engine's Java classes. Quads are read back from the native memory that
 * CCSprite.quad() and CCTextureAtlas.quads() point at: cocos2d's layout, 96 bytes a quad with the
 * corners in the order top-left, bottom-left, top-right, bottom-right, each x y z (floats), r g b a
 * (bytes), u v (floats).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
	static final int TL = 0, BL = 1, TR = 2, BR = 3;
	static final Unsafe MEMORY;
	static {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			MEMORY = (Unsafe) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static long corner(long quads, int index, int corner) { return quads + index * 96 + corner * 24; }
	static float x(long c) { return MEMORY.getFloat(c); }
	static float y(long c) { return MEMORY.getFloat(c + 4); }
	static int color(long c, int channel) { return MEMORY.getByte(c + 12 + channel) & 0xff; }
	static float u(long c) { return MEMORY.getFloat(c + 16); }
	static float v(long c) { return MEMORY.getFloat(c + 20); }

	CCTexture2D texture;

	@Before
	public void directorAndTexture() {
		// As in the game, the director comes first: loading its class loads libcocos2d (each test
		// fails here if it does not load), and its init sets the content scale factor.
		EngineTestSupport.director();
		// 64 x 32 pixels: four 16-pixel columns that the sprites below cut from it
		texture = new CCTexture2D();
		texture.initWithImage(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void spriteQuadFollowsRectFlipAndColour() {
		CCSprite s = CCSprite.spriteWithTexture(texture, CGRectMake(16, 0, 16, 32));
		long q = s.quad();
		assertEquals(0, x(corner(q, 0, BL)), 0);
		assertEquals(16, x(corner(q, 0, TR)), 0);
		assertEquals(32, y(corner(q, 0, TR)), 0);
		assertEquals(0.25f, u(corner(q, 0, BL)), 1e-6);
		assertEquals(1f, v(corner(q, 0, BL)), 1e-6);
		assertEquals(0.5f, u(corner(q, 0, TR)), 1e-6);
		assertEquals(0f, v(corner(q, 0, TR)), 1e-6);

		s.setFlipX(true);
		assertEquals(0.5f, u(corner(q, 0, BL)), 1e-6);
		assertEquals(0.25f, u(corner(q, 0, BR)), 1e-6);

		s.setTextureRect(CGRectMake(32, 0, 8, 16));
		assertEquals(8, x(corner(q, 0, BR)), 0);
		assertEquals(16, y(corner(q, 0, TL)), 0);
		assertEquals(0.625f, u(corner(q, 0, TL)), 1e-6);
		assertEquals(0.5f, u(corner(q, 0, TR)), 1e-6);

		s.setColor(255, 0, 0);
		s.setOpacity(128);
		int red = s.doesOpacityModifyRGB() ? 128 : 255;
		for (int c = TL; c <= BR; c++) {
			assertEquals(red, color(corner(q, 0, c), 0));
			assertEquals(0, color(corner(q, 0, c), 1));
			assertEquals(128, color(corner(q, 0, c), 3));
		}
	}

	@Test
	public void atlasKeepsQuadsThroughInsertMoveAndResize() {
		CCSpriteBatchNode batch = CCSpriteBatchNode.batchNodeWithTexture(texture, 1);
		CCSprite[] s = new CCSprite[3];
		for (int i = 0; i < 3; i++)
			s[i] = batch.createSpriteWithRect(CGRectMake(16 * i, 0, 16, 32));
		// z orders put 1 before 2 before 0; each insert past the capacity grows the atlas
		batch.addChild(s[0], 2);
		batch.addChild(s[1], 0);
		batch.addChild(s[2], 1);
		CCTextureAtlas atlas = batch.textureAtlas();
		assertEquals(3, atlas.totalQuads());
		float[] expected = { 0.25f, 0.5f, 0f };
		for (int i = 0; i < 3; i++)
			assertEquals(expected[i], u(corner(atlas.quads(), i, BL)), 1e-6);

		// removing the first quad moves the others down; reordering takes one out and inserts it
		batch.removeChild(s[1], true);
		batch.reorderChild(s[2], 3);
		assertEquals(2, atlas.totalQuads());
		assertEquals(0f, u(corner(atlas.quads(), 0, BL)), 1e-6);
		assertEquals(0.5f, u(corner(atlas.quads(), 1, BL)), 1e-6);

		// drawing writes each moved sprite's placed corners into its slot
		s[2].setPosition(100, 50);
		batch.visit();
		long c = corner(atlas.quads(), 1, BL);
		assertEquals(92, x(c), 0);
		assertEquals(34, y(c), 0);
		assertEquals(0.5f, u(c), 1e-6);
	}

	@Test
	public void labelAtlasQuadsShowItsText() {
		// the HUD's digits: 16 x 32 cells of one row from '.' on
		CCLabelAtlas label = CCLabelAtlas.labelWithString(CCLabelAtlas.class, "0", "fonts/hud_font.png", 16, 32, '.');
		label.setString("42");
		CCTextureAtlas atlas = label.textureAtlas_;
		float cellU = 16f / atlas.texture().pixelsWide();
		assertEquals(('4' - '.') * cellU, u(corner(atlas.quads(), 0, TL)), 1e-6);
		long bl = corner(atlas.quads(), 1, BL), tr = corner(atlas.quads(), 1, TR);
		assertEquals(16, x(bl), 0);
		assertEquals(('2' - '.') * cellU, u(bl), 1e-6);
		assertEquals(32f / atlas.texture().pixelsHigh(), v(bl), 1e-6);
		assertEquals(32, x(tr), 0);
		assertEquals(32, y(tr), 0);
		assertEquals(0, v(tr), 0);
	}

	@Test
	public void nodeTransformPlacesChild() {
		CCNode parent = CCNode.node(CCNode.class);
		parent.setPosition(100, 50);
		parent.setRotation(90);
		CCNode child = CCNode.node(CCNode.class);
		child.setContentSize(20, 10);
		child.setAnchorPoint(0.5f, 0.5f);
		child.setPosition(10, 0);
		child.setScale(2);
		parent.addChild(child);
		parent.visit();

		// the child's origin through its GL matrix, then its parent's
		float[] p = { 0, 0 };
		for (float[] m : new float[][] { child.transformGL_, parent.transformGL_ })
			p = new float[] { m[0] * p[0] + m[4] * p[1] + m[12], m[1] * p[0] + m[5] * p[1] + m[13] };
		// scaled about its anchor (10, 5) the origin is at (-10, -10) from the parent's; turned
		// 90 degrees clockwise that is (-10, 10)
		assertEquals(90, p[0], 1e-4);
		assertEquals(60, p[1], 1e-4);
	}
}
