/*
 * Sprite whose setOpacity also fades every direct child that supports RGBA; grandchildren change
 * only if that child forwards the value itself.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCSprite;

public class OpacityGroup extends CCSprite {
	@Override
	public void setOpacity(int o) {
		super.setOpacity( o);
		
		int cs = children_.size();
		CCProtocols.CCRGBAProtocol rgba = null;
		for ( int i = 0; i < cs; i++ ) {
			CCNode node = children_.get(i);
			if (node instanceof CCProtocols.CCRGBAProtocol) {
				rgba = (CCProtocols.CCRGBAProtocol) node;
				rgba.setOpacity(o);
			}
		}
	}
}
