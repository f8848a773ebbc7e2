package com.hg.android.cocos2d;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * CCTexture2D class.
 * This class allows to easily create OpenGL 2D textures from images or text.
 *
 */
public class CCTexture2D extends NSObject {

	// Default texture format: RGBA8888
	public static final Texture2DPixelFormat kTexture2DPixelFormat_Default = Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888;
	Texture2DPixelFormat format_; // texture format
	int[] name_ = new int[1]; // GL texture name handle
	CGSize size_; // texture size
	int width_; // texture width
	int height_; // texture height
	float maxS_; // texture max S
	float maxT_; // texture max T
	boolean hasPremultipliedAlpha_; // has premultiplied alpha

	private static TexturePreMultiplied premultipliedAlpha = TexturePreMultiplied.kTexturePreMultipliedDefault;

	// pixel format of the texture
	public Texture2DPixelFormat pixelFormat() {
		return format_;
	}


	public TexturePreMultiplied preMulitpliedAlhpaValue() {
		return preMulitpliedAlhpaValue_;
	}


	// width in pixels
	public int pixelsWide() {
		return width_;
	}
	// height in pixels
	public int pixelsHigh() {
		return height_;
	}
	// texture name
	public int name() {
		return name_[0];
	}
	// content size
	public CGSize contentSize() {
		CGSize size = CGGeometry.CGSizeMake(0, 0);
		// Converts pixels to points on a new object each call: 200x100 pixels at scale factor 2
		// gives 100x50.
		size.width = size_.width / CCMacros.CC_CONTENT_SCALE_FACTOR();
		size.height = size_.height / CCMacros.CC_CONTENT_SCALE_FACTOR();
		return size;
	}
	// content size in pixels
	public CGSize contentSizeInPixels() {
		// Returns the stored object itself, so changing it changes this texture's size.
		return size_;
	}
	// texture max S
	public float maxS() {
		return maxS_;
	}
	// texture max T
	public float maxT() {
		return maxT_;
	}
	// whether or not the texture has their Alpha premultiplied
	public boolean hasPremultipliedAlpha() {
		return hasPremultipliedAlpha_;
	}
	// whether or not the texture is marked dirty
	public boolean isDirty() {
		return _isDirty;
	}
	public void setIsDirty(boolean isDirty) {
		_isDirty = isDirty;
	}
	boolean _isDirty;


	public void initWithData(Bitmap bitmap, Texture2DPixelFormat pixelFormat, int pixelsWide, int pixelsHigh, CGSize contentSize) {
		// texImage2D uploads into whatever texture is bound, so the new name must be bound first;
		// filtering defaults to linear with edge clamping.
		GLES10.glGenTextures(1, name_, 0);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, name_[0]);
		setAntiAliasTexParameters();

		GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0 /* level */ , bitmap /* data */ , 0);

		size_ = contentSize;
		width_ = pixelsWide;
		height_ = pixelsHigh;
		format_ = pixelFormat;
		// maxS/maxT are the used fraction of the padded texture: 100 pixels of content in a
		// 128-wide texture gives 0.78125.
		maxS_ = contentSize.width / pixelsWide;
		maxT_ = contentSize.height / pixelsHigh;

		// Always false here; initWithImage overwrites it afterwards, while initWithString keeps
		// false.
		hasPremultipliedAlpha_ = false;

		preMulitpliedAlhpaValue_ = premultipliedAlpha;
	}




	public void dealloc() {
		CCMacros.CCLOGINFO("cocos2d: deallocing " + this);
		// Name 0 means no texture was generated or it was already deleted, so there is nothing to delete.
		if (name_ != null && (name_[0] != 0)) {
			GLES10.glDeleteTextures(1, name_, 0);
			name_[0] = 0;
		}
		super.dealloc();
	}

	public String toString() {

		return "<" + (getClass()) + " = " + (hashCode()) + " | Name = " + name_[0] + " | Dimensions = " + width_ + "x" + height_ + " | Coordinates = (" + maxS_ + ", " + maxT_ + ")>";

	}
	public enum Texture2DPixelFormat {
		// Automatically select format dependent on image size and alpha
		kTexture2DPixelFormat_Automatic,
		// 32-bit texture: ARGB8888
		kTexture2DPixelFormat_RGBA8888,
		// 16-bit texture without alpha
		kTexture2DPixelFormat_RGB565,
		// 8-bit textures used as masks
		kTexture2DPixelFormat_A8,
		// 16-bit textures: RGBA4444
		kTexture2DPixelFormat_RGBA4444,
		// 16-bit textures: RGB5A1
		kTexture2DPixelFormat_RGB5A1;

		/**
		 * Automatic and RGB5A1 have no Bitmap config and throw.
		 */
		public Config toBitmapConfig() {
			switch (this) {
			case kTexture2DPixelFormat_A8:
				return Config.ALPHA_8;
			case kTexture2DPixelFormat_RGB565:
				return Config.RGB_565;
			case kTexture2DPixelFormat_RGBA4444:
				return Config.ARGB_4444;
			case kTexture2DPixelFormat_RGBA8888:
				return Config.ARGB_8888;
			default:
				throw new UnsupportedOperationException("Invalid pixel format");
			}
		}
	};
	TexturePreMultiplied preMulitpliedAlhpaValue_;

    public static enum TexturePreMultiplied {
    	kTexturePreMultipliedDefault,
    	kTexturePreMultipliedFalse,
    	kTexturePreMultipliedTrue
    }
	
	public void initWithImage(Bitmap image) {

		boolean withAlpha = image.hasAlpha();

		Config format = image.getConfig();
		// A bitmap without a known config is treated as ARGB_8888.
		if (null == format) format = Config.ARGB_8888;

		Texture2DPixelFormat pixelFormat;

		if (format == Config.ALPHA_8) {
			pixelFormat = Texture2DPixelFormat.kTexture2DPixelFormat_A8;
		} else if (withAlpha || format == Config.ARGB_4444 || format == Config.ARGB_8888 || format == Config.RGB_565) {
			pixelFormat = defaultAlphaPixelFormat();
		} else {
			CCMacros.CCLOG("cocos2d: CCTexture2D: Using RGB565 texture since image has no alpha");
			pixelFormat = Texture2DPixelFormat.kTexture2DPixelFormat_RGB565;
		}

		final Config destFormat = pixelFormat.toBitmapConfig();

		// Repack the pixel data into the right format
		CGSize size = CGGeometry.CGSizeMake(image.getWidth(), image.getHeight());
		// powerOf2Size
		int width = (int) (size.width);
		int nPOTW = 1;
		// Rounds up to the next power of two: 100 becomes 128, while 1, 64 and 0 stay as they are.
		if ((width != 1) && ((width & (width - 1)) != 0)) {
			while (nPOTW < width) nPOTW *= 2;
		} else {
			nPOTW = width;
		}

		int height = (int) (size.height);
		int nPOTH = 1;
		if ((height != 1) && ((height & (height - 1)) != 0)) {
			while (nPOTH < height) nPOTH *= 2;
		} else {
			nPOTH = height;
		}


		// A padded or re-formatted copy is drawn at the top-left and uploaded; it can be recycled
		// right after because the upload copies the pixels. The caller's bitmap is never recycled
		// here.
		if (nPOTW != size.width || nPOTH != size.height || destFormat != format) {
			Bitmap potBitmap = Bitmap.createBitmap(nPOTW, nPOTH, destFormat);
			final Canvas canvas = new Canvas(potBitmap);
			canvas.drawBitmap(image, 0, 0, null);
			initWithData(potBitmap, pixelFormat, nPOTW, nPOTH, size);
			potBitmap.recycle();
		} else {
			initWithData(image, pixelFormat, nPOTW, nPOTH, size);
		}

		// The static setting forces the flag on or off; the default follows whether the image has
		// alpha.
		switch (premultipliedAlpha) {
		case kTexturePreMultipliedTrue:
			hasPremultipliedAlpha_ = true;
			break;
		case kTexturePreMultipliedFalse:
			hasPremultipliedAlpha_ = false;
			break;
		default :
			hasPremultipliedAlpha_ = withAlpha;
			break;
		}
	}


	public void initWithString(String string, Typeface typeface, float fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);

		int textWidth = (int) paint.measureText(string);
		// The layout width is the measured text width, giving a single-line box for the overload
		// below.
		StaticLayout staticLayout = new StaticLayout(string, new TextPaint(paint), textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
		final CGSize dimensions = CGGeometry.CGSizeMake(staticLayout.getWidth(), staticLayout.getHeight());

		initWithString(string, dimensions, Paint.Align.CENTER, typeface, fontSize);
	}

	/** Initializes with a string with dimensions, alignment, font name and font size */
	public void initWithString(String string, CGSize dimensions, Paint.Align alignment, Typeface typeface, float fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);

		// Create rect for scaling
		int scaleWidth = (int) (dimensions.width);
		int nPOTW = scaleWidth;
		if (scaleWidth != 1 && ((scaleWidth & (scaleWidth - 1)) != 0)) {
			nPOTW = 1;
			while (nPOTW < scaleWidth) nPOTW *= 2;
		}

		int scaleHeight = (int) (dimensions.height);
		// Height is at least one line of text: ascent -20 and descent 5 give 25, padded to 32.
		int h = (int) (paint.descent() + Math.abs(paint.ascent()));
		if (scaleHeight < h) scaleHeight = h;
		int nPOTH = scaleHeight;
		if (scaleHeight != 1 && ((scaleHeight & (scaleHeight - 1)) != 0)) {
			nPOTH = 1;
			while (nPOTH < scaleHeight) nPOTH *= 2;
		}

		// Zero or negative sizes, for example from an empty string, become 2 so createBitmap gets
		// a valid size.
		if (nPOTW <= 0) nPOTW = 2;
		if (nPOTH <= 0) nPOTH = 2;

		// ALPHA_8 stores only coverage, so the texture is a mask of the glyphs.
		Bitmap bitmap = Bitmap.createBitmap(nPOTW, nPOTH, Config.ALPHA_8);

		bitmap.eraseColor(0x00000000);

		Rect src = new Rect();
		paint.getTextBounds(string, 0, string.length(), src);

		final Canvas canvas = new Canvas(bitmap);

		Layout.Alignment layoutAlignment;
		if (alignment == Paint.Align.LEFT) {
			layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
		} else if (alignment == Paint.Align.RIGHT) {
			layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
		} else {
			layoutAlignment = Layout.Alignment.ALIGN_CENTER;
		}

		// wrap lines according to bounds
		StaticLayout staticLayout = new StaticLayout(string, new TextPaint(paint), (int) dimensions.width, layoutAlignment, 1.0f, 0.0f, true);
		staticLayout.draw(canvas);
		initWithData(bitmap, Texture2DPixelFormat.kTexture2DPixelFormat_A8, nPOTW, nPOTH, dimensions);
		bitmap.recycle();
	}


	public void drawAtPoint(CGPoint point) {

		// Bitmap row 0 is uploaded at t = 0, so the bottom vertices take t = maxT to keep the
		// image upright.
		float coordinates[] = { 
				0.0f, maxT_,
				maxS_, maxT_,
				0.0f, 0.0f,
				maxS_, 0.0f };
		// Equals the content size in pixels: 128 * 0.78125 = 100.
		float width = width_ * maxS_;
		float height = height_ * maxT_;

		// the size of a float value is 4 bytes
		final int vertexBufferSize = Float.SIZE / 8;

		ByteBuffer vertexBuffer;
		ByteBuffer coordsBuffer;

		FloatBuffer buffer;// used by glVertexPointer, glTexCoordPointer

		// 4 texture coordinates (s, t)
		coordsBuffer = ByteBuffer.allocateDirect(coordinates.length * vertexBufferSize);
		// 4 vertices (x, y, z)
		vertexBuffer = ByteBuffer.allocateDirect(coordinates.length * vertexBufferSize * 3 / 2);
		// order the bytes for the local platform
		coordsBuffer.order( ByteOrder.nativeOrder( ) );
		// GL pointer calls need direct buffers in native byte order.
		vertexBuffer.order( ByteOrder.nativeOrder( ) );

		buffer = coordsBuffer.asFloatBuffer( );
		buffer.put( coordinates );
		buffer.position( 0 );

		float vertices[] = {
				point.x, point.y, 0.0f,
				width + point.x, point.y, 0.0f,
				point.x, height + point.y, 0.0f,
				width + point.x, height + point.y, 0.0f };

		buffer = vertexBuffer.asFloatBuffer( );
		buffer.put( vertices );
		buffer.position( 0 );

		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, name_[0]);

		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, vertexBuffer);
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, coordsBuffer);
		// Vertices run bottom-left, bottom-right, top-left, top-right, so the 4-vertex strip forms
		// two triangles covering the quad.
		GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);

	}

	/** sets the texture parameters for the texture.
	 *
	 * The texture is bound and the parameters are applied immediately.
	 */
	public void setTexParameters(int[] texParams) {
		// Leaves this texture bound afterwards.
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, name());
		// texParams must hold at least 4 values: min filter, mag filter, wrap S, wrap T.
		GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, texParams[0]);
		GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, texParams[1]);
		GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, texParams[2]);
		GLES10.glTexParameterx(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, texParams[3]);
	}
	/** Sets the alias texture parameters:
	 - GLES10.GL_TEXTURE_MIN_FILTER = GLES10.GL_NEAREST
	 - GLES10.GL_TEXTURE_MAG_FILTER = GLES10.GL_NEAREST
	 */
	public void setAliasTexParameters() {
		setTexParameters(new int[] { GLES10.GL_NEAREST, GLES10.GL_NEAREST, GLES10.GL_CLAMP_TO_EDGE, GLES10.GL_CLAMP_TO_EDGE });
	}
	/** Sets the antialias texture parameters:
	 - GLES10.GL_TEXTURE_MIN_FILTER = GLES10.GL_LINEAR
	 - GLES10.GL_TEXTURE_MAG_FILTER = GLES10.GL_LINEAR
	 */
	public void setAntiAliasTexParameters() {
		setTexParameters(new int[] { GLES10.GL_LINEAR, GLES10.GL_LINEAR, GLES10.GL_CLAMP_TO_EDGE, GLES10.GL_CLAMP_TO_EDGE });
	}

	/**
	 * Read only when an image is loaded, so changing it affects only textures initialized later.
	 */
	private static Texture2DPixelFormat defaultAlphaPixelFormat = kTexture2DPixelFormat_Default;

	public static void setDefaultAlphaPixelFormat(Texture2DPixelFormat format) {
		defaultAlphaPixelFormat = format;
	}

	public static void setLoadWithPreMultipliedAlpha(TexturePreMultiplied _premultipliedAlpha) {
		premultipliedAlpha = _premultipliedAlpha;
	}

	public static TexturePreMultiplied PreMultipliedAlpha() {
		return premultipliedAlpha;
	}

	public static Texture2DPixelFormat defaultAlphaPixelFormat() {
		return defaultAlphaPixelFormat;
	}

	@Override
	protected void finalize()
	throws Throwable {
		super.finalize();
		// Running dealloc on collection deletes the GL name even when dealloc was never called
		// explicitly.
		dealloc();
	}

	public void generateMipmap() {
	// mipmaps are disabled
	}
}
