package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.support.CCFileUtils;

import java.util.HashMap;

/**
 * Sprite frames by name, read from cocos2d sprite-sheet plists (formats 0, 1 and 2). Frames stay
 * until the director ends; adding a sheet again replaces its frames.
 */
public class CCSpriteFrameCache extends NSObject {

	private static CCSpriteFrameCache sharedSpriteFrameCache_;

	private HashMap<String, CCSpriteFrame> spriteFrames_;

	public static CCSpriteFrameCache sharedSpriteFrameCache() {
		if (sharedSpriteFrameCache_ == null) {
			sharedSpriteFrameCache_ = new CCSpriteFrameCache();
			sharedSpriteFrameCache_.init();
		}
		return sharedSpriteFrameCache_;
	}

	/** The next sharedSpriteFrameCache() call builds a new, empty cache. */
	public static void purgeSharedSpriteFrameCache() {
		sharedSpriteFrameCache_ = null;
	}

	@Override
	public void init() {
		super.init();
		spriteFrames_ = new HashMap<String, CCSpriteFrame>();
	}

	/**
	 * The texture is metadata's textureFileName beside the plist, or else the plist's own name
	 * with ".png", e.g. "tiles/a_texture.plist" gives "tiles/a_texture.png".
	 */
	public void addSpriteFramesWithFile(String plist) {
		NSDictionary dict = dictionaryWithFile(plist);
		NSDictionary metadata = (NSDictionary) dict.objectForKey("metadata");
		String texturePath = metadata != null ? metadata.getStringValue("textureFileName") : null;
		if (texturePath != null)
			texturePath = CCFileUtils.stringByDeletingLastPathComponent(plist) + texturePath;
		else
			texturePath = CCFileUtils.stringByDeletingPathExtension(plist) + ".png";
		addSpriteFramesWithDictionary(dict, CCTextureCache.sharedTextureCache().addImage(texturePath));
	}

	public void addSpriteFramesWithFile(String plist, String textureFileName) {
		addSpriteFramesWithFile(plist, CCTextureCache.sharedTextureCache().addImage(textureFileName));
	}

	public void addSpriteFramesWithFile(String plist, CCTexture2D texture) {
		NSDictionary dict = dictionaryWithFile(plist);
		if (dict != null)
			addSpriteFramesWithDictionary(dict, texture);
	}

	private static NSDictionary dictionaryWithFile(String plist) {
		return NSDictionary.dictionaryWithAsset(ResHandler.getContext(), CCFileUtils.fullPathFromRelativePath(plist));
	}

	/**
	 * Format 0 gives plain numbers (x, y, width, height, offsetX, offsetY, originalWidth,
	 * originalHeight); formats 1 and 2 give strings "{{x,y},{w,h}}" (frame), "{x,y}" (offset) and
	 * "{w,h}" (sourceSize), and format 2 adds rotated. All values are pixels.
	 */
	private void addSpriteFramesWithDictionary(NSDictionary dictionary, CCTexture2D texture) {
		NSDictionary metadata = (NSDictionary) dictionary.objectForKey("metadata");
		NSDictionary frames = (NSDictionary) dictionary.objectForKey("frames");
		int format = metadata != null ? metadata.getIntValue("format") : 0;

		for (String name : frames.getKeys()) {
			NSDictionary frame = (NSDictionary) frames.objectForKey(name);
			CCSpriteFrame spriteFrame;
			if (format == 0) {
				spriteFrame = CCSpriteFrame.frameWithTexture(texture,
						CGGeometry.CGRectMake(frame.getFloatValue("x"), frame.getFloatValue("y"), frame.getFloatValue("width"), frame.getFloatValue("height")),
						false,
						CGGeometry.CGPointMake(frame.getFloatValue("offsetX"), frame.getFloatValue("offsetY")),
						CGGeometry.CGSizeMake(Math.abs(frame.getIntValue("originalWidth")), Math.abs(frame.getIntValue("originalHeight"))));
			} else {
				float[] r = numbers(frame.getStringValue("frame"));
				float[] o = numbers(frame.getStringValue("offset"));
				float[] s = numbers(frame.getStringValue("sourceSize"));
				spriteFrame = CCSpriteFrame.frameWithTexture(texture, CGGeometry.CGRectMake(r[0], r[1], r[2], r[3]),
						format == 2 && frame.getBooleanValue("rotated"), CGGeometry.CGPointMake(o[0], o[1]), CGGeometry.CGSizeMake(s[0], s[1]));
			}
			spriteFrames_.put(name, spriteFrame);
		}
	}

	/** The numbers of a geometry string in order: "{{1,2},{3,4}}" gives 1, 2, 3, 4. */
	private static float[] numbers(String geometry) {
		String[] parts = geometry.replaceAll("[{}\\s]", "").split(",");
		float[] ret = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			ret[i] = Float.parseFloat(parts[i]);
		return ret;
	}

	/** The name includes the extension, e.g. "hud_cursor.png"; null for an unknown name. */
	public CCSpriteFrame spriteFrameByName(String name) {
		return spriteFrames_.get(name);
	}
}
