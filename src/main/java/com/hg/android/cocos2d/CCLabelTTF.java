package com.hg.android.cocos2d;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.CCProtocols.CCLabelProtocol;

/**
 * A sprite showing a text that CCTexture2D renders with a TrueType font. Every setString draws a
 * new texture.
 */
public class CCLabelTTF extends CCSprite implements CCLabelProtocol {

	protected String string_;
	/** box the text is laid out in; 0x0 means one line as wide as the text */
	protected CGSize dimensions_ = new CGSize();
	protected Paint.Align alignment_;
	protected Typeface fontName_;
	protected float fontSize_;

	/** one centred line */
	public static CCLabelTTF labelWithString(String string, Typeface font, float fontSize) {
		CCLabelTTF label = new CCLabelTTF();
		label.initWithString(string, CGGeometry.CGSizeZero, Paint.Align.CENTER, font, fontSize);
		return label;
	}

	public void initWithString(String string, CGSize dimensions, Paint.Align alignment, Typeface font, float fontSize) {
		super.init();
		dimensions_.set(dimensions);
		alignment_ = alignment;
		fontName_ = font;
		fontSize_ = fontSize;
		setString(string);
	}

	@Override
	public void setString(String string) {
		string_ = string;

		CCTexture2D texture = new CCTexture2D();
		if (dimensions_.width == 0 && dimensions_.height == 0)
			texture.initWithString(string, fontName_, fontSize_);
		else
			texture.initWithString(string, dimensions_, alignment_, fontName_, fontSize_);
		setTexture(texture);

		// the sprite shows the text area, not the power-of-two padding around it
		CGSize size = texture.contentSize();
		setTextureRect(CGGeometry.CGRectMake(0, 0, size.width, size.height));
	}
}
