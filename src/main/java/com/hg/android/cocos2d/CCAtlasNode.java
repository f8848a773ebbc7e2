package com.hg.android.cocos2d;

import android.opengl.GLES10;

import com.hg.android.cocos2d.CCProtocols.CCRGBAProtocol;
import com.hg.android.cocos2d.CCProtocols.CCTextureProtocol;
import com.hg.android.cocos2d.CCTypes.ccColor3B;

/**
 * A node that draws quads of equal-sized items cut from one texture, e.g. the glyphs of a char
 * map. Subclasses fill the atlas in updateAtlasValues.
 */
public class CCAtlasNode extends CCNode implements CCRGBAProtocol, CCTextureProtocol {

	protected CCTextureAtlas textureAtlas_;
	/** items per row of the texture */
	protected int itemsPerRow_;
	/** item size in pixels */
	protected int itemWidth_;
	protected int itemHeight_;

	protected int[] blendFunc_ = new int[2];
	protected int opacity_;
	/** The color drawn: colorUnmodified_ scaled by opacity while opacityModifyRGB_ is set. */
	protected ccColor3B color_ = new ccColor3B();
	protected ccColor3B colorUnmodified_ = new ccColor3B();
	/** set for textures with premultiplied alpha */
	protected boolean opacityModifyRGB_;

	/**
	 * The atlas holds itemsToRender quads at first. updateAtlasValues is left to the subclass,
	 * which may need its own state set up first.
	 */
	public void initWithTileFile(String tile, int tileWidth, int tileHeight, int itemsToRender) {
		super.init();

		itemWidth_ = (int) (tileWidth * CCMacros.CC_CONTENT_SCALE_FACTOR());
		itemHeight_ = (int) (tileHeight * CCMacros.CC_CONTENT_SCALE_FACTOR());

		opacity_ = 255;
		color_.set(CCTypes.ccWHITE);
		colorUnmodified_.set(CCTypes.ccWHITE);

		blendFunc_[0] = CCMacros.CC_BLEND_SRC;
		blendFunc_[1] = CCMacros.CC_BLEND_DST;

		textureAtlas_ = CCTextureAtlas.textureAtlasWithFile(tile, itemsToRender);
		CCTexture2D texture = textureAtlas_.texture();

		// Without premultiplied alpha the colour is blended by source alpha and left unscaled.
		if (!texture.hasPremultipliedAlpha()) {
			blendFunc_[0] = GLES10.GL_SRC_ALPHA;
			blendFunc_[1] = GLES10.GL_ONE_MINUS_SRC_ALPHA;
		}
		opacityModifyRGB_ = texture.hasPremultipliedAlpha();

		// A 256x32 image with 16x32 items gives 16 items per row.
		itemsPerRow_ = (int) (texture.contentSizeInPixels().width / itemWidth_);
	}

	/** override me */
	public void updateAtlasValues() {
	}

	/**
	 * The quads take the node's colour and opacity through glColor, with the colour array off.
	 */
	@Override
	public void draw() {
		GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glColor4f(color_.r / 255.0f, color_.g / 255.0f, color_.b / 255.0f, opacity_ / 255.0f);

		boolean newBlend = blendFunc_[0] != CCMacros.CC_BLEND_SRC || blendFunc_[1] != CCMacros.CC_BLEND_DST;
		if (newBlend)
			GLES10.glBlendFunc(blendFunc_[0], blendFunc_[1]);

		textureAtlas_.drawQuads();

		if (newBlend)
			GLES10.glBlendFunc(CCMacros.CC_BLEND_SRC, CCMacros.CC_BLEND_DST);

		// restore the default color and GL state
		GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
	}

	@Override
	public ccColor3B color() {
		return opacityModifyRGB_ ? colorUnmodified_ : color_;
	}

	@Override
	public void setColor(ccColor3B color) {
		setColor(color.r, color.g, color.b);
	}

	@Override
	public void setColor(int r, int g, int b) {
		colorUnmodified_.set(r, g, b);
		// With premultiplied alpha, opacity 128 halves the colour: 255 becomes 128.
		if (opacityModifyRGB_)
			color_.set(r * opacity_ / 255, g * opacity_ / 255, b * opacity_ / 255);
		else
			color_.set(r, g, b);
	}

	@Override
	public int opacity() {
		return opacity_;
	}

	@Override
	public void setOpacity(int opacity) {
		opacity_ = opacity;
		// the premultiplied colour follows the opacity
		if (opacityModifyRGB_)
			setColor(colorUnmodified_);
	}

	@Override
	public void setOpacityModifyRGB(boolean modify) {
		ccColor3B oldColor = new ccColor3B(color());
		opacityModifyRGB_ = modify;
		setColor(oldColor);
	}

	@Override
	public int[] blendFunc() {
		return blendFunc_;
	}

	@Override
	public void setBlendFunc(int[] blendFunc) {
		blendFunc_ = blendFunc;
	}

	@Override
	public CCTexture2D texture() {
		return textureAtlas_.texture();
	}

	@Override
	public void setTexture(CCTexture2D texture) {
		textureAtlas_.setTexture(texture);
	}
}
