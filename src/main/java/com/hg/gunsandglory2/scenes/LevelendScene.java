/*
 * Runs the end-of-level results screen: it records the run in the user profile, lays out stars,
 * the level score and the glory-coin counter, then drives a timed chain of animations. The chain
 * runs stars one by one, with glory coins flying out of newly earned stars, then coin, unit and
 * difficulty bonus stages, then a "reverse count" that moves the level score into the global score
 * bar, awarding a coin each time the bar fills. Each stage ends by scheduling the next through
 * action callbacks named by strings, so renaming any public callback here also means changing
 * those strings. Every frame update() steps the displayed score toward scoreGoal within
 * scoreTimerLeft, which each stage resets. A tap or key raises speedFactor to fast-forward; once
 * finished, the restart/next menu appears and leaving goes to an unlock screen, an interstitial or
 * the shop.
 */
package com.hg.gunsandglory2.scenes;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCAction.CCFiniteTimeAction;
import com.hg.android.cocos2d.CCAction.CCRepeatForever;
import com.hg.android.cocos2d.CCActionEase.CCEaseBounceOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseExponentialIn;
import com.hg.android.cocos2d.CCActionEase.CCEaseExponentialOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineIn;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineInOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineOut;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCAnimate;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCFadeIn;
import com.hg.android.cocos2d.CCActionInterval.CCFadeTo;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCRotateBy;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionProgressTimer.CCProgressTo;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCMacros;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProgressTimer;
import com.hg.android.cocos2d.CCProgressTimer.CCProgressTimerType;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTouchDelegateProtocol;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTransition.CCTransitionFade;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;
import com.hg.gunsandglory2.Main;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.Director;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.Menu;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.savegame.UserProfile;
import com.hg.gunsandglory2.savegame.UserProfile.LevelData;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.sound.AudioPlayer;
import com.hg.gunsandglory2.sound.AudioPlayer.PlayerType;
import com.hg.gunsandglory2.sound.AudioPlayer.SoundType;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;

/**
 * Scene that also receives game events (configuration changes) and targeted touches, which are
 * used only to fast-forward.
 */
public class LevelendScene extends CCScene implements GameEventReceiver, CCTouchDelegateProtocol.CCTargetedTouchDelegate
{
    /**
     * Bases left at level end, passed to createWithStatus; it also counts the stars animated and
     * the star bonus multiplier, and 0 or less means the level was lost.
     */
    private int basesLeft_;
    /**
     * Cash left at level end, or 0 on a loss so the coin bonus stage is skipped.
     */
    private int coinsLeft;
    /**
     * Player units alive at level end, or 0 on a loss so the unit bonus stage is skipped.
     */
    private int unitsLeft;
    /**
     * Current difficulty; indexes BONUS_FOR_DIFFICULTY, so it must be 0 to 2.
     */
    private int difficultyIndex;
    /**
     * Index into buttonMenu's children of the item highlighted for key navigation; wraps around in
     * ccKeyUp.
     */
    private int menuItemIndex;
    
    /**
     * Score per remaining coin, per surviving unit and per star; for example 5 coins and 4 units
     * add 5*250 + 4*100 = 1650.
     */
    public static final int COIN_BONUS_SCORE = 250;
    public static final int UNIT_BONUS_SCORE = 100;
    public static final int STAR_BONUS_SCORE = 2500;
    
    /**
     * Phases for ffwAction: STARTED covers stars and bonuses, REVERSE_COUNTING the transfer into
     * the global score, FINISHED the menu.
     */
    private static final int STATE_STARTED = 0;
    private static final int STATE_REVERSE_COUNTING = 1;
    private static final int STATE_FINISHED = 2;
    
    private int state;
    
    /**
     * Set by the first setStarBonus call so the star bonus is added once although every star's
     * sequence calls it.
     */
    private boolean starBonusSet = false;
    
    /**
     * Whether the menu item highlight for hardware keys is currently shown; kept in sync by
     * handleEvent.
     */
    private boolean xPeriaEnabled;
    
    /**
     * Parent of the stars, level score, bonus caption and star sunshine sprites, centred slightly
     * below the screen middle.
     */
    private CCNode contentNode;
    
    private CCSprite star1;
    private CCSprite star2;
    private CCSprite star3;
    private CCSprite[] stars;
    /**
     * Horizontal bar on the glory-coin bar sprite showing progress toward the next glory coin.
     */
    private CCProgressTimer progressBar;
    /**
     * Shows the profile's glory coin total; refreshed by incrementGC.
     */
    private CCLabelAtlas coinCount;
    /**
     * Caption of the current bonus stage; each stage removes it and creates a new label, and the
     * stage timing sequences run on whichever label is current.
     */
    private LabelTTF scoreBonus;
    /**
     * Null until enableMenu, which is why the key handlers test it before use.
     */
    private Menu buttonMenu;
   
    /**
     * Score shown in levelScore; update() moves it toward scoreGoal.
     */
    private int currentScore;
    private int scoreGoal;
    /**
     * Seconds left for the running count in update(); each stage overwrites it, and several delays
     * are built from it.
     */
    private float scoreTimerLeft;
    /**
     * Part of the score being added to the profile in the current reverse-count round.
     */
    private int tmpScoreAdded;
    
    private CCSprite header;
    /**
     * Glory-coin icon carrying the coin bar and counter; flying coins aim at its starting
     * position.
     */
    private CCSprite gloryCoin;
    /**
     * Stars of this difficulty not yet earned before this run (3 minus stars held); decides which
     * stars carry a glory coin.
     */
    private int gloryPointsLeft_;
    private CCLabelAtlas levelScore;
    
    /**
     * Scene position of gloryCoin when built; kept fixed even after gloryCoin moves during reverse
     * counting.
     */
    private float coinTargetX;
    private float coinTargetY;
    
    /**
     * Fraction of the collected bonus added for each difficulty; at index 1 a 9950 total gives
     * (int)(9950*0.25) = 2487.
     */
    public static final float[] BONUS_FOR_DIFFICULTY = new float[] {0f, .25f, .5f};
    /**
     * Difficulty bonus computed in setDifficultyBonus and added by setDifficultyBonusValues.
     */
    private  int difficultyBonusLeft;
    /**
     * Running total used as the base of the difficulty bonus: level score plus star bonus, then
     * coin and unit bonus, but not the difficulty bonus itself.
     */
    private  int collectedBonus;
    
    private static final float MAX_SPEED_FACTOR = 5f;
    /**
     * Divisor for most animation durations; 1 normally, MAX_SPEED_FACTOR after a fast-forward.
     * Durations are divided when their actions are built, so already running actions keep their
     * pace.
     */
    private float speedFactor;
    
    /**
     * Whether every level in this level's pack was solved, taken before and after this result is
     * recorded; checkForShowUnlockPack compares them.
     */
    private boolean levelsInLevelpackSolvedAfter;
    private boolean levelsInLevelpackSolvedBefore;
    
    /**
     * Upper bound in seconds for one reverse-count round; set by updateReverseScoreTimer.
     */
    private float reverseCountingMaxDuration;
    
    private static final int STAR_FULL_TAG = 1;
    /**
     * Tag of the coin sprite inside a star, and of the hole sprite added when the star turns full.
     */
    private static final int STAR_GLORYCOIN_TAG = 10;
    private static final int STAR_GLORYCOIN_HOLE_TAG = 11;
    
    private boolean displayRateMe = false;
	private boolean displayRemoveAds = false;
	private boolean displayMoregames = false;
	
	/**
	 * Which purchase-type popup decidePopup tries next; null until its first call, then 1 or 2.
	 */
	private Integer mNextPopupShown = null;
    private String mTrackingName = null;
    /**
     * Name of the level pack this result unlocks, or null when none.
     */
    private String unlockedNewPack;

    /**
     * Rising score sound played during each reverse-count round.
     */
    private AudioPlayer scoreCountSound;
	
    /**
     * Factory; basesLeft above 0 means a won level and also sets the number of stars awarded.
     */
    public static LevelendScene createWithStatus(int basesLeft)
    {
        LevelendScene levelend = new LevelendScene();
        levelend.initWithStatus(basesLeft);
        return levelend;
    }
    
    /**
     * Must run once before the scene is shown: it updates the profile (stars, unlocks, save games)
     * and builds every sprite the later animation callbacks look up.
     */
    public void initWithStatus(int basesLeft)
    {
    	// Results play at normal speed even if the level was fast-forwarded.
    	Director.setFastForwardEnabled(false);
    	
    	// Dropping every touch and key delegate keeps the previous scene's handlers from receiving
    	// input here; this scene adds its own touch delegate near the end.
    	CCTouchDispatcher.sharedDispatcher().removeAllDelegates();
    	CCKeyDispatcher.sharedDispatcher().removeAllDelegates();
        super.init();
        
        // The same LevelData object is read and then changed in place below, so the order of the
        // following steps matters.
        LevelData currentLevelData = UserProfile.currentProfile().getLevelData(Level.sharedInstance().name(), Level.sharedInstance().playerFraction);
        
        difficultyIndex = Level.sharedInstance().getDifficultyIndex();
        this.basesLeft_ = basesLeft;
        
        // Read before updateStars so it reflects stars held before this run; with 1 star held it
        // is 2, putting coins in star2 and star3.
        this.gloryPointsLeft_ = 3 - currentLevelData.stars(difficultyIndex);
        
        // On a loss the coin and unit bonuses are zeroed, so setCoinBonus and setUnitBonus skip
        // straight through.
        if(basesLeft_ > 0)
        {
            this.coinsLeft = Level.sharedInstance().currentCash();
            this.unitsLeft = UnitManagerCollection.sharedInstance().getPlayerUnitManager().units.size();
        }
        else
        {
            this.coinsLeft = 0;
            this.unitsLeft = 0;
        }
        
        // Captured before updateStars records this run, so it means "already solved before".
        this.levelsInLevelpackSolvedBefore = UserProfile.currentProfile().levelsInPackSolved(Level.sharedInstance().name());
        
        boolean showUnlock = false; 
        // Queried with this run's new star count before updateStars stores it; a non-null name is
        // stored in the profile for the unlock screen.
        unlockedNewPack = UserProfile.currentProfile().levelPackUnlocked(currentLevelData.newStars(Level.sharedInstance().getDifficultyIndex(), basesLeft));
        if (unlockedNewPack != null)
        {
            UserProfile.currentProfile().setShowUnlockPack(unlockedNewPack);
            showUnlock = true;
        }    	
        
        currentLevelData.updateStars(Level.sharedInstance().getDifficultyIndex(), basesLeft);
        
        // On a win, unlock the next difficulty; the length check keeps the index inside the array
        // at the highest difficulty. The show-unlock flag is set only if it was locked.
        if(difficultyIndex + 1 < currentLevelData.unlocked.length && basesLeft > 0)
        {
            if(!currentLevelData.unlocked[difficultyIndex + 1])
            {
                UserProfile.currentProfile().setShowUnlockLevel(Level.sharedInstance().name(), difficultyIndex + 1);
                showUnlock = true;
            }
            
            currentLevelData.unlocked[difficultyIndex + 1] = true;
        }
        
        this.levelsInLevelpackSolvedAfter = UserProfile.currentProfile().levelsInPackSolved(Level.sharedInstance().name());
        
        // Cached scenes are rebuilt only when something new was unlocked.
        if (showUnlock)
        {
        	Util.updateCachedScenes();
        }
        
        // Both fields start at the level score, so update() does nothing until a bonus raises
        // scoreGoal; if reading the score fails both fall back to 0.
        try {
        	this.currentScore = this.scoreGoal = Level.sharedInstance().currentScore();
		} catch (Exception e) {
			this.scoreGoal = 0;
			this.currentScore = 0;
		}
        
        
        CGSize winSize = CCDirector.sharedDirector().winSize();
        
        {
            // Background is stretched separately in each axis to fill the window; a 960x640 frame
            // on a 480x320 window gets 0.5 in both.
            CCSprite background = CCSprite.spriteWithSpriteFrameName("screens_background.png");
            background.setPosition(winSize.width/2, winSize.height/2);
            float frameHeightFill = winSize.height/background.contentSize().height;
            float frameWidthFill = winSize.width/background.contentSize().width;
            background.setScaleX(frameWidthFill);
            background.setScaleY(frameHeightFill);
            this.addChild(background);
            
            // Rivet offsets are given in background pixels and multiplied by the fill factors so
            // they keep their place on the stretched frame.
            float yOffset = 15;
            {
                CCSprite rivetLeft = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
                rivetLeft.setAnchorPoint(0,0);
                rivetLeft.setPosition(22 * frameWidthFill, yOffset * frameHeightFill);
                this.addChild(rivetLeft);
                
                CCSprite rivetRight = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
                rivetRight.setAnchorPoint(1,0);
                rivetRight.setPosition(this.contentSize().width - 24*frameWidthFill, yOffset*frameHeightFill);
                this.addChild(rivetRight);
            }

            float headerHeightFill;
            // this.header
            {
                // Header hangs from the top centre and is only ever scaled down (factor capped at
                // 1), never enlarged.
                header = CCSprite.spriteWithSpriteFrameName("screens_infobox.png");
                header.setAnchorPoint(0.5f, 1.0f);
                header.setPosition(this.contentSize().width/2, this.contentSize().height);
                
                float headerWidthFill = Math.min(1, winSize.width/header.contentSize().width);
                headerHeightFill = Math.min(1, winSize.height/header.contentSize().height);
                header.setScaleX(headerWidthFill);
                header.setScaleY(headerHeightFill);
                this.addChild(header);
                
                {
                    CCSprite rivetLeft = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
                    rivetLeft.setAnchorPoint(0,0);
                    // These rivets sit at the vertical middle of the scaled header, 13 points
                    // lower.
                    rivetLeft.setPosition(46 * frameWidthFill, header.position.y - header.contentSize().height * headerHeightFill / 2 -13);
                    rivetLeft.setScale(.7f);
                    this.addChild(rivetLeft);
                    
                    CCSprite rivetRight = CCSprite.spriteWithSpriteFrameName("screens_background_rivet.png");
                    rivetRight.setAnchorPoint(1,0);
                    rivetRight.setPosition(this.contentSize().width - 48*frameWidthFill, header.position.y - header.contentSize().height * headerHeightFill / 2 -13);
                    rivetRight.setScale(.7f);
                    this.addChild(rivetRight);
                }
            }
            
            float xOffset;
            {
                gloryCoin = CCSprite.spriteWithSpriteFrameName("glorycoin.png");

                CCSprite coinBar = CCSprite.spriteWithSpriteFrameName("glorycoin_bar_empty.png");
                
                CCLabelAtlas multiply = CCLabelAtlas.labelWithString(CCLabelAtlas.class, ":", "fonts/hud_font.png", 16, 32, '.');
                // Starts from the profile's current coin total; incrementGC updates it as coins
                // are awarded.
                coinCount = CCLabelAtlas.labelWithString(CCLabelAtlas.class, String.valueOf(UserProfile.currentProfile().gloryCoins()), "fonts/hud_font.png", 16, 32, '.');
                
                progressBar = CCProgressTimer.progressWithFile(CCProgressTimer.class, "fx/glorycoin_bar_full.png");
                
                xOffset = this.contentSize().width/2;
            
                // Coin is centred horizontally on the header's scaled vertical middle.
                gloryCoin.setPosition(xOffset, header.position.y - header.contentSize().height * headerHeightFill / 2);
                
                // Fixed target for the coins flying out of stars and for the burst in removeCoin.
                coinTargetX = gloryCoin.position.x;
                coinTargetY = gloryCoin.position.y;
                
                this.addChild(gloryCoin);
                
                // The bar's left edge sits at the coin centre and it is added at z -1, so it
                // reaches right from behind the coin.
                coinBar.setAnchorPoint(0,0.5f);
                coinBar.setPosition(gloryCoin.contentSize().width/2, gloryCoin.contentSize().height/2);
                
                gloryCoin.addChild(coinBar, -1);
                
                coinBar.addChild(progressBar);
                
                progressBar.setType(CCProgressTimerType.kCCProgressTimerTypeHorizontalBarLR);
                progressBar.setPosition(coinBar.contentSize().width/2, coinBar.contentSize().height/2);
                // Bar starts at the profile's current visual percentage before any score from this
                // level is added.
                progressBar.setPercentage(UserProfile.currentProfile().getVisualScoreBarPercentage(UserProfile.currentProfile().getGlobalScorePercentage()));
                
                // The ":" label and the count are right-anchored, so they stack leftward from the
                // coin: ":" 3 points left of it and the count left of ":".
                multiply.setAnchorPoint(1, 0.5f);
                multiply.setPosition(-3, gloryCoin.contentSize().height/2);
                gloryCoin.addChild(multiply);
                
                coinCount.setAnchorPoint(1, 0.5f);
                coinCount.setPosition(multiply.position.x - multiply.contentSize().width - 3, gloryCoin.contentSize().height/2);
                gloryCoin.addChild(coinCount);
            }
            
            {
                contentNode = CCNode.node(CCNode.class);
                contentNode.setAnchorPoint(0.5f, 0.5f);
                
                
                // Star tags 1 to 3 set the order of the star chain and build the "star<tag>_..."
                // frame names.
                star2 = CCSprite.spriteWithSpriteFrameName("star2_empty.png");
                star2.setPosition(this.contentSize().width/2, this.contentSize().height/2);
                star2.setTag(2);
                // Coins go into the highest stars not yet earned: star3 if at least 1 is left,
                // star2 if 2, star1 if 3. The coin is added at z 2, above the hole added later.
                if(gloryPointsLeft_ >= 2)
                {
                    CCSprite gloryPoint = CCSprite.spriteWithSpriteFrameName("star2_empty_coin-inside.png");
                    gloryPoint.setPosition(star2.contentSize().width/2, star2.contentSize().height/2);
                    gloryPoint.setTag(STAR_GLORYCOIN_TAG);
                    star2.addChild(gloryPoint, 2);
                }
    
                star1 = CCSprite.spriteWithSpriteFrameName("star1_empty.png");
                // star1 overlaps star2 by 5 points and sits 5 higher; star3 mirrors it on the
                // right.
                star1.setPosition(star2.position.x - star2.contentSize().width/2 - star1.contentSize().width/2 + 5, this.contentSize().height/2 + 5);
                star1.setTag(1);
                if(gloryPointsLeft_ >= 3)
                {
                    CCSprite gloryPoint = CCSprite.spriteWithSpriteFrameName("star1_empty_coin-inside.png");
                    gloryPoint.setPosition(star1.contentSize().width/2, star1.contentSize().height/2);
                    gloryPoint.setTag(STAR_GLORYCOIN_TAG);
                    star1.addChild(gloryPoint, 2);
                }
    
                star3 = CCSprite.spriteWithSpriteFrameName("star3_empty.png");
                star3.setPosition(star2.position.x + star2.contentSize().width/2 + star3.contentSize().width/2 - 5, this.contentSize().height/2 + 5);
                star3.setTag(3);
                if(gloryPointsLeft_ >= 1)
                {
                    CCSprite gloryPoint = CCSprite.spriteWithSpriteFrameName("star3_empty_coin-inside.png");
                    gloryPoint.setPosition(star3.contentSize().width/2, star3.contentSize().height/2);
                    gloryPoint.setTag(STAR_GLORYCOIN_TAG);
                    star3.addChild(gloryPoint, 2);
                }
                
                levelScore = CCLabelAtlas.labelWithString(CCLabelAtlas.class, String.valueOf(currentScore), "fonts/hud_font.png", 16, 32, '.');
                levelScore.setAnchorPoint(0.5f, 0);
                
                // The first caption is the star bonus; it stays invisible on a loss because no
                // stars are shown then.
                scoreBonus = LabelTTF.labelWithString(ResHandler.getString(R.string.T_ENDSCREEN_BONUS_STARS),this.contentSize().width,Paint.Align.CENTER,GameConfig.HudConfig.menuFont,34, new ccColor3B(0,0,0));
                scoreBonus.setAnchorPoint(0.5f, 0);
                scoreBonus.setOpacity(0);
                
                if(basesLeft_ >= 1)
                	scoreBonus.runAction(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.75f, 255));
                
                // Height is the sum of the star, score and caption heights plus gaps; the children
                // are then repositioned from the top of this box.
                contentNode.setContentSize(this.contentSize().width, star2.contentSize().height + 5 + levelScore.contentSize().height + 15 + 10 + scoreBonus.contentSize().height);
                contentNode.setPosition(this.contentSize().width/2, this.contentSize().height/2 - 20);
                
                
    
                // Star2 is pinned near the top of the content node and the side stars kept 5
                // points above it; score and caption stack below with 20 and 10 point gaps.
                star2.setPosition(star2.position.x, contentNode.contentSize().height - star1.contentSize().height/2 - 5);
                star1.setPosition(star1.position.x, star2.position.y + 5);
                star3.setPosition(star3.position.x, star2.position.y + 5);
                
                levelScore.setPosition(this.contentSize().width/2, star2.position.y - star2.contentSize().height/2 - levelScore.contentSize().height/2 -20);
                scoreBonus.setPosition(this.contentSize().width/2, levelScore.position.y - levelScore.contentSize().height/2 - scoreBonus.contentSize().height/2 - 10);
                
    
                contentNode.addChild(star1);
                contentNode.addChild(star2);
                contentNode.addChild(star3);
                contentNode.addChild(levelScore);
                contentNode.addChild(scoreBonus);
                
                this.addChild(contentNode);
                
                
            }
        }
    
        {
            // Starts per-frame update() for the score count; STATE_STARTED also sets speedFactor
            // to 1 before any duration is computed.
            this.scheduleUpdate();
            setState(STATE_STARTED);
            
            // Registered with swallowing, but ccTouchBegan never claims a touch, so it only
            // fast-forwards.
            CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, -500, true);
        }
        
        // delete saved games
        try
		{
			// Save games of this finished level are deleted; any failure is ignored so the results
			// screen still appears.
			UserProfile.currentProfile().deleteSaveGames(Level.sharedInstance().name(), Level.sharedInstance().playerFraction.SUFFIX);
		}
		catch(Exception e)
		{
		}
			
		mTrackingName = "menu/levelend";

        // Started early so isInterstitalReady can be true by the time checkForShowUnlockPack runs.
        Main.getInstance().prepareInterstital();
    }
    
    /**
     * Needs buttonMenu built and menuItemIndex inside its children.
     */
    private void selectItem() {
    	((CCMenuItem)buttonMenu.children().get(menuItemIndex)).selected();
    }
    
    private void unSelectItem() {
    	((CCMenuItem)buttonMenu.children().get(menuItemIndex)).unselected();
    }
    
    /**
     * True only on that device while its navigation keys are not hidden, meaning a highlight is
     * useful.
     */
    private boolean enableXperia(Configuration newConfig) {
    	return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
    }

    public void onEnter()
    {
        super.onEnter();
        
        Main.getInstance().hideActionBar();
    }
    
    /**
     * The animation chain starts only after the transition ends; on a loss it skips stars and goes
     * to setCoinBonus, which with no coins or units falls through to the difficulty bonus and then
     * reverse counting.
     */
    public void onEnterTransitionDidFinish()
    {
        super.onEnterTransitionDidFinish();

        // Sound failures are ignored so they cannot stop the chain.
        try {
        	if(basesLeft_ >= 1)
        		Sound.startSound(Sound.jingleWon);
		} catch (Exception e) {
		}
        
        if(basesLeft_ >= 1)
        	this.startStarAnimation(star1);
        else
        	this.setCoinBonus();
        
        Main.getInstance().logEvent("ON_ENTER_LEVELEND");
    }

    /**
     * First of a star's steps: delay (0.5s for star1, 0.125s otherwise), add the star bonus,
     * shrink to 0.33, switch to the full frame, bounce back to 1, then checkNextStarAnimation.
     * Durations use speedFactor at build time.
     */
    private void startStarAnimation(CCSprite star)
    {
        float duration = 0;
        if(star.tag() == 1)
            duration = 0.5f/speedFactor;
        else
            duration = 0.125f/speedFactor;
        
        CCSequence sequence = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, duration),
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setStarBonus"),
                                                CCScaleTo.actionWithDuration(CCScaleTo.class, 0.25f/speedFactor, 0.33f), 
                                                CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "changeSpriteFrame"),
                                                CCEaseBounceOut.actionWithAction(CCEaseBounceOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f/speedFactor, 1)),
                                                CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "checkNextStarAnimation")
                                                );
        star.runAction(sequence);
    }
    
    /**
     * Turns an empty star full using its tag for frame names, for example tag 2 gives
     * "star2_full.png". If it carries a coin, get(0) is that coin because the shine and hole are
     * added only after this point.
     */
    public void changeSpriteFrame(CCNode star)
    {
        int number = star.tag();
        
        ((CCSprite)star).setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("star" + number + "_full.png"));
        
        if(star.children().size() > 0)
        {
        	((CCSprite)(star.children().get(0))).setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("star" + number + "_full_coin-inside.png"));
        	
        	CCSprite gloryCoinHole = CCSprite.spriteWithSpriteFrameName("star" + number + "_full_coin-out_hole.png");
        	gloryCoinHole.setPosition(star.contentSize().width/2, star.contentSize().height/2);
        	
        	gloryCoinHole.setTag(STAR_GLORYCOIN_HOLE_TAG);
        	
        	// Hole at z 1 stays under the coin (z 2) until the coin flies away.
        	star.addChild(gloryCoinHole,1);
        }
        
        CCSprite shine = CCSprite.spriteWithSpriteFrameName("star" + number + "_full_shine.png");
        shine.setPosition(star.contentSize().width/2, star.contentSize().height/2);
        
        // Shine behind the star pulses between opacity 150 and 255 forever.
        star.addChild(shine, -1);
        
        CCSequence blink = CCSequence.actions(CCEaseSineOut.actionWithAction(CCEaseSineOut.class, CCFadeTo.actionWithDuration(CCFadeTo.class,0.75f,255)),
                                                        CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class,0.75f,150)));

        shine.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class, blink));
        
        CCSprite sunshine = CCSprite.spriteWithSpriteFrameName("star_sunshine.png");
        sunshine.setOpacity(0);
        
        // Sunshine goes into the star's parent behind it, grows from scale 0 and spins forever;
        // the middle star's is fully opaque, the side ones 90.
        star.parent().addChild(sunshine,-1);
        
        sunshine.setPosition(star.position.x, star.position.y);
        
        int maxOpacity = 90;
        if(number == 2)
        	maxOpacity = 255;
        
        sunshine.setScale(0);
        sunshine.runAction(CCFadeTo.actionWithDuration(CCFadeTo.class, 0.15f, maxOpacity));
        sunshine.runAction(CCScaleTo.actionWithDuration(CCScaleTo.class, 1.5f, 1));
        sunshine.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class, CCRotateBy.actionWithDuration(CCRotateBy.class, 3.5f, 360)));
    }
    
    /**
     * Stars with tag at least 3 - gloryPointsLeft_ go through startGloryCoinAnimation, which skips
     * the coin when the star has none. Both paths start the next star only while basesLeft_ covers
     * its tag, for example stopping after star2 when basesLeft_ is 2, and otherwise move on to
     * setCoinBonus.
     */
    public void checkNextStarAnimation(CCNode node)
    {
        int nextNode = node.tag();
        
        if(nextNode >= (3 - gloryPointsLeft_))
        {
            startGloryCoinAnimation((CCSprite)node);
        }
        else
        {
            CCSprite sprite = (CCSprite)node.parent().getChildByTag(node.tag() + 1);
            
            if(basesLeft_ >= node.tag() + 1 && sprite != null)
                startStarAnimation(sprite);
            else
                setCoinBonus();
        }
    }
    
    /**
     * Releases the star's coin (if any) and at once continues the star chain without waiting for
     * the coin flight.
     */
    protected void startGloryCoinAnimation(CCSprite star)
    {
    	
        int number = star.tag();
        CCSprite gloryCoin = (CCSprite)star.getChildByTag(STAR_GLORYCOIN_TAG);
        
        if(gloryCoin != null)
        {
            gloryCoin.setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("star" + number + "_full_coin-out_1.png"));
            // A very short delay shows the first "coin-out" frame before switchGloryCoinSprite
            // swaps to the second and starts the flight.
            CCFiniteTimeAction sequence = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.0125f), 
                                                                CCCallFuncN.actionWithTarget(CCCallFuncN.class, this,"switchGloryCoinSprite"));
            gloryCoin.runAction(sequence);
        }
        
        CCSprite sprite = (CCSprite)star.parent().getChildByTag(star.tag() + 1);
        
        if(basesLeft_ >= star.tag() + 1  && sprite != null)
            startStarAnimation(sprite);
        else
            setCoinBonus();
    }
    
    /**
     * Receives the coin sprite, so its parent's tag is the star number. Dividing the frame's pixel
     * offset by the content scale gives points, and subtracting it lets the drawn image rather
     * than the frame centre land on the target.
     */
    public void switchGloryCoinSprite(CCNode star)
    {
        int number = star.parent().tag();        
        CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("star" + number + "_full_coin-out_2.png");
        
        ((CCSprite)star).setDisplayFrame(frame);
        
        float offsetX = frame.offsetInPixels().x/CCMacros.CC_CONTENT_SCALE_FACTOR();
        float offsetY = frame.offsetInPixels().y/CCMacros.CC_CONTENT_SCALE_FACTOR();
        
        CCSequence sequence = CCSequence.actions(CCEaseSineOut.actionWithAction(CCEaseSineOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, 0.75f/speedFactor, star.convertToNodeSpace(CGGeometry.CGPointMake(coinTargetX - offsetX, coinTargetY - offsetY)))),
                                                    CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeCoin"));
        
        star.runAction(sequence);
        
        CCSprite gloryCoinHole = (CCSprite)star.parent().getChildByTag(STAR_GLORYCOIN_HOLE_TAG);
        gloryCoinHole.setOpacity(128);
        
        // The hole fades out over the same flight and is then removed.
        if(gloryCoinHole != null)
        {
            CCSequence holeSequence = CCSequence.actions(CCEaseSineInOut.actionWithAction(CCEaseSineInOut.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f/speedFactor, 0)),
                                                            CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeNode"));
            gloryCoinHole.runAction(holeSequence);
        }
    }
    
    /**
     * Runs when a coin reaches the counter: plays an 11-frame burst there (0.1s per frame, about
     * 1.1s at normal speed), pulses the counter and adds the coin halfway up, and fades out and
     * removes the flown coin.
     */
    public void removeCoin(CCNode coin)
    {
        ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
        
        for(int i = 1; i <= 11; i++)
        {
            CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("coin_fx_" + i + ".png");
            frames.add(frame);
        }
        
        CCSprite greenCoin = CCSprite.spriteWithSpriteFrameName("coin_fx_" + 1 + ".png");
        greenCoin.setPosition(coinTargetX, coinTargetY);
        
        CCAnimation animation = CCAnimation.animationWithFrames(CCAnimation.class, frames, 0.1f/speedFactor);
        CCAnimate animate = CCAnimate.actionWithAnimation(CCAnimate.class, animation, false);
        CCSequence sequence = CCSequence.actions(animate, CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeNode"));
        
        greenCoin.runAction(sequence);
        this.addChild(greenCoin, 10);
        
        // Counter grows to 1.4 in a quarter of the burst time, incrementGC runs, then it shrinks
        // back in half the burst time; at 1.1s that is 0.275s and 0.55s.
        coinCount.runAction(CCSequence.actions(CCEaseExponentialIn.actionWithAction(CCEaseExponentialIn.class, CCScaleTo.actionWithDuration(CCScaleTo.class, animate.duration()/4, 1.4f)), 
                                            CCCallFunc.actionWithTarget(CCCallFunc.class, this, "incrementGC"),
                                            CCEaseExponentialOut.actionWithAction(CCEaseExponentialOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, animate.duration()/2, 1))));
        
        CCSequence coinSequence = CCSequence.actions(CCFadeTo.actionWithDuration(CCFadeTo.class,0.5f/speedFactor,0), 
                                            CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeNode"));
        coin.runAction(coinSequence);
        
        CCSequence loadingSequence = CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, animate.duration()), 
                                                    CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "startNextAnimation"));
        // Calls startNextAnimation on the star after the burst; that method does nothing, so the
        // chain itself is driven from startGloryCoinAnimation.
        coin.parent().runAction(loadingSequence);
        
    }
    
    /**
     * Cleanup also stops the node's running actions before it is detached.
     */
    public void removeNode(CCNode node)
    {
        node.removeFromParentAndCleanup(true);
    }
    
    public void startNextAnimation(CCNode star)
    {

    }
    
    /**
     * Adds one glory coin to the profile, queues game event 70, plays the coin sound and refreshes
     * the label; used both for star coins and for each filled score bar.
     */
    public void incrementGC()
    {
        UserProfile.currentProfile().addGloryCoins(1);
        GameEventDispatcher.sharedDispatcher().queueMessage(70);
        Sound.startSound(Sound.gloryCoin);
        coinCount.setString(String.valueOf(UserProfile.currentProfile().gloryCoins()));
    }
    
    /**
     * Adds the whole star bonus at once; with 3 bases and a level score of 1200 the goal becomes
     * 8700 and the count takes 2.25s. collectedBonus starts from this total.
     */
    public void setStarBonus()
    {
        if(!starBonusSet)
        {
            scoreGoal = scoreGoal + basesLeft_ * STAR_BONUS_SCORE;
            collectedBonus = scoreGoal;
            scoreTimerLeft = 0.75f*basesLeft_;
            starBonusSet = true;
        }
    }
    
    /**
     * Queues game event 73, then shows the coin stage after the star caption fades, or with no
     * coins goes to setUnitBonus after 0.1s.
     */
    public void setCoinBonus()
    {
        GameEventDispatcher.sharedDispatcher().queueMessage(73);
        
        if(coinsLeft > 0)
        {
            scoreBonus.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f/speedFactor), 
                                                    CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class,0.25f/speedFactor,0)),
                                                    CCCallFuncN.actionWithTarget(CCCallFuncN.class,this, "setCoinBonusString")));
        }
        else
        {
            scoreBonus.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.1f/speedFactor), 
                                                    CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setUnitBonus")));
        }
    }
    
    /**
     * Replaces the caption with the coin bonus text in the same place, fades it in and, in a
     * second sequence, adds the values and waits min(2, coins*0.25) + 0.25 seconds; 5 coins wait
     * 1.5s before setUnitBonus.
     */
    public void setCoinBonusString(CCNode node)
    {
        scoreBonus.removeFromParentAndCleanup(true);
        
        scoreBonus = LabelTTF.labelWithString(ResHandler.getString(R.string.T_ENDSCREEN_BONUS_COINS),this.contentSize().width,Paint.Align.CENTER,GameConfig.HudConfig.menuFont,34, new ccColor3B(0,0,0));
        scoreBonus.setPosition(this.contentSize().width/2, levelScore.position.y - levelScore.contentSize().height/2 - scoreBonus.contentSize().height/2 - 10);
        scoreBonus.setAnchorPoint(0.5f, 0);
        
        scoreBonus.setOpacity(0);
        
        contentNode.addChild(scoreBonus);
        
        scoreBonus.runAction(CCSequence.actions(CCEaseSineOut.actionWithAction(CCEaseSineOut.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f/speedFactor, 255))));
        
        scoreBonus.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.15f/speedFactor), 
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setCoinBonusValues"),
                                                CCDelayTime.actionWithDuration(CCDelayTime.class, (Math.min(2, coinsLeft * 0.25f) + 0.25f)/speedFactor), 
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setUnitBonus")));
    }
    
    /**
     * 5 coins add 1250 to the goal and bonus total and give update() 1.25s to count it.
     */
    public void setCoinBonusValues()
    {
        collectedBonus = collectedBonus + coinsLeft * COIN_BONUS_SCORE;
        scoreGoal = scoreGoal + coinsLeft * COIN_BONUS_SCORE;
        scoreTimerLeft =  Math.min(2, coinsLeft * 0.25f)/speedFactor;
    }
    
    /**
     * Same pattern as setCoinBonus for units; with none it goes to setDifficultyBonus after 0.1s.
     */
    public void setUnitBonus()
    {   
        if(unitsLeft > 0)
        {
            scoreBonus.runAction(CCSequence.actions(CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class,0.25f/speedFactor,0)),
                                                    CCCallFuncN.actionWithTarget(CCCallFuncN.class,this, "setUnitBonusString")));
        }
        else
        {
            scoreBonus.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.1f/speedFactor), 
                                                    CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setDifficultyBonus")));
        }
    }
    
    /**
     * Unit caption, then values, then a wait of min(2, units*0.25) seconds before
     * setDifficultyBonus.
     */
    public void setUnitBonusString(CCNode node)
    {
        scoreBonus.removeFromParentAndCleanup(true);
        
        scoreBonus = LabelTTF.labelWithString(ResHandler.getString(R.string.T_ENDSCREEN_BONUS_UNITS),this.contentSize().width,Paint.Align.CENTER,GameConfig.HudConfig.menuFont,34, new ccColor3B(0,0,0));
        scoreBonus.setPosition(this.contentSize().width/2, levelScore.position.y - levelScore.contentSize().height/2 - scoreBonus.contentSize().height/2 - 10);
        scoreBonus.setAnchorPoint(0.5f, 0);
        
        scoreBonus.setOpacity(0);
        
        contentNode.addChild(scoreBonus);
        scoreBonus.runAction(CCSequence.actions(CCEaseSineOut.actionWithAction(CCEaseSineOut.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f/speedFactor, 255))));
        
        scoreBonus.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.1f/speedFactor), 
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setUnitBonusValues"), 
                                                CCDelayTime.actionWithDuration(CCDelayTime.class, Math.min(2, unitsLeft * 0.25f)/speedFactor), 
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setDifficultyBonus")));
    }
    
    /**
     * 4 units add 400 and give 1.0s to count it.
     */
    public void setUnitBonusValues()
    {
        scoreGoal = scoreGoal + unitsLeft * UNIT_BONUS_SCORE;
        collectedBonus = collectedBonus + unitsLeft * UNIT_BONUS_SCORE;
        scoreTimerLeft =  Math.min(2, unitsLeft * 0.25f)/speedFactor;
    }
    
    /**
     * Bonus is a fraction of everything collected so far; index 0 gives 0, so easy difficulty
     * skips to reverse counting after 0.5s.
     */
    public void setDifficultyBonus()
    {
        difficultyBonusLeft = (int) (collectedBonus * BONUS_FOR_DIFFICULTY[difficultyIndex]);
        
        if(difficultyBonusLeft > 0)
        {
            scoreBonus.runAction(CCSequence.actions(CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class,0.25f/speedFactor,0)),
                                                    CCCallFuncN.actionWithTarget(CCCallFuncN.class,this, "setDifficultyBonusString")));
        }
        else
        {
            scoreBonus.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.5f/speedFactor), 
                                                    CCCallFunc.actionWithTarget(CCCallFunc.class, this, "startReverseCounting")));
        }
    }
    
    /**
     * Index 2 gets the hard caption, any other index the medium one; only index 1 reaches here
     * besides 2 because index 0 always yields 0.
     */
    public void setDifficultyBonusString(CCNode node)
    {
        scoreBonus.removeFromParentAndCleanup(true);
        
        if(difficultyIndex == 2)
            scoreBonus = LabelTTF.labelWithString(ResHandler.getString(R.string.T_ENDSCREEN_BONUS_HARD),this.contentSize().width,Paint.Align.CENTER,GameConfig.HudConfig.menuFont,34, new ccColor3B(0,0,0));
        else
            scoreBonus = LabelTTF.labelWithString(ResHandler.getString(R.string.T_ENDSCREEN_BONUS_MEDIUM),this.contentSize().width,Paint.Align.CENTER,GameConfig.HudConfig.menuFont,34, new ccColor3B(0,0,0));
        
        scoreBonus.setPosition(this.contentSize().width/2, levelScore.position.y - levelScore.contentSize().height/2 - scoreBonus.contentSize().height/2 - 10);
        scoreBonus.setAnchorPoint(0.5f, 0);
        
        scoreBonus.setOpacity(0);
        contentNode.addChild(scoreBonus);
        scoreBonus.runAction(CCSequence.actions(CCEaseSineOut.actionWithAction(CCEaseSineOut.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f/speedFactor, 255))));
        
        // Wait before startReverseCounting is bonus*0.001 seconds capped at 2; a 4975 bonus hits
        // the cap.
        scoreBonus.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.1f), 
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "setDifficultyBonusValues"),
                                                CCDelayTime.actionWithDuration(CCDelayTime.class, Math.min(2, difficultyBonusLeft * 0.001f)/speedFactor), 
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "startReverseCounting")));
    }
    
    /**
     * Added to the goal only, so it never feeds into collectedBonus.
     */
    public void setDifficultyBonusValues()
    {
        scoreGoal = scoreGoal + difficultyBonusLeft;
        scoreTimerLeft =  Math.min(2, difficultyBonusLeft *0.001f)/speedFactor;
    }
    
    /**
     * Each round lasts the score's share of one coin level times the maximum, clamped to [0.5,
     * max]; with 4000 of 10000 and max 2.5 that is 1.0s. Rounds that will fill the bar use max 1s.
     */
    public void updateReverseScoreTimer()
    {
        reverseCountingMaxDuration = 2.5f;
        
        if(currentScore > UserProfile.currentProfile().getScoreMissingForNextLevel())
        {
            reverseCountingMaxDuration = 1f;
        }
        
        scoreTimerLeft =  Math.min(reverseCountingMaxDuration, Math.max(0.5f, (float)currentScore / UserProfile.currentProfile().getScoreForCurrentCoinLevel() * reverseCountingMaxDuration)) * (1/speedFactor);
    }
    
    /**
     * Snaps the display to the final total, then after the caption fades and 1s,
     * startReverseCountingValues runs and checkFinishedReverseCounting follows scoreTimerLeft
     * later. The delay uses the value computed here; startReverseCountingValues reads the same
     * field, since update() only changes it while the score is moving.
     */
    public void startReverseCounting()
    {
        setState(STATE_REVERSE_COUNTING);
        currentScore = scoreGoal;

        updateReverseScoreTimer();
        
        scoreBonus.runAction(CCSequence.actions(CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f,0)), 
                                                CCDelayTime.actionWithDuration(CCDelayTime.class, 1f/speedFactor),
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "startReverseCountingValues"),
                                                CCDelayTime.actionWithDuration(CCDelayTime.class, scoreTimerLeft),
                                                CCCallFunc.actionWithTarget(CCCallFunc.class, this, "checkFinishedReverseCounting")));
        
        // Moving by half the width while switching the anchor from middle to right keeps the label
        // visually in place, so it can then slide its right edge to the centre.
        levelScore.setPosition(levelScore.position.x + levelScore.contentSize().width/2, levelScore.position.y);
        levelScore.setAnchorPoint(1, levelScore.anchorPoint().y);
        
        {
            float maxX = this.contentSize().width/2 - 10;
            levelScore.runAction(CCEaseSineInOut.actionWithAction(CCEaseSineInOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, .75f/speedFactor, maxX, levelScore.position.y)));
            
            // Coin is raised above its siblings and slides to just right of the score, at least
            // two thirds across, level with the score's middle in world space.
            gloryCoin.parent().reorderChild(gloryCoin,5);
            
            CGPoint worldPoint = levelScore.convertToWorldSpace(CGGeometry.CGPointZero);
            gloryCoin.runAction(CCEaseSineInOut.actionWithAction(CCEaseSineInOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, .75f/speedFactor, Math.max(maxX+5, this.contentSize().width * 0.66f), worldPoint.y + levelScore.contentSize().height/2)));
            gloryCoin.setPosition(levelScore.position.x, levelScore.position.y);
        }
        
        //Set header    
        String score = ResHandler.getString(R.string.T_ENDSCREEN_HEADER);
        
        // Header text differs for a won and a lost level and is centred on the scaled infobox.
        if(basesLeft_ <= 0)
        	score = ResHandler.getString(R.string.T_ENDSCREEN_HEADER_2);
        
        LabelTTF header = LabelTTF.labelWithString(score,this.contentSize().width,Paint.Align.CENTER,GameConfig.HudConfig.genericFont,34, new ccColor3B(0,0,0));
        header.setAnchorPoint(0.5f, 0.5f);
        header.setPosition(this.contentSize().width/2, this.header.position.y - this.header.contentSize().height * this.header.scaleY()/2);
        
        header.setOpacity(0);
    	
        header.runAction(CCEaseSineOut.actionWithAction(CCEaseSineOut.class,CCFadeTo.actionWithDuration(CCFadeTo.class,0.75f/speedFactor,255)));
        
        this.addChild(header);
    }
    
    /**
     * Records a new highscore, then picks how much to transfer. If all of it leaves the bar below
     * 100%, everything goes and the count drops to 0; otherwise only what the next coin needs, for
     * example 3000 of 8000, leaving a goal of 5000 for the next round.
     */
    public void startReverseCountingValues()
    {
        LevelData levelData = UserProfile.currentProfile().getLevelData(Level.sharedInstance().name(), Level.sharedInstance().playerFraction);
        levelData.highscore = Math.max(levelData.highscore, currentScore);
            
        if(UserProfile.currentProfile().getGlobalScorePercentageWithAddedScore(currentScore) < 100)
        {
            scoreGoal = 0;
            tmpScoreAdded = currentScore;
        }
        else
        {
            tmpScoreAdded = UserProfile.currentProfile().getScoreMissingForNextLevel();
            scoreGoal = scoreGoal - tmpScoreAdded;
        }
        
        int bar = Math.min(UserProfile.currentProfile().getVisualGlobalScorePercentageWithAddedScore(currentScore), 100);
        // Bar animates to the new visual percentage, capped at 100, over the same time as the
        // count.
        progressBar.runAction(CCProgressTo.actionWithDuration(CCProgressTo.class, scoreTimerLeft, bar));
        
        scoreCountSound = AudioPlayer.createWithSound(PlayerType.MediaPlayer, SoundType.Sfx, R.raw.generic_score_count_rise);
        Sound.startSound(scoreCountSound);
    }
    
    /**
     * Commits this round's score to the profile. When addScore returns true the bar is treated as
     * full: a coin is awarded, the bar reset, and another round started with the remaining score.
     * Otherwise the menu appears and cached scenes are refreshed.
     */
    public void checkFinishedReverseCounting()
    {
        Sound.stopSound(scoreCountSound);
    	
        if(UserProfile.currentProfile().addScore(tmpScoreAdded))
        {
            incrementGC();
            coinCount.runAction(CCSequence.actions(CCEaseExponentialIn.actionWithAction(CCEaseExponentialIn.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.25f, 1.4f)), 
                    CCEaseExponentialOut.actionWithAction(CCEaseExponentialOut.class, CCScaleTo.actionWithDuration(CCScaleTo.class, 0.25f, 1))));
            
            // Timer is recomputed before startReverseCountingValues, which uses it for the bar
            // animation, and before the delay below is built.
            updateReverseScoreTimer();
            
            // Stopping the running bar action first keeps it from overwriting the reset to 0.
            progressBar.cleanup();
            progressBar.setPercentage(0);
            
            startReverseCountingValues();
            scoreBonus.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, scoreTimerLeft), 
                    CCCallFunc.actionWithTarget(CCCallFunc.class, this, "checkFinishedReverseCounting")));
            
            Sound.startSound(scoreCountSound);
        }
        else
        {
            enableMenu();
            Util.updateCachedScenes();
        }
    }
    
    /**
     * The rate-me dialog is requested first; only if it was not shown and purchases can be offered
     * is the popup at mNextPopupShown tried, then the other index if that fails. A shown popup
     * flips the index between 1 and 2.
     */
    private void decidePopup() {	
 		Main instance = Main.getInstance();

 		boolean rateMePopupShow = displayPopup(0);

         if (mNextPopupShown == null) {
         	mNextPopupShown = 1;
         }
 		
         if (!rateMePopupShow && instance.canDisplayPurchaseIap()) {
         	if (displayPopup(mNextPopupShown)) {
         		if (mNextPopupShown != 1) {
         			mNextPopupShown = 1;
         		} else {
         			mNextPopupShown = 2;
         		}
         	} else {
         		// try next!
         		displayPopup(mNextPopupShown == 1 ? 2 : 1);
         	}
         }
 	}

    /**
     * 0 requests the rate-me dialog and 1 the purchase dialog, both forced, returning
     * requestDialog's result; any other index returns false.
     */
    private boolean displayPopup(int i) {
    	switch (i) {
		case 0:
			return DialogManager.requestDialog("MyRateMe", DialogRequestType.DIALOG_REQUEST_TYPE_FORCED.ordinal());
		case 1:
			return DialogManager.requestDialog("MyPurchaseDialog", DialogRequestType.DIALOG_REQUEST_TYPE_FORCED.ordinal());
		default:
			return false;
		}
	}
    
    /**
     * Runs once when counting ends. It removes the touch delegate, so from here only keys call
     * ffwAction, which in FINISHED leaves the scene.
     */
    public void enableMenu()
    {
		decidePopup();
    	
        CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        setState(STATE_FINISHED);
        
        levelScore.runAction(CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.25f,0)));
        gloryCoin.runAction(CCEaseSineInOut.actionWithAction(CCEaseSineInOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, 0.75f,this.contentSize().width/2,this.gloryCoin.position.y)));

        CGSize winSize = CCDirector.sharedDirector().winSize();
        
        MenuButtonScale cmi1;
        MenuButtonScale cmi2;

        cmi1 = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("button_restart_unsel.png"), CCSprite.spriteWithSpriteFrameName("button_restart_sel.png"), this, "onRestart");
        cmi2 = MenuButtonScale.itemFromNormalSprite(CCSprite.spriteWithSpriteFrameName("button_next_unsel.png"), CCSprite.spriteWithSpriteFrameName("button_next_sel.png"), this, "onNext");
        
        buttonMenu = Menu.menuWithItems(cmi1, cmi2);
        
        buttonMenu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_LEVEL_END_SCENE_MENU);
        
        int padding = 20;
        // Gap between the two buttons is the window width minus both buttons and 20, so they sit
        // near the screen edges; on a 480 window with 100-wide buttons the gap is 260.
        float menuWidth = (winSize.width - (cmi1.contentSize().width + cmi2.contentSize().width + padding))/1;
        
        buttonMenu.alignItemsHorizontallyWithPadding(menuWidth);
        buttonMenu.setPosition(winSize.width/2, cmi1.contentSize().height/2 + 5);
        this.addChild(buttonMenu);
        
        buttonMenu.setOpacity(0);
        buttonMenu.runAction(CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCFadeTo.actionWithDuration(CCFadeTo.class, 0.5f, 255)));
        
        // Label between the buttons shows global score progress toward the next coin, wrapped to
        // 20 less than the gap.
        LabelTTF cashLabel = LabelTTF.labelWithString(ResHandler.getString(R.string.T_ENDSCREEN_NEXT_COIN) + "\n" + UserProfile.currentProfile().getCurrentGlobalScore() + " / " + UserProfile.currentProfile().getScoreForCurrentCoinLevel(),menuWidth-20,Paint.Align.CENTER,GameConfig.HudConfig.menuFont,24, new ccColor3B(0,0,0));
        cashLabel.setAnchorPoint(0.5f, 0.5f);
        cashLabel.setOpacity(0);
        cashLabel.setPosition(winSize.width/2, cmi1.contentSize().height/2 + 5);
        
        cashLabel.runAction(CCFadeIn.actionWithDuration(CCFadeIn.class, 1.5f));
        this.addChild(cashLabel);
        
        // item 2 is the default item
        menuItemIndex = 1;

        xPeriaEnabled = enableXperia(ResHandler.getResources().getConfiguration());
        if (xPeriaEnabled) {
        	selectItem();
        }
    
        // Event 3 delivers configuration changes to handleEvent so the key highlight can follow
        // the keypad.
        GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3);
    }

	/**
	 * Keys are claimed with swallowing at this scene's key priority.
	 */
	public void registerWithKeyDispatcher() {
		CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_LEVEL_END_SCENE, true);
	}

	/**
	 * Back fast-forwards, or leaves once finished. Left and right move the highlight with
	 * wraparound, for example left from index 0 goes to the last item. Centre activates the
	 * highlighted button, or fast-forwards before the menu exists.
	 */
	public void ccKeyUp(KeyEvent event, int keyCode) {
    	if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
    	{
    		ffwAction();
    	}
		
	    switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (buttonMenu!=null) {
				unSelectItem();
				menuItemIndex--;
				if (menuItemIndex < 0) {
					menuItemIndex = buttonMenu.children().size() - 1;
				}
				selectItem();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (buttonMenu!=null) {
				unSelectItem();
				menuItemIndex++;
				if (menuItemIndex >= buttonMenu.children().size()) {
					menuItemIndex = 0;
				}
				selectItem();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (buttonMenu!=null) {
				((CCMenuItem)buttonMenu.children().get(menuItemIndex)).activate();
			} else {
	    		ffwAction();
			}
			break;
		}
	}
	
	/**
	 * Message 3 carries a Configuration; the highlight is shown or cleared only when keypad
	 * availability actually changes.
	 */
	public void handleEvent(Message msg) {
		switch (msg.what) {
		case 3: {
			boolean xPeriaEnabledNew = enableXperia((Configuration)msg.obj);
			if (xPeriaEnabledNew != xPeriaEnabled) { 
				xPeriaEnabled = !xPeriaEnabled;
				if (xPeriaEnabled) { selectItem(); } else { unSelectItem(); }
			}
		} break;
			
		}
	}


    /**
     * Reloads the same level at the same difficulty through LoadingScene.
     */
    public void onRestart()
    {
        // load the scene and replace the current one
    	CCDirector.sharedDirector().replaceScene(LoadingScene.sceneWithLevelName(Level.sharedInstance().name(), Level.difficultyModes.values()[Level.sharedInstance().getDifficultyIndex()], false));
    }
    
    public void onNext()
    {
    	checkForShowUnlockPack();
    }

    /**
     * Unregisters from game events so the dispatcher stops delivering to a scene that has left.
     */
    public void onExit()
    {
        super.onExit();
        GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
    }
    
    /**
     * Steps currentScore so the gap closes within scoreTimerLeft, at least 1 point a frame. Going
     * from 1200 to 8700 with 2.234s left and a 0.016s frame adds about 53, giving 1253. When the
     * timer runs out it snaps to the goal, and the clamps stop overshoot either way.
     */
    @Override
    public void update(float elapsedTime)
    {
        if(currentScore != scoreGoal)
        {
            int diff = scoreGoal - currentScore;
            
            scoreTimerLeft -= elapsedTime;
            
            if(scoreTimerLeft <= 0)
            {
                currentScore = scoreGoal;
            }
            else
            {
                if(diff > 0)
                {
                    currentScore = (int) (currentScore + Math.max(1, diff / scoreTimerLeft * elapsedTime));
                    
                    if(currentScore > scoreGoal)
                        currentScore = scoreGoal;
                }
                else
                {
                    currentScore = (int) (currentScore + Math.min(-1, diff / scoreTimerLeft * elapsedTime));
                    
                    if(currentScore < scoreGoal)
                        currentScore = scoreGoal;
                }
            }
            
            levelScore.setString(String.valueOf(currentScore));
        }
    }
    
    /**
     * Returning false leaves the touch unclaimed, so it only triggers fast-forward.
     */
    public boolean ccTouchBegan(UITouch touch)
    {
        ffwAction();
        
        return false;
    }
    
    /**
     * Before the menu it sets 5x speed, which only affects actions and timers built afterwards;
     * after the menu it leaves the scene.
     */
    public void ffwAction()
    {
        switch(state)
        {
            case STATE_STARTED:
            {
                speedFactor = MAX_SPEED_FACTOR;
                break;
            }
            case STATE_REVERSE_COUNTING:
            {
                speedFactor = MAX_SPEED_FACTOR;
                break;
            }
            case STATE_FINISHED:
            {
            	checkForShowUnlockPack();
                break;
            }
        }
    }
    
    /**
     * speedFactor is reset to 1 on entering STARTED or FINISHED but kept for REVERSE_COUNTING, so
     * a fast-forward during the bonuses carries into the reverse count.
     */
    public void setState(int state)
    {
        this.state = state;
        
        if(state != STATE_REVERSE_COUNTING)
            speedFactor = 1;
    }
    
    /**
     * Menu music is set on the UI thread. If this result completed a pack whose unlock is pending,
     * the scene pops back with a fade. Otherwise it shows the interstitial when ready, or the
     * shop, with the scene change run on the GL thread.
     */
    public void checkForShowUnlockPack()
    {
    	Main.instance.runOnUiThread(new Runnable() {
			public void run() {
				Sound.setBGM(Sound.selectionMenuLoop);
			}
		});
    
    	if ((unlockedNewPack != null && levelsInLevelpackSolvedAfter)
    			|| (!UserProfile.currentProfile().showUnlockPackName().equals("") && levelsInLevelpackSolvedAfter && !levelsInLevelpackSolvedBefore))
    	{
    		((Director)CCDirector.sharedDirector()).removeItemFromStack();
    		((Director)CCDirector.sharedDirector()).popSceneWithTransition(CCTransitionFade.class, 0.5f);
    	} else {
    	    if(Main.getInstance().isInterstitalReady()) {
    			Main.instance.runOnGlThread(new Runnable() {
    				public void run() {
    					CCDirector.sharedDirector().replaceScene(CCTransitionFade.transitionWithDuration(CCTransitionFade.class, 0.25f, InterstitialScene.node(InterstitialScene.class)));
    				}
    			});
    		} else { 
    			Main.instance.runOnGlThread(new Runnable() {
    				public void run() {
    					CCDirector.sharedDirector().replaceScene(CCTransitionFade.transitionWithDuration(CCTransitionFade.class, 0.5f, GloryShop.node(GloryShop.class)));
    				}
    			});
    		}
    	}
    }

    /**
     * Key downs are all consumed so actions fire only on key up in ccKeyUp.
     */
    public boolean ccKeyDown(KeyEvent event, int keyCode) {
    	// consume all key down events, do actions on keyup only
    	return true;
    }
    
	/**
	 * Empty callbacks required by the targeted touch interface.
	 */
	public void ccTouchCancelled(UITouch touch) {
	}
	
	public void ccTouchEnded(UITouch touch) {
	}
	
	public void ccTouchMoved(UITouch touch) {
	}
}
