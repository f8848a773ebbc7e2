/*
 * Radial wipe transitions: the outgoing scene is captured into a render texture and shown as a
 * progress timer that sweeps from 100 to 0 percent, uncovering the incoming scene beneath it. The
 * clockwise class only overrides radialType, so both directions share onEnter and onExit.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionProgressTimer.CCProgressFromTo;
import com.hg.android.cocos2d.CCProgressTimer.CCProgressTimerType;
import com.hg.android.cocos2d.CCTransition.CCTransitionScene;

public class CCTransitionRadial {
	
	/**
	 * Tag of the progress node, which onExit uses to find and remove it.
	 */
	public static final int kSceneRadial = 0xc001;
	
	public static class CCTransitionRadialCW extends CCTransitionRadialCCW {
		
		@Override
		public CCProgressTimerType radialType() {
				return CCProgressTimerType.kCCProgressTimerTypeRadialCW;
		}
	}
	
	public static class CCTransitionRadialCCW extends CCTransitionScene {
		
		@Override
		public void sceneOrder() {
			// The incoming scene is kept below so the captured outgoing image covers it until the
			// sweep uncovers it.
			inSceneOnTop_ = false;
		}
		
		public CCProgressTimerType radialType() {
			return CCProgressTimerType.kCCProgressTimerTypeRadialCCW;
		}
		
		@Override
		public void onEnter() {
			super.onEnter();
			
			CCDirector director = CCDirector.sharedDirector();
			CGGeometry.CGSize size = director.winSize();
			
			CCRenderTexture texture = CCRenderTexture.renderTextureWithWidth(CCRenderTexture.class, (int)size.width,(int)size.height);
			
			texture.sprite().setAnchorPoint(0.5f,0.5f);
			texture.setPosition(size.width/2,size.height/2);
			texture.setAnchorPoint(0.5f,0.5f);
			
			// render outScene_ to its texturebuffer
			texture.clear(0,0,0,1);
			// The out scene is drawn between begin and end, after clearing to opaque black, so the
			// texture holds its current frame.
			texture.begin();
			outScene_.visit();
			texture.end();
			
			hideOutShowIn();
			
			CCProgressTimer node = CCProgressTimer.progressWithTexture(CCProgressTimer.class, texture.sprite().texture());
			
			node.sprite().setFlipY(true);
			node.setType(radialType());
			
			
			// Starting at 100 percent shows the whole captured image before the sweep begins.
			node.setPercentage(100);
			node.setPosition(size.width/2,size.height/2);
			node.setAnchorPoint(0.5f,0.5f);
			
			float duration = duration_;
			
						CCProgressFromTo prog = CCProgressFromTo.actionWithDuration(CCProgressFromTo.class, duration,
								100,
								0 
								);
						
						// finish runs only after the progress reaches 0; the trailing null ends
						// the action list.
						CCSequence seq = CCSequence.actions(prog,
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "finish"),
								null);
						
						node.runAction(seq);
						
			// Added with z order 2 and the kSceneRadial tag so that onExit can remove it.
			addChild(node, 2, kSceneRadial);
		}
		
		
		@Override
		public void onExit() {
			removeChildByTag(kSceneRadial,false);
			super.onExit();
		}
		
	}
}
