package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCProtocols.CCLabelProtocol;

/**
 * A label drawn from a char map: an image of equal cells, where character c is cell c -
 * startCharMap, counted left to right and then top to bottom.
 */
public class CCLabelAtlas extends CCAtlasNode implements CCLabelProtocol {

	protected String string_;
	protected char mapStartChar_;

	private CCTypes.ccV3F_C4B_T2F_Quad quad_ = new CCTypes.ccV3F_C4B_T2F_Quad();

	/**
	 * Example: "fonts/hud_font.png" with 16x32 cells starting at '.' draws '0' from the third cell.
	 */
	public static <T extends CCLabelAtlas> T labelWithString(Class<T> clazz, String string, String charMapFile, int itemWidth, int itemHeight, char startCharMap) {
		T label = NSObject.alloc(clazz);
		label.initWithString(string, charMapFile, itemWidth, itemHeight, startCharMap);
		return label;
	}

	public void initWithString(String string, String charMapFile, int itemWidth, int itemHeight, char startCharMap) {
		super.initWithTileFile(charMapFile, itemWidth, itemHeight, string.length());
		mapStartChar_ = startCharMap;
		setString(string);
	}

	/**
	 * One quad per character, the i-th at x = i * itemWidth.
	 */
	@Override
	public void updateAtlasValues() {
		CCTexture2D texture = textureAtlas_.texture();
		float textureWide = texture.pixelsWide();
		float textureHigh = texture.pixelsHigh();
		CCTypes.ccV3F_C4B_T2F_Quad quad = quad_;

		for (int i = 0; i < string_.length(); i++) {
			int a = string_.charAt(i) - mapStartChar_;
			float row = a % itemsPerRow_;
			float col = a / itemsPerRow_;

			float left, right, top, bottom;
			if (ccConfig.CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL) {
				// Half a texel in from each edge keeps neighbouring cells from bleeding in.
				left = (2 * row * itemWidth_ + 1) / (2 * textureWide);
				right = left + (itemWidth_ * 2 - 2) / (2 * textureWide);
				top = (2 * col * itemHeight_ + 1) / (2 * textureHigh);
				bottom = top + (itemHeight_ * 2 - 2) / (2 * textureHigh);
			} else {
				left = row * itemWidth_ / textureWide;
				right = left + itemWidth_ / textureWide;
				top = col * itemHeight_ / textureHigh;
				bottom = top + itemHeight_ / textureHigh;
			}

			quad.tl.texCoords.u = left;
			quad.tl.texCoords.v = top;
			quad.tr.texCoords.u = right;
			quad.tr.texCoords.v = top;
			quad.bl.texCoords.u = left;
			quad.bl.texCoords.v = bottom;
			quad.br.texCoords.u = right;
			quad.br.texCoords.v = bottom;

			quad.bl.vertices.x = i * itemWidth_;
			quad.bl.vertices.y = 0;
			quad.br.vertices.x = i * itemWidth_ + itemWidth_;
			quad.br.vertices.y = 0;
			quad.tl.vertices.x = i * itemWidth_;
			quad.tl.vertices.y = itemHeight_;
			quad.tr.vertices.x = i * itemWidth_ + itemWidth_;
			quad.tr.vertices.y = itemHeight_;

			textureAtlas_.updateQuad(quad, i);
		}
	}

	/**
	 * The atlas grows to the text's length and draws exactly its quads; the content size becomes
	 * length x itemWidth by itemHeight.
	 */
	@Override
	public void setString(String string) {
		if (string.length() > textureAtlas_.capacity())
			textureAtlas_.resizeCapacity(string.length());
		string_ = string;
		textureAtlas_.removeAllQuads();
		updateAtlasValues();
		setContentSizeInPixels(string.length() * itemWidth_, itemHeight_);
	}

	public String string() {
		return string_;
	}
}
