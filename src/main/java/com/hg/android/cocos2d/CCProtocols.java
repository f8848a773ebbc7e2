package com.hg.android.cocos2d;

import com.hg.android.cocos2d.CCTypes.ccColor3B;

/** The cocos2d protocols nodes implement. */
public class CCProtocols {

	/** Colour and opacity (0-255) of a node, used by the tint and fade actions. */
	public interface CCRGBAProtocol {
		void setColor(ccColor3B color);
		void setColor(int r, int g, int b);
		ccColor3B color();
		int opacity();
		void setOpacity(int opacity);
		void setOpacityModifyRGB(boolean value);
	}

	/** The GL blend function as {source, destination}. */
	public interface CCBlendProtocol {
		int[] blendFunc();
		void setBlendFunc(int[] blendFunc);
	}

	/** A node drawn with one texture. */
	public interface CCTextureProtocol extends CCBlendProtocol {
		CCTexture2D texture();
		void setTexture(CCTexture2D texture);
	}

	public interface CCLabelProtocol {
		void setString(String string);
	}

	/** Targets of CCScheduler's per-frame update. */
	public interface CCUpdateProtocol {
		void update(float dt);
	}

	/** Supplies the projection when the director's projection is custom. */
	public interface CCProjectionProtocol {
		void updateProjection();
	}
}
