package com.hg.android.cocos2d;

/** Engine settings (cocos2d 0.99.5 defaults). Not final: the application may change them at start. */
public class ccConfig {
	/** Nodes keep their transform as an affine matrix. */
	public static boolean CC_NODE_TRANSFORM_USING_AFFINE_MATRIX = true;
	/** Nodes are drawn at sub-pixel positions (false rounds them to whole pixels). */
	public static boolean CC_COCOSNODE_RENDER_SUBPIXEL = true;
	/** Sprites in a batch node are drawn at sub-pixel positions. */
	public static boolean CC_SPRITEBATCHNODE_RENDER_SUBPIXEL = true;
	/** Texture coordinates are inset by half a texel against bleeding between frames. */
	public static boolean CC_FIX_ARTIFACTS_BY_STRECHING_TEXEL = false;
	/** The FPS display is a label atlas (fps_images.png) instead of a TTF label. */
	public static boolean CC_DIRECTOR_FAST_FPS = true;
	/** The canvas scale is the smaller of the two axis scales, instead of the axis nearest the display density. */
	public static boolean CC_DROID_DISABLE_LDPI_SCALING_FIX = false;
	/** Texture atlases use vertex buffer objects. */
	public static boolean CC_USES_VBO = true;
	/** With a content scale factor other than 1, images with the suffix below are preferred. */
	public static boolean CC_RETINA_DISPLAY_SUPPORT = true;
	public static String CC_RETINA_DISPLAY_FILENAME_SUFFIX = "-hd";
	/** Sprites draw their bounding box. */
	public static boolean CC_SPRITE_DEBUG_DRAW = false;
}
