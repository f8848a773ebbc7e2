/*
 * Grouping node that forwards each colour, opacity and opacity-modifies-RGB setting to every
 * direct child that supports RGBA, skipping other children, and stores none of it; color() and
 * opacity() therefore report null and 0 rather than the children's values.
 */
package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCTypes;

public class RGBNode extends CCNode implements CCProtocols.CCRGBAProtocol {
    @Override
    public void setColor(CCTypes.ccColor3B color) {
        // Walks children() in order; with no children the call has no effect.
        for (CCNode node : children()) {
            if (node instanceof CCProtocols.CCRGBAProtocol)
                ((CCProtocols.CCRGBAProtocol) node).setColor(color);
        }
    }

    @Override
    public void setColor(int r, int g, int b) {
        for (CCNode node : children()) {
            if (node instanceof CCProtocols.CCRGBAProtocol)
                ((CCProtocols.CCRGBAProtocol) node).setColor(r, g, b);
        }
    }

    @Override
    public void setOpacity(int opacity) {
        for (CCNode node : children()) {
            if (node instanceof CCProtocols.CCRGBAProtocol)
                ((CCProtocols.CCRGBAProtocol) node).setOpacity(opacity);
        }
    }

    @Override
    public void setOpacityModifyRGB(boolean modify) {
        for (CCNode node : children()) {
            if (node instanceof CCProtocols.CCRGBAProtocol)
                ((CCProtocols.CCRGBAProtocol) node).setOpacityModifyRGB(modify);
        }
    }

    @Override
    public CCTypes.ccColor3B color() {
        return null;
    }

    @Override
    public int opacity() {
        return 0;
    }
}
