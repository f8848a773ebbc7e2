package com.hg.android.cocos2d;

import android.opengl.GLES10;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.support.CGPointExtension;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CCProgressTimer extends CCNode {

	public static final char kProgressTextureCoords = 0x1e;
	public static final int kProgressTextureCoordsCount = 4;

	public static enum CCProgressTimerType {
		/** Radial Counter-Clockwise */
		kCCProgressTimerTypeRadialCCW,
		/** Radial ClockWise */
		kCCProgressTimerTypeRadialCW,
		/** Horizontal Bar LR */
		kCCProgressTimerTypeHorizontalBarLR,
		/** Horizontal Bar RL */
		kCCProgressTimerTypeHorizontalBarRL,
		/** Vertical Bar BT */
		kCCProgressTimerTypeVerticalBarBT,
		/** Vertical Bar TB */
		kCCProgressTimerTypeVerticalBarTB,
	}

	public CCProgressTimerType type() {
		return type_;
	}

	public float percentage() {
		return percentage_;
	}

	public CCSprite sprite() {
		return sprite_;
	}

	/// @name Constructors

	/**
	 * Create a progress timer node with a texture filename
	 * 
	 * @param clazz
	 *            The class to be instantiated
	 * @param filename
	 *            The texture to be displayed
	 * @return The progress timer node
	 */
	public static CCProgressTimer progressWithFile(Class<? extends CCProgressTimer> clazz, String filename) {
		CCProgressTimer pt = NSObject.alloc(clazz);
		pt.initWithFile(filename);
		return pt;
	}

	/**
	 * Initialize a progress timer node with a texture filename
	 * 
	 * @param filename
	 *            The texture to be displayed
	 */
	public void initWithFile(String filename) {
		initWithTexture(CCTextureCache.sharedTextureCache().addImage(filename));
	}

	/**
	 * Create a progress timer node with a texture object
	 * 
	 * @param clazz
	 *            The class to be instantiated
	 * @param texture
	 *            The texture to be displayed
	 * @return The progress timer node
	 */
	public static CCProgressTimer progressWithTexture(Class<? extends CCProgressTimer> clazz, CCTexture2D texture) {
		CCProgressTimer pt = NSObject.alloc(clazz);
		pt.initWithTexture(texture);
		return pt;
	}

	/**
	 * Initialize a progress timer node with a texture object
	 * 
	 * @param texture
	 *            The texture to be displayed
	 */
	public void initWithTexture(CCTexture2D texture) {
		super.init();

		// The sprite must be set before setContentSize, which reads sprite_.
		setSprite(CCSprite.spriteWithTexture(texture));
		percentage_ = 0.0f;

		vertexData_ = null;
		vertexDataCount_ = 0;

		setAnchorPoint(0.5f, 0.5f);
		setContentSize(sprite_.contentSize());
		// type_ starts out null, so this always applies the type.
		setType(CCProgressTimerType.kCCProgressTimerTypeRadialCCW);
	}

	/// @name Accessors

	/** Clamps the value to [0, 100] and updates the vertex data */
	public void setPercentage(float percentage) {
		// A value outside [0, 100] never equals the stored clamped value, so it always triggers an
		// update. Repeating an in-range value does not.
		if (percentage_ != percentage) {
			if (percentage < 0)
				percentage_ = 0;
			else if (percentage > 100)
				percentage_ = 100;
			else
				percentage_ = percentage;

			updateProgress();
		}
	}

	/// @name Methods
	@Override
	public void dealloc() {
		sprite_.release();
		super.dealloc();
	}

	/** Retains the new sprite and drops the current vertex data */
	public void setSprite(CCSprite sprite) {
		if (sprite_ != sprite) {
			if (sprite_ != null)
				sprite_.release();

			sprite_ = (CCSprite) sprite.retain();

			if (vertexData_ != null) {
				vertexData_ = null;
				vertexDataCount_ = 0;
			}
		}
	}

	/** Sets the type and drops the current vertex data */
	public void setType(CCProgressTimerType type) {
		if (type != type_) {
			if (vertexData_ != null) {
				vertexData_ = null;
				vertexDataCount_ = 0;
			}

			type_ = type;
		}
	}

	/** Call this method to give the progress timer node a color */
	protected void updateColor() {
		CCTypes.ccColor4F sc = CCTypes.ccc4FFromccc3B(sprite_.color());
		if (sprite_.texture().hasPremultipliedAlpha()) {
			// With premultiplied alpha the color channels are scaled by opacity too, e.g. opacity
			// 128 gives a ≈ 0.502.
			float a = sprite_.opacity() / 255.0f;
			sc.r *= a;
			sc.g *= a;
			sc.b *= a;

			sc.a = a;
		} else {
			sc.a = sprite_.opacity() / 255.0f;
		}

		if (vertexData_ != null) {
			for (int i = 0; i < vertexDataCount_; ++i) {
				// Every vertex gets the same color object, not a copy.
				vertexData_[i].colors = sc;
			}
		}
	}

	/** Updates the vertex data for the current type */
	protected void updateProgress() {
		switch (type_) {
		case kCCProgressTimerTypeRadialCCW:
		case kCCProgressTimerTypeRadialCW:
			updateRadial();
			break;
		case kCCProgressTimerTypeHorizontalBarLR:
		case kCCProgressTimerTypeHorizontalBarRL:
		case kCCProgressTimerTypeVerticalBarBT:
		case kCCProgressTimerTypeVerticalBarTB:
			updateBar();
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the vertex data for the radial types
	 */
	protected void updateRadial() {

		CGPoint pmax = CGPointExtension.ccp(sprite_.texture().maxS(), sprite_.texture().maxT());
		// The pie's center follows the anchor point, scaled into texture space.
		CGPoint c = CGPointExtension.ccpCompMult(anchorPoint(), pmax);

		float alpha = percentage_ / 100.f;
		// A full turn is 2π radians. Clockwise turns by the progress and counter-clockwise by its
		// complement, so 25% gives π/2 for clockwise and 3π/2 for counter-clockwise.
		final float angle = 6.2831855f
				* ((type_ == CCProgressTimerType.kCCProgressTimerTypeRadialCW) ? alpha : 1.f - alpha);

		// The first vector points to 12 o'clock (top, mid); it is rotated by
		// the progress angle around the midpoint
		CGPoint p1 = CGPointExtension.ccp(c.x, 0);
		CGPoint r = CGPointExtension.ccpRotateByAngle(p1, c, angle);

		// number of texture corners covered by the pie
		int index;
		// Exact 0 and 100 skip the edge search. At 0 there are no corners and p1 stays at 12
		// o'clock, so the fan has no area. At 100 all four corners are used and the last vertex
		// closes the fan back at 12 o'clock.
		if (alpha == 0) {
			index = 0;
		} else if (alpha == 1.f) {
			index = 4;
		} else {
			// Check the edges of the texture to find where the rotated vector
			// hits them; the top edge is split at its middle into the first
			// and the last edge
			float min_t = Float.MAX_VALUE;
			index = 0;
			// pIndex runs 0..4 over five edges, each from corner pIndex%4 to the previous corner.
			// Edges 0 and 4 are the two halves of the split top edge.
			for (int pIndex = 0; pIndex <= 4; pIndex++) {
				int prev = (pIndex + 3) % 4;
				CGPoint pi = CGPointExtension.ccpCompMult(boundaryTexCoord(pIndex % 4), pmax);
				CGPoint pi1 = CGPointExtension.ccpCompMult(boundaryTexCoord(prev), pmax);
				if (pIndex == 0)
					pi1 = CGPointExtension.ccpLerp(pi, pi1, .5f);
				else if (pIndex == 4)
					pi = CGPointExtension.ccpLerp(pi, pi1, .5f);

				float[] out = new float[2];

				if (CGPointExtension.ccpLineIntersect(pi, pi1, c, r, out)) {
					float s = out[0];
					float t = out[1];

					// Only the half edges must be hit within their length (s in [0, 1]). On the
					// other edges the nearest forward hit along the ray decides.
					if ((pIndex == 0 || pIndex == 4) && !(0 <= s && s <= 1))
						continue;

					// t is measured along c→r. The smallest non-negative t is the first edge the
					// ray leaves through, and its pIndex is the number of corners already swept.
					if (0 <= t && t < min_t) {
						min_t = t;
						index = pIndex;
					}
				}
			}

			// The moving vertex is c + (r - c) * min_t, the point where the ray meets the texture
			// border.
			p1 = CGPointExtension.ccpAdd(c, CGPointExtension.ccpMult(CGPointExtension.ccpSub(r, c), min_t));
		}

		boolean newVBO = false;
		// center vertex, 12 o'clock vertex, the covered corners and the
		// vertex that moves with the percentage
		if (vertexDataCount_ != index + 3) {
			newVBO = true;
			vertexData_ = null;
			vertexDataCount_ = 0;
		}

		if (vertexData_ == null) {
			vertexDataCount_ = index + 3;

			vertexData_ = new CCTypes.ccV2F_C4F_T2F[vertexDataCount_];
			for (int i = 0; i < vertexDataCount_; i++) {
				vertexData_[i] = new CCTypes.ccV2F_C4F_T2F();
			}

			// Two floats of 4 bytes per vertex, so 5 vertices take 40 bytes here and 80 bytes for
			// the four-float colors.
			vertexBuffer = ByteBuffer.allocateDirect(vertexDataCount_ * 2 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();

			colorBuffer = ByteBuffer.allocateDirect(vertexDataCount_ * 4 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();

			uvBuffer = ByteBuffer.allocateDirect(vertexDataCount_ * 2 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();

			// Colors must be refilled after reallocation because they live in the fresh vertex
			// array.
			updateColor();
		}

		if (newVBO) {
			// Initial Vertex
			vertexData_[0].texCoords.set(c.x, c.y);
			vertexData_[0].vertices = vertexFromTexCoord(c);
			// Initial Texture Coordinate 12 'O clock always constant, the
			// texture changes not the vertex
			vertexData_[1].texCoords.set(c.x, 0);
			vertexData_[1].vertices = vertexFromTexCoord(CGPointExtension.ccp(c.x, 0));

			for (int i = 0; i < index; ++i) {
				CGPoint t = boundaryTexCoord(i);
				t = CGPointExtension.ccpCompMult(t, pmax);
				vertexData_[i + 2].texCoords.set(t.x, t.y);
				vertexData_[i + 2].vertices = vertexFromTexCoord(t);
			}
			// Flip the texture coordinates if set
			if (sprite_.flipY() || sprite_.flipX()) {
				// The last vertex is skipped because it is rewritten and flipped on every call
				// below. Flipping it here as well would undo that.
				for (int t = 0; t < vertexDataCount_ - 1; ++t) {
					if (sprite_.flipX())
						vertexData_[t].texCoords.u = pmax.x - vertexData_[t].texCoords.u;
					if (sprite_.flipY())
						vertexData_[t].texCoords.v = pmax.y - vertexData_[t].texCoords.v;
				}
			}
		}
		// Last vertex is always the one that changes the percentage of the pie
		vertexData_[vertexDataCount_ - 1].texCoords.set(p1.x, p1.y);
		vertexData_[vertexDataCount_ - 1].vertices = vertexFromTexCoord(p1);
		if (sprite_.flipY() || sprite_.flipX()) {
			if (sprite_.flipX())
				vertexData_[vertexDataCount_ - 1].texCoords.u = pmax.x - vertexData_[vertexDataCount_ - 1].texCoords.u;
			if (sprite_.flipY())
				vertexData_[vertexDataCount_ - 1].texCoords.v = pmax.y - vertexData_[vertexDataCount_ - 1].texCoords.v;
		}

		// Copy the vertex data into the nio buffers used by draw()
		vertexBuffer.position(0);
		colorBuffer.position(0);
		uvBuffer.position(0);
		for (int i = 0; i < vertexData_.length; i++) {
			vertexBuffer.put(vertexData_[i].vertices.x);
			vertexBuffer.put(vertexData_[i].vertices.y);

			colorBuffer.put(vertexData_[i].colors.r);
			colorBuffer.put(vertexData_[i].colors.g);
			colorBuffer.put(vertexData_[i].colors.b);
			colorBuffer.put(vertexData_[i].colors.a);

			uvBuffer.put(vertexData_[i].texCoords.u);
			uvBuffer.put(vertexData_[i].texCoords.v);
		}
		vertexBuffer.position(0);
		colorBuffer.position(0);
		uvBuffer.position(0);
	}

	protected void updateBar() {

		float alpha = percentage_ / 100.f;
		CGPoint pmax = CGPointExtension.ccp(sprite_.texture().maxS(), sprite_.texture().maxT());
		// Records which two vertices were written, so the position and flip steps touch only
		// those.
		int index[] = { 0, 0 };

		// The fixed edge is written only on allocation. A type change must drop vertexData_
		// (setType does) or the old fixed edge stays.
		if (vertexData_ == null) {
			vertexDataCount_ = 4;
			vertexData_ = new CCTypes.ccV2F_C4F_T2F[vertexDataCount_];
			for (int index2 = 0; index2 < vertexDataCount_; index2++) {
				vertexData_[index2] = new CCTypes.ccV2F_C4F_T2F();
			}

			vertexBuffer = ByteBuffer.allocateDirect(vertexDataCount_ * 2 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();

			colorBuffer = ByteBuffer.allocateDirect(vertexDataCount_ * 4 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();

			uvBuffer = ByteBuffer.allocateDirect(vertexDataCount_ * 2 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();

			// Fixed edge of the bar
			if (type_ == CCProgressTimerType.kCCProgressTimerTypeHorizontalBarLR) {
				vertexData_[index[0] = 0].texCoords.set(0, 0);
				vertexData_[index[1] = 1].texCoords.set(0, pmax.y);
			}
			else if (type_ == CCProgressTimerType.kCCProgressTimerTypeHorizontalBarRL) {
				vertexData_[index[0] = 2].texCoords.set(pmax.x, pmax.y);
				vertexData_[index[1] = 3].texCoords.set(pmax.x, 0);
			}
			else if (type_ == CCProgressTimerType.kCCProgressTimerTypeVerticalBarBT) {
				vertexData_[index[0] = 1].texCoords.set(0, pmax.y);
				vertexData_[index[1] = 3].texCoords.set(pmax.x, pmax.y);
			}
			else if (type_ == CCProgressTimerType.kCCProgressTimerTypeVerticalBarTB) {
				vertexData_[index[0] = 0].texCoords.set(0, 0);
				vertexData_[index[1] = 2].texCoords.set(pmax.x, 0);
			}

			vertexData_[index[0]].vertices = vertexFromTexCoord(CGPointExtension.ccp(vertexData_[index[0]].texCoords.u,
					vertexData_[index[0]].texCoords.v));
			vertexData_[index[1]].vertices = vertexFromTexCoord(CGPointExtension.ccp(vertexData_[index[1]].texCoords.u,
					vertexData_[index[1]].texCoords.v));

			if (sprite_.flipY() || sprite_.flipX()) {
				if (sprite_.flipX()) {
					vertexData_[index[0]].texCoords.u = pmax.x - vertexData_[index[0]].texCoords.u;
					vertexData_[index[1]].texCoords.u = pmax.x - vertexData_[index[1]].texCoords.u;
				}
				if (sprite_.flipY()) {
					vertexData_[index[0]].texCoords.v = pmax.y - vertexData_[index[0]].texCoords.v;
					vertexData_[index[1]].texCoords.v = pmax.y - vertexData_[index[1]].texCoords.v;
				}
			}

			updateColor();
		}

		// Edge of the bar that moves with the percentage
		if (type_ == CCProgressTimerType.kCCProgressTimerTypeHorizontalBarLR) {
			// Vertices are laid out for a triangle strip: 0 top-left, 1 bottom-left, 2 top-right,
			// 3 bottom-right in texture space. At 50% left-to-right the moving edge sits at u =
			// 0.5 * pmax.x.
			vertexData_[index[0] = 3].texCoords.set(pmax.x * alpha, pmax.y);
			vertexData_[index[1] = 2].texCoords.set(pmax.x * alpha, 0);
		}
		else if (type_ == CCProgressTimerType.kCCProgressTimerTypeHorizontalBarRL) {
			vertexData_[index[0] = 1].texCoords.set(pmax.x * (1 - alpha), 0);
			vertexData_[index[1] = 0].texCoords.set(pmax.x * (1 - alpha), pmax.y);
		}
		else if (type_ == CCProgressTimerType.kCCProgressTimerTypeVerticalBarBT) {
			vertexData_[index[0] = 0].texCoords.set(0, pmax.y * (1 - alpha));
			vertexData_[index[1] = 2].texCoords.set(pmax.x, pmax.y * (1 - alpha));
		}
		else if (type_ == CCProgressTimerType.kCCProgressTimerTypeVerticalBarTB) {
			vertexData_[index[0] = 1].texCoords.set(0, pmax.y * alpha);
			vertexData_[index[1] = 3].texCoords.set(pmax.x, pmax.y * alpha);
		}

		vertexData_[index[0]].vertices = vertexFromTexCoord(CGPointExtension.ccp(vertexData_[index[0]].texCoords.u,
				vertexData_[index[0]].texCoords.v));
		vertexData_[index[1]].vertices = vertexFromTexCoord(CGPointExtension.ccp(vertexData_[index[1]].texCoords.u,
				vertexData_[index[1]].texCoords.v));
		
		// Texture coordinates are flipped after the positions are computed, so flipping changes
		// the image but not the bar geometry.
		if (sprite_.flipY() || sprite_.flipX()) {
			if (sprite_.flipX()) {
				vertexData_[index[0]].texCoords.u = pmax.x - vertexData_[index[0]].texCoords.u;
				vertexData_[index[1]].texCoords.u = pmax.x - vertexData_[index[1]].texCoords.u;
			}
			if (sprite_.flipY()) {
				vertexData_[index[0]].texCoords.v = pmax.y - vertexData_[index[0]].texCoords.v;
				vertexData_[index[1]].texCoords.v = pmax.y - vertexData_[index[1]].texCoords.v;
			}
		}

		// Copy the vertex data into the nio buffers used by draw()
		vertexBuffer.position(0);
		colorBuffer.position(0);
		uvBuffer.position(0);
		for (int i = 0; i < vertexData_.length; i++) {
			vertexBuffer.put(vertexData_[i].vertices.x);
			vertexBuffer.put(vertexData_[i].vertices.y);

			colorBuffer.put(vertexData_[i].colors.r);
			colorBuffer.put(vertexData_[i].colors.g);
			colorBuffer.put(vertexData_[i].colors.b);
			colorBuffer.put(vertexData_[i].colors.a);

			uvBuffer.put(vertexData_[i].texCoords.u);
			uvBuffer.put(vertexData_[i].texCoords.v);
		}
		vertexBuffer.position(0);
		colorBuffer.position(0);
		uvBuffer.position(0);

	}

	protected CGPoint boundaryTexCoord(int index) {
		if (index < kProgressTextureCoordsCount) {
			switch (type_) {
			case kCCProgressTimerTypeRadialCW:
				// Each corner is read as two bits of kProgressTextureCoords, x from bit 2i+1 and y
				// from bit 2i. Counter-clockwise reads from the high end (bits 7-2i and 6-2i)
				// instead. Every component is 0 or 1 and is scaled by pmax by the caller.
				return CGPointExtension.ccp((kProgressTextureCoords >> ((index << 1) + 1)) & 1,
						(kProgressTextureCoords >> (index << 1)) & 1);

			case kCCProgressTimerTypeRadialCCW:
				return CGPointExtension.ccp((kProgressTextureCoords >> (7 - (index << 1))) & 1,
						(kProgressTextureCoords >> (7 - ((index << 1) + 1))) & 1);
			default:
				break;

			}
		}
		// Indices of 4 or more and the bar types fall through to the zero point.
		return CGGeometry.CGPointZero;
	}

	/// @name Drawing

	/*
	 * draws the sprite's texture with the generated vertex data
	 */
	@Override
	public void draw() {

		// Nothing is drawn until the first updateProgress call has built vertex data.
		if (vertexData_ == null)
			return;
		if (sprite_ == null)
			return;

		boolean newBlend = false;
		int[] blendFunc = sprite_.blendFunc();
		// Blending is switched only when the sprite's function differs from (ONE,
		// ONE_MINUS_SRC_ALPHA). It is restored to that pair afterwards, which this code expects as
		// the state outside draw().
		if (blendFunc[0] != GLES10.GL_ONE || blendFunc[1] != GLES10.GL_ONE_MINUS_SRC_ALPHA)
			newBlend = true;

		if (newBlend)
			GLES10.glBlendFunc(blendFunc[0], blendFunc[1]);

		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, sprite_.texture().name());

		GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, uvBuffer);
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, colorBuffer);

		if ((type_ == CCProgressTimerType.kCCProgressTimerTypeRadialCCW)
				|| (type_ == CCProgressTimerType.kCCProgressTimerTypeRadialCW)) {
			GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, vertexDataCount_);
		} else if ((type_ == CCProgressTimerType.kCCProgressTimerTypeHorizontalBarLR)
				|| (type_ == CCProgressTimerType.kCCProgressTimerTypeHorizontalBarRL)
				|| (type_ == CCProgressTimerType.kCCProgressTimerTypeVerticalBarBT)
				|| (type_ == CCProgressTimerType.kCCProgressTimerTypeVerticalBarTB)) {
			GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, vertexDataCount_);

		}

		if (newBlend)
			GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);

	}

	CCProgressTimerType type_;

	/** Sprite whose texture is displayed */
	CCSprite sprite_;
	/** Current progress */
	float percentage_;

	/** vertex data of the subclass to be rendered. */
	CCTypes.ccV2F_C4F_T2F[] vertexData_;
	int vertexDataCount_;

	FloatBuffer vertexBuffer;
	FloatBuffer colorBuffer;
	FloatBuffer uvBuffer;

	protected CGPoint vertexFromTexCoord(CGPoint texCoord) {

		// A new point is returned every call, so vertices never share a position object.
		CGPoint ret = new CGPoint();
		CGPoint out = CGGeometry.CGPointZero;
		if (sprite_.texture() != null) {

			CCTexture2D tex = sprite_.texture();
			CGSize size = tex.contentSizeInPixels();

			// Maps texture coordinates to pixels with y inverted: t = 0 is the top. Example:
			// content 64x32 with maxS = maxT = 1, (0.5, 0.25) becomes (32, 24).
			out = CGPointExtension.ccp(size.width * texCoord.x / tex.maxS(), size.height
					* (1 - texCoord.y / tex.maxT()));

		} else {
			out = CGGeometry.CGPointZero;
		}
		ret.x = out.x;
		ret.y = out.y;
		return ret;
	}

}
