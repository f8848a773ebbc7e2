/*
 * Describes one image region of a texture for sprites: its rectangle in pixels and in points, a
 * rotated flag, a pixel offset and the original pixel size. The factory methods create a frame and
 * run one of the two init methods. The short init converts a point rect to pixels in a shared
 * scratch rect and forwards to the full init, which keeps that pixel rect and derives the point
 * rect from it. The frame retains its texture through setTexture and releases it in dealloc.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;

public class CCSpriteFrame extends NSObject {

	/**
	 * Scratch rect shared by every frame for the two-argument init; it can be reused across calls
	 * because the full init copies its values rather than keeping the reference.
	 */
	private static CGRect __rectCache = new CGRect();

	protected CCTexture2D texture_;
	protected boolean rotated_;

	protected CGRect rect_ = new CGRect();
	protected CGRect rectInPixels_ = new CGRect();
	protected CGPoint offsetInPixels_ = new CGPoint();
	protected CGSize originalSizeInPixels_ = new CGSize();

	public CGRect rect() {
		return rect_;
	}

	/**
	 * Keeps the caller's object itself, not a copy, so later changes to it show through here;
	 * setRectInPixels and setOriginalSizeInPixels do the same, while setOffsetInPixels copies the
	 * coordinates.
	 */
	public void setRect( CGRect rect ) {
		rect_ = rect;
	}

	public CGRect rectInPixels() {
		return rectInPixels_;
	}

	public void setRectInPixels( CGRect rectInPx ) {
		rectInPixels_ = rectInPx;
	}

	public boolean rotated() {
		return rotated_;
	}

	public void setRotated( boolean rot ) {
		rotated_ = rot;
	}

	public CGPoint offsetInPixels() {
		return offsetInPixels_;
	}

	public void setOffsetInPixels( CGPoint p ) {
		offsetInPixels_.x = p.x;
		offsetInPixels_.y = p.y;
	}

	public CGSize originalSizeInPixels() {
		return originalSizeInPixels_;
	}

	public void setOriginalSizeInPixels( CGSize sz ) {
		originalSizeInPixels_ = sz;
	}

	public CCTexture2D texture() {
		return texture_;
	}

	/**
	 * Retains the new texture before releasing the old one; the identity check keeps a repeated
	 * set with the same texture from releasing the texture the frame still holds.
	 */
	public void setTexture( CCTexture2D texture ) {
		if( texture_ != texture ) {
			if( texture != null ) {
				texture.retain();
			}
			if( texture_ != null ) {
				texture_.release();
			}
			texture_ = texture;
		}
	}

	public static CCSpriteFrame frameWithTexture( CCTexture2D texture, CGRect rect ) {
		CCSpriteFrame spriteFrame = new CCSpriteFrame();
		spriteFrame.initWithTexture( texture, rect );
		return spriteFrame;
	}

	public static CCSpriteFrame frameWithTexture( CCTexture2D texture, final CGRect rect, final boolean rotated, final CGPoint offset,
			final CGSize originalSize ) {
		CCSpriteFrame spriteFrame = new CCSpriteFrame();
		spriteFrame.initWithTexture( texture, rect, rotated, offset, originalSize );
		return spriteFrame;
	}

	public void initWithTexture( CCTexture2D texture, final CGRect rect ) {
		CCMacros.CC_RECT_POINTS_TO_PIXELS( rect, __rectCache );
		// The converted pixel size also serves as the original size, with a zero offset, so the
		// frame has no trimming.
		initWithTexture( texture, __rectCache, false, CGGeometry.CGPointZero, __rectCache.size );
	}

	/**
	 * The incoming rect is treated as pixels: it is copied unchanged into rectInPixels_ and only
	 * converted for rect_, and the offset and size are likewise copied as given into the pixel
	 * fields.
	 */
	public void initWithTexture( CCTexture2D texture, final CGRect rectInPointsIp, final boolean rotatedIp, final CGPoint offsetInPointsIp,
			final CGSize originalSizeInPointsIp ) {
		super.init();

		setTexture( texture );
		rectInPixels_.set( rectInPointsIp );

		CCMacros.CC_RECT_PIXELS_TO_POINTS( rectInPointsIp, rect_ );

		rotated_ = rotatedIp;
		offsetInPixels_.set( offsetInPointsIp );
		originalSizeInPixels_.set( originalSizeInPointsIp );
	}

	@Override
	public String toString() {
		return "<" + this.getClass().getName() + " = " + this.hashCode() + " | TextureName=" + texture_.name() + ", Rect = ("
				+ rect_.origin.x + "," + rect_.origin.y + "," + rect_.size.width + "," + rect_.size.height + ")>";
	}

	@Override
	public void dealloc() {
		CCMacros.CCLOGINFO( "cocos2d: deallocing " + this );

		texture_.release();

		super.dealloc();
	}
}
