/*
 * Shows a hint board while a level's assets load over several frames, then waits for a tap or key
 * press to start the game. The factory builds the scene and lays out its sprites. Once the entry
 * transition finishes, update steps a state counter. State 0 clears the shared dispatchers,
 * scheduler, actions and HUD, then registers this scene and the profile's achievements again. Each
 * following state loads one sprite sheet, the next creates the level, and the last swaps the
 * animated loading label for a pulsing play button. A delayed callback then sets handleKeyPresses,
 * after which ccTouchEnded or ccKeyUp fades to GameScene.
 */
package com.hg.gunsandglory2.scenes;

import android.graphics.Paint;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTextureCache;
import com.hg.android.cocos2d.CCTouchDelegateProtocol;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTransition;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.framework.FrameworkWrapper;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.ProductFlavorsManager;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.achievements.Achievement;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.hud.HudLayer;
import com.hg.gunsandglory2.level.Ardennes;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.sound.Sound;

import java.util.ArrayList;

/**
 * Acts as a targeted touch delegate and, through registerWithKeyDispatcher, as a key delegate, so
 * it receives input while the level loads.
 */
public class LoadingScene extends CCScene implements CCTouchDelegateProtocol.CCTargetedTouchDelegate
{
    // private membervariables
    private LabelTTF loadingText; 
    private float nextDotT;        // time since the last dot in "loading..."-counting
    private int dots;              // the number of dots in the "loading..."-text
    /**
     * Wall-clock milliseconds of the last update step; the difference to the current time is added
     * to nextDotT.
     */
    private Long currentT;
    
    /**
     * Base paths without extension; each one is loaded as a matching ".plist" frame file and
     * ".png" texture.
     */
    private ArrayList<String> loadingResources;
    /**
     * With 13 resources this is 15, so states 1 to 13 load sheets, state 14 creates the level and
     * state 15 shows the play button.
     */
    private int maxLoadingStates;
    private int currentLoadingState;  // this is stepped up in every update and used to control the loading process
    private String levelName_;
    private float loadingTextPositionX; // for animating the loadingtext inplace

    private boolean handleKeyPresses; // to ignore input until the play button appears
    private Level.difficultyModes difficulty_;
    
    // factory
    
    public static LoadingScene sceneWithLevelName(String levelName, Level.difficultyModes difficulty, boolean evaluate)
    {
        // Callers should use this factory, since the layout and loading state are only set up in
        // initWithLevel.
        LoadingScene instance = new LoadingScene();
        instance.initWithLevel(levelName, difficulty, evaluate);
        return instance;
    }
    
    public void initWithLevel(String levelName, Level.difficultyModes difficulty, boolean evaluate)
    {
        super.init();
        
        Director.setFastForwardEnabled(false);
        
        CGGeometry.CGSize winSize = CCDirector.sharedDirector().winSize();
        CCSprite loadingScreenHandle = CCSprite.spriteWithFile("hints/hintscreen_board.png");
        // Subtracting 8 from the texture width makes the board slightly wider than the screen, so
        // about 4 texture pixels spill off each side of the centred sprite; with a content width
        // of 488, scaleX is winSize.width / 480.
        float scaleX = winSize.width / (loadingScreenHandle.contentSize().width - 8.f);
        float scaleY = winSize.height / loadingScreenHandle.contentSize().height;
        loadingScreenHandle.setScaleX( scaleX );
        loadingScreenHandle.setScaleY( scaleY );

        handleKeyPresses = false;
        
        levelName_ = levelName;
        difficulty_ = difficulty;
        
        
        CCLayer.CCLayerColor layerColor = CCLayer.CCLayerColor.layerWithColor( CCLayer.CCLayerColor.class, new CCTypes.ccColor4B(0 , 0, 0, 0) );
        this.addChild(layerColor, 0);
        
        loadingScreenHandle.setPosition(winSize.width / 2, winSize.height / 2);
        loadingScreenHandle.setAnchorPoint(0.5f, 0.5f);
        addChild(loadingScreenHandle, 1);
        
        CCSprite rivetTopLeft = CCSprite.spriteWithFile("hints/hintscreen_rivet.png");
        rivetTopLeft.setPosition(47, winSize.height - 35);
        rivetTopLeft.setAnchorPoint(0.0f, 1.0f);
        addChild(rivetTopLeft, 1);
        
        CCSprite rivetTopRight = CCSprite.spriteWithFile("hints/hintscreen_rivet.png");
        rivetTopRight.setPosition(winSize.width - 47, winSize.height - 35);
        rivetTopRight.setAnchorPoint(1.0f, 1.0f);
        addChild(rivetTopRight, 1);

        
        CCSprite notepad = CCSprite.spriteWithFile("hints/hintscreen_sheets.png");
        notepad.setPosition(winSize.width / 2, 32);
        notepad.setAnchorPoint(0.5f, 0.0f);
        addChild(notepad, 2);
        
        // The profile picks the hint index; the file number is one higher, so index 3 on an Xperia
        // Play gives "hints/hintscreen_hint_4_xperia.png".
        int hintImage = UserProfile.currentProfile().selectMostValueableLoadingHint();
        String hintImageStr = "hints/hintscreen_hint_" + (hintImage + 1);
        // the Xperia Play has its own version of some hints
        if (CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && 
        		(hintImage == 3 || hintImage == 4 || hintImage ==5 || hintImage ==6 || hintImage == 7 || hintImage == 13  || hintImage == 16 ||  hintImage == 17||  hintImage == 18)){
        	hintImageStr += "_xperia";
        }
        hintImageStr += ".png";
        CCSprite hintText = CCSprite.spriteWithFile(hintImageStr);
        hintText.setPosition(winSize.width / 2, 32);
        hintText.setAnchorPoint(0.5f, 0.0f);
        addChild(hintText, 3);
        
        
        
        String hintTextStr = null;
        int stringID = -1;
        // Only hint 1 can have its text overridden; the property lookup returns -1 when unset,
        // which falls back to the default lookup below.
        if (hintImage == 1) { // this hint may take its text from the product flavour
            stringID = FrameworkWrapper.getIntegerProperty("hint.get.units.string.id", ProductFlavorsManager.getGameData(), -1);
        }
        // Without an override, the string id is a fixed base value plus the hint index, so hint
        // strings must keep the same order as the hint indices.
        hintTextStr = ResHandler.getString(stringID == -1 ? 2131755163 + hintImage : stringID);
        // A 20-character hint gets 32 - 8 = 24; a 50-character hint would get 12 and is raised to
        // 16.
        int fontSize = Math.max(32 - (int)(hintTextStr.length() * 0.4f), 16);                               // smaller font for longer hints, at least 16
        LabelTTF notepadText = LabelTTF.labelWithString(hintTextStr, notepad.contentSize().width / 2,
                                                        Paint.Align.CENTER, GameConfig.HudConfig.genericFont, fontSize, new CCTypes.ccColor3B(234, 198, 158)); 
        
        notepadText.setColor(71, 0, 12); // dark red
        // The notepad's anchor puts its position at its bottom centre, and the label's anchor is
        // its bottom right corner. The label therefore ends one eighth of the notepad width right
        // of centre and sits 20% of the notepad height above its base, wrapped at half the notepad
        // width.
        notepadText.setPosition(notepad.position.x + notepad.contentSize().width * 0.125f, notepad.position.y + notepad.contentSize().height * 0.2f);
        notepadText.setAnchorPoint(1.0f, 0.0f);
        notepadText.setRotation(8.0f); // rotate 8 degrees CW
        
        this.addChild(notepadText, 4);
        
        CCSprite clip = CCSprite.spriteWithFile("hints/hintscreen_clip.png");
        clip.setPosition(winSize.width / 2, winSize.height - 26);
        clip.setAnchorPoint(0.5f, 1.0f);
        addChild(clip, 5);

        // put the loadingtext in place but don't animate dots, yet
        loadingText = LabelTTF.labelWithString( ResHandler.getString(R.string.T_HINT_LOADING), contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 24, new CCTypes.ccColor3B(0, 0, 0));
        loadingText.setColor(255, 255, 255);
        // The label is centred by hand because its anchor is at the left edge; that left x is
        // saved so the relabelled versions with dots keep the same start and grow to the right.
        loadingText.setPosition(contentSize().width / 2 - loadingText.contentSize().width / 2, 15);
        loadingText.setAnchorPoint(0.0f, 0.0f);
        loadingTextPositionX = loadingText.position.x;
        addChild(loadingText, 6);
        
        
        // put all the loadingresources in a list 
        loadingResources = new ArrayList<String>();
        loadingResources.add("units/ge_tank");
        loadingResources.add("units/us_tank");
        loadingResources.add("units/us_tankbuster");
        loadingResources.add("units/ge_marksman");
        loadingResources.add("units/ge_grenadier");
        loadingResources.add("units/ge_medic");
        loadingResources.add("units/us_gi");
        loadingResources.add("units/us_flamer");
        loadingResources.add("objects/buildings_1");
        loadingResources.add("objects/objects_1");
        loadingResources.add("tiles/objects_ardennes_c_texture");
        loadingResources.add("objects/flags");
        loadingResources.add("screens/hud");                
        
        // initialize loading variabless
        maxLoadingStates = loadingResources.size() + 2; // extra states for the reset and for creating the level
        currentLoadingState = 0;
        dots = 0;
        nextDotT = 0;
        currentT = System.currentTimeMillis();
        
    }
    

    @Override
    public void onEnter() 
    {
        super.onEnter();
        Main.getInstance().hideActionBar();
    }

    @Override
    public void onEnterTransitionDidFinish() {
        super.onEnterTransitionDidFinish();
        // Loading only begins once the entry transition has finished, so the heavy work does not
        // run during the transition.
        scheduleUpdate();
    }

    @Override
    public void update(float dt) 
    {
        super.update(dt);
        if(System.currentTimeMillis() + 100 > currentT)
        {
            // State 0 wipes global input, action and scheduler state left by the previous scene
            // before anything new registers.
            if (currentLoadingState == 0)
            {
                Sound.loadSounds();
                
                // purge all input & gameevent dirctors
                GameEventDispatcher.sharedDispatcher().removeAllReceivers();
                CCActionManager.purgeSharedManager();
                CCTouchDispatcher.sharedDispatcher().removeAllDelegates();                
                CCScheduler.sharedScheduler().unscheduleAllSelectors();
                CCActionManager.sharedManager().removeAllActions();
                CCKeyDispatcher.sharedDispatcher().removeAllDelegates();
                CCSonyJoystickDispatcher.sharedDispatcher().removeAllDelegates();

                // reset hud layer
                HudLayer.purgeHudLayer();
                HudLayer.sharedInstance().removeAllChildrenWithCleanup(true);

                // This scene's key and touch delegates were removed by the purge above, so it has
                // to register both again.
                registerWithKeyDispatcher();
                CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, GameConfig.ControlsConfig.TOUCH_PRIO_LOADING_SCENE, true);

                // start accepting gameevents
                GameEventDispatcher.sharedDispatcher().scheduleUpdate();
                
                // add all loaded achievements to gameeventreceivers
                for (Achievement achievement : UserProfile.currentProfile().achievements())
                {
                    achievement.registerForGameEvents();
                }
                
                // The scheduler purge above also removes this scene's own update, so it is
                // scheduled again to keep the states advancing.
                scheduleUpdate();
            }
            if (currentLoadingState > 0 && currentLoadingState < maxLoadingStates - 1)
            {
                // State n loads entry n - 1, so states 1 to 13 cover the 13 entries in order; the
                // texture is added to the cache first and passed to the frame cache with the
                // plist.
                CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile( loadingResources.get(currentLoadingState - 1) + ".plist", 
                                                                CCTextureCache.sharedTextureCache().addImage(loadingResources.get(currentLoadingState - 1) + ".png") );
            }
            
            if (currentLoadingState == maxLoadingStates - 1)  
            {
                Level.create(levelName_, difficulty_, Ardennes.class);
            }
            
            // The dots animate through state 13; the level-creation step and the play-button state
            // leave the label alone.
            if (currentLoadingState < maxLoadingStates - 1)
            {
                // Elapsed milliseconds accumulate until they exceed 500, so a dot is added about
                // every half second and the count runs 0, 1, 2, 3, then back to 0.
                nextDotT += System.currentTimeMillis() - currentT;
                if (nextDotT > 500)
                {
                    nextDotT = 0;
                    ++dots;
                    if (dots > 3)
                    {
                        dots = 0;
                    }
                }
                
                String dotString = ResHandler.getString(R.string.T_HINT_LOADING);
                for (int i = 0; i < dots; ++i)
                {
                    dotString += ".";
                }

                // The label is rebuilt rather than edited, so the old one is removed with cleanup
                // first to avoid stacking copies at z 6.
                loadingText.removeFromParentAndCleanup(true);
                loadingText = LabelTTF.labelWithString(dotString, contentSize().width, Paint.Align.CENTER, GameConfig.HudConfig.genericFont, 24, new CCTypes.ccColor3B(0, 0, 0));
                loadingText.setColor(255, 255, 255);
                loadingText.setPosition(loadingTextPositionX, 15);
                loadingText.setAnchorPoint(0.0f, 0.0f);
                addChild(loadingText, 6);
            }
            
            if (currentLoadingState == maxLoadingStates)  // replace loadingtext by play-button
            {
                loadingText.runAction(CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class, CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, 0.75F, 0)));
                // Stopping updates here ends the state machine; the counter still moves one step
                // past maxLoadingStates below, but update is no longer called.
                unscheduleUpdate();
                
                CCSprite playButton = CCSprite.spriteWithFile("hints/hintscreen_playbutton.png");
                playButton.setAnchorPoint(0.5f, 0.0f);
                playButton.setPosition(contentSize().width/ 2, 20);
                playButton.setOpacity(0);
                
                CCActionInterval.CCFadeTo fadeIn = CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, 0.75F, 255);
                CCActionEase.CCEaseSineOut fadeInEase = CCActionEase.CCEaseSineOut.actionWithAction(CCActionEase.CCEaseSineOut.class, fadeIn);
                // After the fade-in, the sequence calls fadePlayButton with the button node, which
                // then starts the endless pulse.
                CCActionInstant.CCCallFuncN fadeInDone = CCActionInstant.CCCallFuncN.actionWithTarget(CCActionInstant.CCCallFuncN.class, this, "fadePlayButton");
                
                playButton.runAction( CCActionInterval.CCSequence.actions(fadeInEase, fadeInDone) );
                this.addChild(playButton, 4);
                // Input stays ignored until 0.2 seconds after the button starts fading in, so a
                // tap or key press made during loading does not skip straight into the game.
                CCScheduler.sharedScheduler().scheduleSelector("registerWithTouchDispatcher", this, 0.2f, false);
            }
            
            currentLoadingState++;
            currentT = System.currentTimeMillis();
        }
    }

    public void registerWithTouchDispatcher(float dt)
    {
        // Unscheduling itself makes this run only once, although it was scheduled with a repeating
        // interval.
        unschedule("registerWithTouchDispatcher");
        handleKeyPresses = true;
    }
    
    public void fadePlayButton(CCNode node) // pulses between half and full opacity
    {
        // Pulses from full opacity down to 128 and back, each half taking 0.75 seconds and
        // repeating forever.
        CCActionInterval.CCFadeTo fadeOut = CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, 0.75F, 128);
        CCActionEase.CCEaseSineIn fadeOutEase = CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class, fadeOut);        
        CCActionInterval.CCFadeTo fadeIn = CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, 0.75F, 255);
        CCActionEase.CCEaseSineIn fadeInEase = CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class, fadeIn);
        
        node.runAction( CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, CCActionInterval.CCSequence.actions(fadeOutEase, fadeInEase)) );
    }
    
    public void fadeTapText(CCNode node) // pulses between half and full opacity
    {
        // Builds the same 255 to 128 to 255 loop as fadePlayButton, just with the actions created
        // in a different order.
        CCActionInterval.CCFadeTo fadeIn = CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, 0.75F, 255);
        CCActionEase.CCEaseSineIn fadeInEase = CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class, fadeIn);
        
        CCActionInterval.CCFadeTo fadeOut = CCActionInterval.CCFadeTo.actionWithDuration(CCActionInterval.CCFadeTo.class, 0.75F, 128);
        CCActionEase.CCEaseSineIn fadeOutEase = CCActionEase.CCEaseSineIn.actionWithAction(CCActionEase.CCEaseSineIn.class, fadeOut);
        node.runAction( CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, CCActionInterval.CCSequence.actions(fadeOutEase, fadeInEase)) );
    }
    
    @Override
    public boolean ccTouchBegan(UITouch touch) 
    {
        // Claiming every touch is needed for ccTouchEnded to be called; because the scene was
        // added with swallowing on, touches also do not reach lower-priority delegates.
        return true;
    }

    @Override
    public void ccTouchCancelled(UITouch touch) {

        
    }

    @Override
    public void ccTouchEnded(UITouch touch) {

        if (handleKeyPresses)
        {
            // Replaces this scene with a new GameScene through a two-second fade.
            CCDirector.sharedDirector().replaceScene( CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 2.f, GameScene.node(GameScene.class)) ); // replace scene with game-scene

        }
    }

    @Override
    public void ccTouchMoved(UITouch touch) {

    }

    @Override
    public void registerWithKeyDispatcher() 
    {
        // Registered with swallowing on, so key events stop here instead of reaching
        // lower-priority delegates.
        CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_LOADING_SCENE, true);
    }
    

    @Override
    public boolean ccKeyDown(KeyEvent event, int keyCode) {
        // just absorb the events
        return true;
    }

    @Override
    public void ccKeyUp(KeyEvent event, int keyCode) 
    {
        // Any released key starts the game once handleKeyPresses is set; earlier releases are
        // dropped.
        if (handleKeyPresses) CCDirector.sharedDirector().replaceScene( CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 2.f, GameScene.node(GameScene.class)) ); // replace scene with game-scene
    } 

    @Override
    public void onExit() 
    {
        // Removes the touch delegate before the base exit, so the dispatcher stops routing touches
        // to the scene that is being replaced.
        CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        super.onExit();
    }    

}
