/*
 * Plain static aliases; each value is read directly from the platform's GLES10 and GLES11Ext
 * classes.
 */
package com.hg.android.cocos2d;

import android.opengl.GLES10;
import android.opengl.GLES11Ext;

/** Framebuffer enums of OES_framebuffer_object under their core names. */
public class CCGLConstants {
	public static final int GL_FRAMEBUFFER = GLES11Ext.GL_FRAMEBUFFER_OES;
	public static final int GL_FRAMEBUFFER_BINDING = GLES11Ext.GL_FRAMEBUFFER_BINDING_OES;
	public static final int GL_COLOR_ATTACHMENT0 = GLES11Ext.GL_COLOR_ATTACHMENT0_OES;
	public static final int GL_FRAMEBUFFER_COMPLETE = GLES11Ext.GL_FRAMEBUFFER_COMPLETE_OES;
	/**
	 * This one is core GLES 1.0 and is kept here beside the framebuffer names.
	 */
	public static final int GL_TEXTURE_2D = GLES10.GL_TEXTURE_2D;
}
