/*
 * Grouping node that passes opacity to its direct RGBA children and keeps no colour or opacity of
 * its own; the colour setters do nothing and the getters report 0 and null.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCTypes;

public class OpacityNode extends CCNode implements CCProtocols.CCRGBAProtocol {

    @Override
    public void setOpacity(int o) {

        // Its own state is untouched, so nested OpacityNode or OpacityGroup children carry the
        // value further down.
        int cs = children_.size();
        CCProtocols.CCRGBAProtocol rgba = null;
        for (int i = 0; i < cs; i++) {
            CCNode node = children_.get(i);
            if (node instanceof CCProtocols.CCRGBAProtocol) {
                rgba = (CCProtocols.CCRGBAProtocol) node;
                rgba.setOpacity(o);
            }
        }
    }

	@Override
	public int opacity() {
		return 0;
	}

	@Override
	public CCTypes.ccColor3B color() {
		return null;
	}

	@Override
	public void setColor(int r, int g, int b) {
	}

	@Override
	public void setColor(CCTypes.ccColor3B c3b) {
	}

	@Override
	public void setOpacityModifyRGB(boolean b) {
	}
}
