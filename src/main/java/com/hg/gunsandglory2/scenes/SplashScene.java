/*
 * Shows splash images splash1.png, splash2.png and so on, one scene each, centred on a background
 * colour from splashColors.plist, and moves to BluestacksScene or MainMenu once the next image
 * fails to load. Static splashID carries the next image number and splashColors keeps the colours
 * across instances. Each scene moves on after SPLASH_TIMEOUT seconds through update, or on key up,
 * touch end or touch cancel; all four call nextSplash. nextSplash swaps in the next scene with a
 * 2-second fade through white.
 */
package com.hg.gunsandglory2.scenes;

import android.graphics.Color;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTexture2D;
import com.hg.android.cocos2d.CCTextureCache;
import com.hg.android.cocos2d.CCTouchDelegateProtocol;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.config.GameConfig;

import java.util.ArrayList;

public class SplashScene extends CCScene implements CCTouchDelegateProtocol.CCTargetedTouchDelegate{
	
	public static final int BG_LAYER_TAG = 1;
	/**
	 * Number of the next splash image; shared by all instances and raised once per splash shown.
	 */
	public static int splashID = 1;
	/**
	 * Index 0 holds defaultColor; index n holds the colour for splash n, taken from the
	 * splashColors list.
	 */
	public static ArrayList<CCTypes.ccColor4B> splashColors;
	public static final float SPLASH_TIMEOUT = 3.0f;	


	@Override
	public void init() {
		super.init();
		// The plist is parsed only on the first init; later scenes reuse the cached list.
		if(splashColors==null){
			NSDictionary dic = NSDictionary.dictionaryWithAsset(ResHandler.getContext(), "splashColors.plist");
			String sDefaultColor = dic.getStringValue("defaultColor");
			int colorValue = Color.parseColor(sDefaultColor);

			splashColors = new ArrayList<CCTypes.ccColor4B>();
			splashColors.add(new CCTypes.ccColor4B(Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue), Color.alpha(colorValue)));
					
			ArrayList<String> splashColorsList = (ArrayList<String>)dic.objectForKey("splashColors");
			if(splashColorsList!=null){
				for(int i=0;i<splashColorsList.size();i++){
					String sColor = splashColorsList.get(i);
					colorValue = Color.parseColor(sColor);
					splashColors.add(new CCTypes.ccColor4B(Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue), Color.alpha(colorValue)));
				}
			}
		}
		
		CCTexture2D splashTexture =  CCTextureCache.sharedTextureCache().addFile("splash"+splashID+ ".png");
		if(splashTexture!=null){
			// With a default colour plus two listed ones the size is 3: splash2 uses index 2 and
			// splash3 falls back to index 0.
			CCTypes.ccColor4B bgColor = splashColors.get(0);
			if(splashColors.size()>splashID){
				bgColor = splashColors.get(splashID);
			}
			CCLayer.CCLayerColor bgLayer =  CCLayer.CCLayerColor.layerWithColor(CCLayer.CCLayerColor.class,bgColor);
			bgLayer.setTag(BG_LAYER_TAG);
			
    		CCSprite splashSprite = CCSprite.spriteWithTexture(splashTexture);
    		splashSprite.setPosition(bgLayer.contentSize().width/2, bgLayer.contentSize().height/2);
    		
    		CGGeometry.CGSize winSize = CCDirector.sharedDirector().winSize();
    		float spriteWidth = splashSprite.contentSize().width;
    		float spriteheight = splashSprite.contentSize().height;
    		// Only shrinks: a 1200x600 sprite in an 800x480 window gets min(0.667, 0.8) = 0.667;
    		// smaller sprites keep scale 1.
    		if(spriteWidth> winSize.width || spriteheight >winSize.height){
    			float scale = Math.min(winSize.width / spriteWidth, winSize.height/spriteheight);
    			splashSprite.setScale(scale);
    		}
    		
    		bgLayer.addChild(splashSprite);
    		addChild(bgLayer);
    		// update fires after 3 seconds and calls nextSplash, which stops this timer first.
    		schedule("update", SPLASH_TIMEOUT);	

    		// Raised after loading so that nextSplash probes the following image.
    		splashID++;
		} else if (Main.bluestacksScreenEnabled) {
			CCDirector.sharedDirector().replaceScene(CCScene.node(BluestacksScene.class));
		}else{
			CCDirector.sharedDirector().replaceScene(CCScene.node(MainMenu.class));
		}
		
		// Registered on both paths, also when the scene is replaced at once; onExit removes it.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_SPLASH_SCENE, true);

	}

	private void nextSplash() {
		// Stops the timeout so it does not call nextSplash again for this scene.
		unscheduleAllSelectors();
		
		// splashID already points past the image shown, so a null texture means no splash images
		// are left.
		CCTexture2D splashTexture =  CCTextureCache.sharedTextureCache().addFile("splash"+splashID+ ".png");
		
		Class<? extends CCScene> c = SplashScene.class;
		if(splashTexture == null) {
			c = (Main.bluestacksScreenEnabled ? BluestacksScene.class : MainMenu.class);
		}
		
		CCDirector.sharedDirector().replaceScene(
				CCTransition.CCTransitionFade.transitionWithDuration(
					CCTransition.CCTransitionFade.class, 
					2.0f,
		    		(CCScene) CCScene.node(c),
		    		new CCTypes.ccColor3B(255, 255, 255)
				)
		);

		
	}
	
	
	public void removeBG(CCNode node){		
		node.removeFromParentAndCleanup(true);
	}
		
	@Override
	public void update(float delta){
		nextSplash();
	}
	
	@Override
	public void onExit() {
        CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        super.onExit();
	}

	
	@Override
	public void registerWithKeyDispatcher() {
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_SPLASH_SCENE, true);
	}
	
	@Override
	public void ccKeyUp(KeyEvent event, int keyCode) {
		nextSplash();
	}
	
	/**
	 * Swallows every key down; the advance happens on key up.
	 */
	@Override
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		return true;
	}

	@Override
	public boolean ccTouchBegan(UITouch touch) {
		return true;
	}
	
	@Override
	public void ccTouchEnded(UITouch touch) {
		nextSplash();
		
	}

	@Override
	public void ccTouchMoved(UITouch touch) {
		
	}

	@Override
	public void ccTouchCancelled(UITouch touch) {
		nextSplash();
		
	}
}
