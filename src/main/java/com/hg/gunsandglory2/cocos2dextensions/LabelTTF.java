package com.hg.gunsandglory2.cocos2dextensions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCLabelTTF;
import com.hg.android.cocos2d.CCMacros;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.platforms.android.CCFontCache;

import java.util.ArrayList;

/**
 * Extended LabelTTF which provides an optional text outline. The way this is implemented is by means of a second
 * LabelTTF object drawn beneath the original label. {@link #setEnableOutline(boolean)} can be used to show or hide
 * the outline.
 * 
 */
public class LabelTTF extends CCLabelTTF {

	/**
	 * Minimum size of the font when adapting the label's text to the label's height.
	 */
	public static final int		FONT_SIZE_MINIMUM	= 8;
	/**
	 * Child label drawn beneath this one; null when no outline colour was given.
	 */
	LabelTTF						outlineLabel_;
	/**
	 * Set only on outline children. It makes setString render the thickened text and adds a 4 px
	 * inset.
	 */
	boolean						isOutline_;

	/**
	 * Creates a LabelTTF with attributes.
	 * 
	 * @param string
	 *            The text to display.
	 * @param dimensionsWidth
	 *            The maximum width of the text. Longer text is broken into multiple lines, if possible.
	 * @param alignment
	 *            How the text will be aligned.
	 * @param fontName
	 *            The typeface of the font.
	 * @param fontSize
	 *            The text's size.
	 * @param outlineColor
	 *            The color of the text's outline. Use null to disable the outline.
	 * @return A new LabelTTF instance.
	 */
	public static LabelTTF labelWithString(String string, float dimensionsWidth, Paint.Align alignment, Typeface fontName,
			int fontSize, CCTypes.ccColor3B outlineColor) {
		LabelTTF ret = new LabelTTF();
		ret.initWithString(string, dimensionsWidth, alignment, fontName, fontSize, outlineColor);
		return ret;
	}

	/**
	 * Creates a LabelTTF with attributes.
	 * 
	 * @param string
	 *            The text to display.
	 * @param dimensionsWidth
	 *            The maximum width of the text. Longer text is broken into multiple lines, if possible.
	 * @param alignment
	 *            How the text will be aligned.
	 * @param fontName
	 *            The name of the font, loaded through the font cache.
	 * @param fontSize
	 *            The text's size.
	 * @param outlineColor
	 *            The color of the text's outline. Use null to disable the outline.
	 * @return A new LabelTTF instance.
	 */
	public static LabelTTF labelWithString(String string, float dimensionsWidth, Paint.Align alignment, String fontName, int fontSize,
			CCTypes.ccColor3B outlineColor) {
		LabelTTF ret = new LabelTTF();

		ret.initWithString(string, dimensionsWidth, alignment, fontName, fontSize, outlineColor);

		return ret;
	}

	public static LabelTTF labelWithString(String string, float dimensionsWidth, Paint.Align alignment, String fontName, int fontSize) {
		LabelTTF ret = new LabelTTF();

		ret.initWithString(string, dimensionsWidth, alignment, fontName, fontSize, null);

		return ret;
	}

	/**
	 * Creates a LabelTTF that fits into the given rect.
	 * 
	 * @param string
	 *            The text to display.
	 * @param width
	 *            The maximum width of the text. Longer text is broken into multiple lines, if possible. Use zero for
	 *            an unlimited width.
	 * @param height
	 *            The maximum height of the text.
	 * @param alignment
	 *            How the text will be aligned.
	 * @param fontName
	 *            The typeface of the font.
	 * @param fontSize
	 *            The text's size. The font size will be adapted to the label's rect if the label's text exceeds its max
	 *            space.
	 * @return A new LabelTTF instance.
	 */
	public static LabelTTF labelRect(String string, float width, float height, Paint.Align alignment, Typeface fontName, int fontSize) {
		LabelTTF ret = new LabelTTF();

		ret.initWithRect(string, width, height, alignment, fontName, fontSize, null);

		return ret;

	}

	public static LabelTTF labelRect(String string, float width, float height, Paint.Align alignment, String fontName, int fontSize) {
		LabelTTF ret = new LabelTTF();

		ret.initWithRect(string, width, height, alignment, CCFontCache.sharedFontCache().addFont(fontName), fontSize, null);

		return ret;
	}

	/**
	 * Creates a LabelTTF that fits into the given rect, with an optional outline.
	 * 
	 * @param string
	 *            The text to display.
	 * @param width
	 *            The maximum width of the text. Longer text is broken into multiple lines, if possible. Use zero for
	 *            an unlimited width.
	 * @param height
	 *            The maximum height of the text.
	 * @param alignment
	 *            How the text will be aligned.
	 * @param fontName
	 *            The name of the font, loaded through the font cache.
	 * @param fontSize
	 *            The text's size. The font size will be adapted to the label's rect if the label's text exceeds its max
	 *            space.
	 * @param outlineColor
	 *            The color of the text's outline. Use background color to make the effect (semi-)transparent. Use null
	 *            to disable the outline effect and for a performance improvement.
	 * @return A new LabelTTF instance.
	 */
	public static LabelTTF labelRect(String string, float width, float height, Paint.Align alignment, String fontName, int fontSize,
			CCTypes.ccColor3B outlineColor) {
		LabelTTF ret = new LabelTTF();

		ret.initWithRect(string, width, height, alignment, CCFontCache.sharedFontCache().addFont(fontName), fontSize, outlineColor);

		return ret;
	}

	/**
	 * Initializes the label with attributes. See {@link #labelWithString} for more details.
	 */
	public void initWithString(String string, float dimensionsWidth, Paint.Align alignment, String fontName, int fontSize,
			CCTypes.ccColor3B outlineColor) {
		initWithString(string, dimensionsWidth, alignment, CCFontCache.sharedFontCache().addFont(fontName), fontSize, outlineColor);
	}

	/**
	 * Called from the labelRect() synonyms. Does the actual initialization of the label with a target size by dynamic
	 * font scaling. Optionally, an outline effect can be enabled.
	 */
	public void initWithRect(String string, float width, float height, Paint.Align alignment, Typeface font, int fontSize,
			CCTypes.ccColor3B outlineColor) {
		int _fontSize = fontSize;

		TextPaint txtPaint = new TextPaint();

		Layout.Alignment alignmentMode = Layout.Alignment.ALIGN_CENTER;
		if (alignment == Paint.Align.LEFT) {
			alignmentMode = Layout.Alignment.ALIGN_NORMAL;
		} else if (alignment == Paint.Align.RIGHT) {
			alignmentMode = Layout.Alignment.ALIGN_OPPOSITE;
		}

		int inset = 0;
		// Extra room for the outline's drawing offsets.
		if (isOutline_)
			inset = 4;

		StaticLayout layout;
		CGGeometry.CGSize dim;

		// 0 width means unlimited width, so the width is taken from the measured text
		float layoutWidth;
		// A width of zero or less means no limit, so the layout takes the width of the measured
		// text.
		txtPaint.setAntiAlias(true);
		txtPaint.setTypeface(font);
		txtPaint.setTextSize((float) _fontSize * CCMacros.CC_CONTENT_SCALE_FACTOR());

		if (width <= 0) {
			layoutWidth = txtPaint.measureText(string) + 2;
		} else {
			// Converts points to pixels, as the layout is measured in pixels.
			layoutWidth = width * CCMacros.CC_CONTENT_SCALE_FACTOR();
		}

		while (true) {
			// For example, font size 20 at content scale 2 gives 40 px text.
			txtPaint.setTextSize((float) _fontSize * CCMacros.CC_CONTENT_SCALE_FACTOR());
			layout = new StaticLayout(string, txtPaint, (int)layoutWidth, alignmentMode, 1.0f, 0.0f, true);

			// Converts the measured layout back to points for the label's dimensions.
			dim = CGGeometry.CGSizeMake(layout.getWidth() / CCMacros.CC_CONTENT_SCALE_FACTOR(),
					(layout.getHeight() + inset) / CCMacros.CC_CONTENT_SCALE_FACTOR());

			float layoutHeight = (float) layout.getHeight() / CCMacros.CC_CONTENT_SCALE_FACTOR();

			// Shrinks the font one step per pass while the text is too tall. Stops once it fits or
			// the size reaches FONT_SIZE_MINIMUM.
			if (layoutHeight > height && _fontSize > FONT_SIZE_MINIMUM) {
				_fontSize--;
				continue;
			}

			break;
		}

		initWithString(string, dim, alignment, font, _fontSize);

		// Create outline as child of the actual display label
		if (outlineColor != null) {
			outlineLabel_ = new LabelTTF();
			outlineLabel_.isOutline_ = true;
			outlineLabel_.initWithString(string, dim, alignment, font, _fontSize);
			outlineLabel_.setColor(outlineColor);
			// Offsets the outline one pixel right and down, in points. At scale 2 this is 0.5
			// points.
			outlineLabel_.setPosition(dim.width / 2f + 1f / CCMacros.CC_CONTENT_SCALE_FACTOR(), dim.height / 2f - 1f
					/ CCMacros.CC_CONTENT_SCALE_FACTOR());
			// z-order -1 draws the outline beneath the label text.
			addChild(outlineLabel_, -1);
		}
	}

	/**
	 * Initializes the label with attributes, with an optional outline.
	 * 
	 * @param string
	 *            A String to be displayed
	 * @param dimensionsWidth
	 *            If width of label is bigger than dimensionsWidth, string will be broken into further lines
	 * @param alignment
	 *            Text alignment style
	 * @param font
	 *            Typeface of the font
	 * @param fontSize
	 *            Size of font
	 * @param outlineColor
	 *            The color of the text's outline, or null for no outline
	 */
	public void initWithString(String string, float dimensionsWidth, Paint.Align alignment, Typeface font, int fontSize,
			CCTypes.ccColor3B outlineColor) {
		TextPaint targetPaint = new TextPaint();
		targetPaint.setTextSize((float) fontSize);
		targetPaint.setAntiAlias(true);
		targetPaint.setTypeface(font);
		Layout.Alignment alignmentMode;
		StaticLayout layout;
		alignmentMode = Layout.Alignment.ALIGN_CENTER;
		if (alignment == Paint.Align.LEFT) {
			alignmentMode = Layout.Alignment.ALIGN_NORMAL;
		} else if (alignment == Paint.Align.RIGHT) {
			alignmentMode = Layout.Alignment.ALIGN_OPPOSITE;
		}

		int inset = 0;
		if (isOutline_)
			inset = 4;

		layout = new StaticLayout(string, new TextPaint(targetPaint), (int)dimensionsWidth, alignmentMode, 1.0f, 0.0f, true);
		// Short text gets a tight box: its measured width plus padding, but never wider than the
		// layout.
		CGGeometry.CGSize dim = CGGeometry.CGSizeMake(Math.min(targetPaint.measureText(string) + 4 + inset, layout.getWidth()),
				layout.getHeight() + inset);
		initWithString(string, dim, alignment, font, fontSize);

		if (outlineColor != null) {
			outlineLabel_ = new LabelTTF();
			outlineLabel_.isOutline_ = true;
			outlineLabel_.initWithString(string, dim, alignment, font, fontSize);
			outlineLabel_.setColor(outlineColor);
			outlineLabel_.setPosition(dim.width / 2f - 1f, dim.height - (float) layout.getHeight() / 2f - 1f);
			addChild(outlineLabel_, -1);
		}
	}

	/**
	 * Overload toggling of transparency so it also applies to the outline label, if any.
	 */
	@Override
	public void setOpacity(int opacity) {
		super.setOpacity(opacity);

		// Applies to the outline label and to any other child that supports opacity.
		ArrayList children = children();
		int size = children.size();

		for (int idx = 0; idx < size; idx++) {
			if (children.get(idx) instanceof CCProtocols.CCRGBAProtocol) {
				((CCProtocols.CCRGBAProtocol) children.get(idx)).setOpacity(opacity);
			}
		}
	}

	/**
	 * Only valid for labels created with an outline colour; otherwise outlineLabel_ is null.
	 */
	public void setEnableOutline(boolean enable) {
		outlineLabel_.setVisible(enable);
	}

	@Override
	public void setString(String string) {
		// A normal label updates itself and forwards the text to its outline child.
		if (!isOutline_) {
			super.setString(string);

			if (outlineLabel_ != null) {
				outlineLabel_.setString(string);
			}
		} else {
			// the outline label renders its own texture with the text drawn at several offsets
			string_ = string;

			CCTexture2D texture = new CCTexture2D();
			setTexture(texture);

			Paint paint = new Paint();
			paint.setTextSize(fontSize_);
			paint.setAntiAlias(true);
			paint.setTypeface(fontName_);
			Layout.Alignment alignmentMode = Layout.Alignment.ALIGN_CENTER;
			if (alignment_ == Paint.Align.LEFT) {
				alignmentMode = Layout.Alignment.ALIGN_NORMAL;
			} else if (alignment_ == Paint.Align.RIGHT) {
				alignmentMode = Layout.Alignment.ALIGN_OPPOSITE;
			}
			// A width of zero means the layout uses the measured text width.
			StaticLayout layout = new StaticLayout(string, new TextPaint(paint), (int)(dimensions_.width == 0 ? paint.measureText(string)
					: dimensions_.width), alignmentMode, 1.0f, 0.0f, true);

			// The +4 margin covers the drawing offsets, up to 4 px in x and 2 px in y.
			CGGeometry.CGSize dim = CGGeometry.CGSizeMake(Math.max(layout.getWidth() + 4, dimensions_.width), layout.getHeight() + 4);
			int textureWidth = (int) dim.width;
			// Rounds up to a power of two, e.g. 100 becomes 128, while 64 stays 64. The check (w -
			// 1) & w == 0 holds only for powers of two.
			if (textureWidth != 1 && (textureWidth - 1 & textureWidth) != 0) {

				int i = 1;
				while (i < textureWidth) {
					i *= 2;
				}
				textureWidth = i;
			}
			int textureHeight = (int) dim.height;
			int fontHeight = (int) (paint.descent() + Math.abs(paint.ascent()));
			if (textureHeight < fontHeight) { // the texture has to be at least one font line high
				textureHeight = fontHeight;
			}
			if (textureHeight != 1 && (textureHeight - 1 & textureHeight) != 0) {

				int i = 1;
				while (i < textureHeight) {
					i *= 2;
				}
				textureHeight = i;
			}

			// ALPHA_8 stores one byte per pixel, matching the A8 texture format passed below.
			Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ALPHA_8);
			bitmap.eraseColor(0);

			Rect bounds = new Rect();
			paint.getTextBounds(string_, 0, string_.length(), bounds);

			Canvas canvas = new Canvas(bitmap);
			// draw the text at neighbouring offsets to thicken it into an outline
			canvas.translate(2, 0f);
			layout.draw(canvas);
			canvas.translate(1, 0f);
			layout.draw(canvas);
			canvas.translate(1, 0f);
			layout.draw(canvas);

			canvas.translate(-2, 1f);
			layout.draw(canvas);
			canvas.translate(2, 0f);
			layout.draw(canvas);

			canvas.translate(-2, 1f);
			layout.draw(canvas);
			canvas.translate(1, 0f);
			layout.draw(canvas);
			canvas.translate(1, 0f);
			layout.draw(canvas);

			// dim is passed as the content size, so only the text area of the power-of-two texture
			// is used.
			texture.initWithData(bitmap, CCTexture2D.Texture2DPixelFormat.kTexture2DPixelFormat_A8,
					textureWidth, textureHeight, dim);
			bitmap.recycle();

			CGGeometry.CGSize textureSize = texture.contentSize();
			CGGeometry.CGRect textureRect = CGGeometry.CGRectMake(0.0f, 0.0f, textureSize.width, textureSize.height);
			// The texture rect covers the content size, not the padded texture size.
			setTextureRect(textureRect);
		}
	}
}
