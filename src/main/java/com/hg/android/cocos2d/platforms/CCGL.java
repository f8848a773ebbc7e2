package com.hg.android.cocos2d.platforms;

import android.opengl.GLES11;
import android.opengl.GLES11Ext;

/** GL ES 1.1 calls that android.opengl.GLES10 lacks: framebuffer objects (OES), glIsEnabled, glColor4ub. GL thread only. */
public class CCGL {
	private static final int[] names = new int[1];

	/** Generates one framebuffer and returns its name (n is 1 at every call). */
	public static int ccglGenFramebuffers(int n) {
		GLES11Ext.glGenFramebuffersOES(1, names, 0);
		return names[0];
	}

	/** Deletes the framebuffer and returns 0, the name of none. */
	public static int ccglDeleteFramebuffers(int n, int fbo) {
		names[0] = fbo;
		GLES11Ext.glDeleteFramebuffersOES(1, names, 0);
		return 0;
	}

	public static void ccglBindFramebuffer(int target, int fbo) {
		GLES11Ext.glBindFramebufferOES(target, fbo);
	}

	public static void ccglFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
		GLES11Ext.glFramebufferTexture2DOES(target, attachment, textarget, texture, level);
	}

	public static int ccglCheckFramebufferStatus(int target) {
		return GLES11Ext.glCheckFramebufferStatusOES(target);
	}

	public static boolean glIsEnabled(int cap) {
		return GLES11.glIsEnabled(cap);
	}

	/** Components 0-255. */
	public static void glColor4ub(int r, int g, int b, int a) {
		GLES11.glColor4ub((byte) r, (byte) g, (byte) b, (byte) a);
	}
}
