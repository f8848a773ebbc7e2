/*
 * Animates a crate falling by parachute onto its parent crate's map position and then hands
 * control back to that crate. initCrateDrop builds the crate sprite, a parachute child and a
 * ground shadow that lives on the current map, and all three fade in. update runs every frame,
 * lowers height, sways and shrinks the crate and darkens the shadow. On touchdown it plays squash
 * and parachute-fold actions, starts a dust animation whose end sets requestRemove, and tells the
 * parent crate it has landed. Only drops still in the air are saved, and loading rebuilds one
 * around a new CrateCoins.
 */
package com.hg.gunsandglory2.crates;

import android.os.Message;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCFadeIn;
import com.hg.android.cocos2d.CCActionInterval.CCFadeOut;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionInterval.CCSpawn;
import com.hg.android.cocos2d.CCActionManager;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.gunsandglory2.fx.FxAnimation;
import com.hg.gunsandglory2.objects.BackgroundMap;
import com.hg.gunsandglory2.objects.GameObject;
import com.hg.gunsandglory2.savegame.Annotation;

import java.util.ArrayList;

@Annotation.SavedObject
public class CrateDrop extends GameObject
{
    /**
     * Altitude above the parent crate's position, counting down from maxHeight; update draws the
     * crate this far above the target and may drive it below 0 on the last frame.
     */
    @Annotation.Save
    public float height;

    @Annotation.Save
    public boolean requestRemove;

    /**
     * Set on the first frame with height at or below 0; after that update returns at once and
     * handleEvent no longer saves this drop.
     */
    @Annotation.Save
    public boolean landed;

    /**
     * Runs from 2 at the start height to 1 at the ground (1 + height / maxHeight); the node is
     * scaled to half of it while falling.
     */
    @Annotation.Save
    public float size;

    private GameObjectCrate parentCrate;

    private CCSprite parachute;

    private CCSprite shadow;

    public CCSprite groundDust;

    public CCAnimation groundDustAnimation;

    public ArrayList<CCSpriteFrame> groundDustFrames;

    /**
     * Multiplies the 30 units per second descent and divides the sway amplitude, so a faster drop
     * also swings less.
     */
    public float dropSpeed;

    /**
     * The starting height, used as the denominator for every height ratio in update.
     */
    @Annotation.Save
    public float maxHeight;

    /**
     * Shadow scale is this divided by size: 0.375 at the start (size 2), 0.75 at touchdown (size
     * 1).
     */
    public static final float SHADOW_STANDARD_SIZE = 0.75f;

    public static final float SPLASH_DAMAGE_MIN_CAP = 0.5f;

    public static final float SPLASH_DAMAGE_RANGE = 64f;

    public static CrateDrop create(GameObjectCrate crate, float startHeight)
    {
        CrateDrop crateDrop = new CrateDrop();
        crateDrop.initCrateDrop(crate, startHeight);
        return crateDrop;
    }

    public void initCrateDrop(GameObjectCrate crate, float startHeight)
    {
        // Base init runs first, so the fields set below are not overwritten by it.
        init();
        parentCrate = crate;
        height = startHeight;
        maxHeight = startHeight;

        setPosition(parentCrate.position.x, parentCrate.position.y);

        initWithSpriteFrameName("crate_big.png");

        parachute = CCSprite.spriteWithSpriteFrameName("parachute.png");
        parachute.setAnchorPoint(0.5f, 0.5f);
        // Uses contentSize, so it must come after initWithSpriteFrameName has given the node its
        // frame.
        parachute.setPosition(contentSize().width / 2, contentSize().height / 2 + 30);
        parachute.setOpacity(0);
        parachute.runAction(CCFadeIn.actionWithDuration(CCFadeIn.class, 2.0f));

        shadow = CCSprite.spriteWithSpriteFrameName("parachute_shadow.png");
        shadow.setAnchorPoint(0.5f, 0.5f);
        shadow.setPosition(parentCrate.position.x, parentCrate.position.y);
        shadow.setScale(0.375f);
        shadow.setOpacity(0);
        // The shadow is a child of the map, not of this node, so it stays on the ground and does
        // not rotate or scale with the crate; dispose removes it separately.
        BackgroundMap.currentMap().addChild(shadow, 1);

        addChild(parachute);
        this.setOpacity(0);
        this.setAnchorPoint(0.5f, 0.5f);
        this.runAction(CCFadeIn.actionWithDuration(CCFadeIn.class, 2.0f));

        // Size 2 matches the update formula at height == maxHeight; the first update then replaces
        // this scale of 2 with size / 2 = 1.
        size = 2f;
        dropSpeed = 1f;
        setScale(size);

        // Registers update to be called every frame until the drop lands.
        scheduleUpdate();
    }

    public void setDropSpeed(float y)
    {
        dropSpeed = y;
    }

    public void update(float deltaTime)
    {
        if (landed) return;
        // Example: deltaTime 0.5 and dropSpeed 1 lower height by 15.
        height -= deltaTime * 30 * dropSpeed;

        size = 1f + 1f * height / maxHeight;

        // The sine of height / 13 completes one swing per about 82 units of fall; the amplitude
        // shrinks from 70 / dropSpeed at the top to 10 / dropSpeed at the ground.
        float parachuteX = (float)Math.sin(height / 13) * ((10.0f + 60f * (height / maxHeight)) / dropSpeed);
        // Divides by π to get degrees, so an amplitude of 70 tilts the crate at most about 22
        // degrees.
        setRotation((float)(parachuteX / Math.PI));

        setPosition(parentCrate.position.x, parentCrate.position.y + height);

        // Each frame the parachute is moved to 92 above centre, replacing the offset of 30 set in
        // initCrateDrop.
        parachute.setPosition(contentSize().width / 2, contentSize().height / 2 + 92);

        // Counter-rotates the parachute by an eighth of the crate's tilt.
        parachute.setRotation(-rotation() / 8.0f);

        float shadowSize = SHADOW_STANDARD_SIZE / size;
        shadow.setScale(shadowSize);
        // Opacity rises from 63 at the start to 255 at the ground; at half height it is 255 - 96 =
        // 159.
        shadow.setOpacity(255 - (int)(192f * height / maxHeight));

        if (height <= 0) {
            if (!landed) {
                landed = true;

                shadow.runAction(CCScaleTo.actionWithDuration(CCScaleTo.class, 0.5f, 0.5f));
                // The parachute shrinks, fades and sinks 40 units over 0.3 s, then calls
                // addToBattlefieldWithAnimation on the parent crate by name, so that method name
                // must exist there.
                parachute.runAction(
                    CCSequence.actions(
                        CCSpawn.actions(
                            CCScaleTo.actionWithDuration(CCScaleTo.class, 0.3f, 0.3f),
                            CCFadeOut.actionWithDuration(CCFadeOut.class, 0.3f),
                            CCMoveBy.actionWithDuration(CCMoveBy.class, 0.3f, 0, -40)
                        ),
                        CCCallFunc.actionWithTarget(CCCallFunc.class, parentCrate, "addToBattlefieldWithAnimation")
                    )
                );
                // Squashes the crate's y scale to 0.4 and back to 0.5 while dipping 2 units and
                // returning, 0.3 s in all.
                runAction(
                        CCSpawn.actions(
                                CCSequence.actions(
                                    CCScaleTo.actionWithDuration(CCScaleTo.class, 0.15f, 0.5f, 0.4f),
                                    CCScaleTo.actionWithDuration(CCScaleTo.class, 0.15f, 0.5f, 0.5f)
                                ),
                                CCSequence.actions(
                                        CCMoveBy.actionWithDuration(CCMoveBy.class, 0.15f, 0, -2),
                                        CCMoveBy.actionWithDuration(CCMoveBy.class, 0.15f, 0, 2)
                                )
                        )
                );
                // Frame indices 0 to 7 load crate_collect_1.png through crate_collect_8.png.
                createGroundDust("crate_collect", new int[] { 0, 1, 2, 3, 4, 5, 6, 7 });
            }
        } else {
            // Scale is set only while airborne; after touchdown the landing actions control it.
            setScale(size / 2f);
        }
    }

    public void createGroundDust(String spriteSheetName, int[] frames)
    {
        groundDustFrames = new ArrayList<CCSpriteFrame>();

        for (int i = 0; i < frames.length; i++)
        {
            int frame = frames[i];
            // Adds 1 to each index because the array is zero-based and the frame names start at 1.
            CCSpriteFrame tmpSpriteFrame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(spriteSheetName + "_" + (frame + 1) + ".png");
            groundDustFrames.add(tmpSpriteFrame);
        }

        groundDust = CCSprite.spriteWithSpriteFrame(groundDustFrames.get(0));

        CCAnimation groundDustAnimation = CCAnimation.animationWithFrames(CCAnimation.class, groundDustFrames);
        // 0.1 s per frame, so the 8 landing frames play for 0.8 s.
        groundDustAnimation.setDelay(0.1f);

        // The 0.3 s fade runs alongside the animation, so the dust is fully faded well before the
        // animation ends and endDustAnimation runs.
        CCSpawn groundSpawnAction = CCSpawn.actions(
                CCSequence.actions(
                        FxAnimation.CCAnimateEx.actionWithAnimation(FxAnimation.CCAnimateEx.class, groundDustAnimation),
                        CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "endDustAnimation"),
                        null
                ),
                CCFadeOut.actionWithDuration(CCFadeOut.class, 0.3f)
        );
        groundDust.setPosition(contentSize().width * 0.45f, contentSize().height * 0.8f);
        groundDust.setScale(2.5f);
        groundDust.setAnchorPoint(0.5f, 0.5f);
        // z -1 draws the dust behind the crate, positioned in this node's content space.
        addChild(groundDust, -1);
        groundDust.setVisible(true);
        groundDust.runAction(groundSpawnAction);
        // The parent is notified as soon as the dust starts, 0.3 s before the parachute action
        // calls addToBattlefieldWithAnimation.
        parentCrate.landed(this);
    }

    /**
     * Reached only through the dust sequence's callback; it frees the dust sprite and flags this
     * drop for removal.
     */
    public void endDustAnimation()
    {
        groundDust.removeFromParentAndCleanup(true);
        groundDust = null;
        requestRemove = true;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // The shadow belongs to the map, so it has to be removed on its own.
        shadow.removeFromParentAndCleanup(true);
        removeFromParentAndCleanup(true);
    }

    @Override
    public void handleEvent(Message message)
    {
        switch (message.what)
        {
            // save request: drops still in the air add their state to the list
            case 20:
                if (!landed)
                    ((ArrayList)message.obj).add(save());
                break;
            default:
                super.handleEvent(message);
                break;
        }
    }

    @Override
    protected void saveCocosData(NSDictionary dict)
    {
        super.saveCocosData(dict);
        dict.setObject("x", position.x);
        // Stores the ground point (crate position minus height), so loading places the new parent
        // crate at the target; height is stored through its Save field.
        dict.setObject("y", position.y - height);
    }

    @Override
    protected void loadObject(NSDictionary dict)
    {
        name = dict.getStringValue("name");
        float x = dict.getFloatValue("x"), y = dict.getFloatValue("y");
        // The parent is always rebuilt as a CrateCoins at the saved ground point; initCrateDrop
        // then makes the saved height the new maxHeight, so size and sway restart from their top
        // values.
        GameObjectCrate crate = new CrateCoins();
        ((CrateCoins)crate).setPosition(x, y);
        this.initCrateDrop(crate, dict.getFloatValue("height"));
        // Drops the fade-in on this node and its parachute and shows everything at full opacity at once.
        CCActionManager.sharedManager().removeAllActionsFromTarget(this);
        CCActionManager.sharedManager().removeAllActionsFromTarget(parachute);
        parachute.setOpacity(255);
        shadow.setOpacity(255);
        setOpacity(255);
        // Re-adds the drop at its saved z order and registers it with the map's sector lookup.
        BackgroundMap.currentMap().addChild(this, dict.getIntValue("zOrder"));
        BackgroundMap.currentMap().updateSector(this);
    }
}
