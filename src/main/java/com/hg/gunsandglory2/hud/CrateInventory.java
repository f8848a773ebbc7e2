/*
 * Shows a HUD button that opens and closes a three-slot crate menu in an arc, shows how many of
 * the level's crate slots are filled, and lets the player pick a crate by touch or game-pad keys.
 * Slot items are created as siblings in the parent with tags 0 to 2, so parent().getChildByTag(0)
 * being non-null is used throughout as the test for "menu is open". Game events registered in
 * onEnter drive slot updates, quick previews and a pickup-refused warning, while update() times a
 * held Y key so a one-second hold triggers an air drop instead of the menu toggle. The justShow
 * flag marks a temporary preview opened by quickViewOpenMenu and changes how activate, clicks and
 * keys behave.
 */
package com.hg.gunsandglory2.hud;

import android.content.res.Configuration;
import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCActionEase.CCEaseBounceOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineIn;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCRepeat;
import com.hg.android.cocos2d.CCActionInterval.CCRotateBy;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionInterval.CCSpawn;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.crates.GameObjectCrate;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;
import com.hg.gunsandglory2.sound.Sound;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;

/**
 * Class that implements the inventory of crates.
 */
public class CrateInventory extends MenuButtonScale implements GameEventReceiver, CCKeyDelegate {

    //MARK: Fields
    private boolean justShow;
    /**
     * Number of slot items laid out by displayCrateSlots; slot tags run 0 to CRATE_SLOTS - 1.
     */
    public static final int CRATE_SLOTS = 3;

    /**
     * Hold time in seconds for the Y key; activate ignores the release once this is reached, and
     * update uses the same 1.0 threshold literally.
     */
    public static final float LONG_PRESS_AIR_DROP_DURATION = 1.0f;
    /**
     * Seconds the Y key has been held, summed in update; reset on key down and again after
     * activate on key up.
     */
    private float crateKeyPressedDuration = 0.0f;
    /**
     * True between a fresh Y key down and either the key up or the moment update fires the air
     * drop.
     */
    private boolean crateKeyPressed;

    public static final int CRATE_ICON_TAG = 1;
    public static final int CRATE_COUNTER_TAG = 99;
    /**
     * Index of the slot highlighted for d-pad navigation, kept within 0 to 2 by the arrow-key
     * handlers.
     */
    private int selectedCrateSlot;
    /**
     * Last known result of enableXperia, compared against new configurations in event 3 to flip
     * the highlight only on change.
     */
    private boolean xPeriaEnabled;
    private CCSprite xToClose;
    private CCLabelAtlas availableCrates;
    /**
     * Set after a refused-pickup warning so repeated event 15 messages do not replay it until
     * event 12 clears the flag.
     */
    private boolean showPickupCrateNotPossible = false;

    //MARK: Factory Method
    /**
     * A static constructor.
     * @param n A normal sprite.
     * @param s A selection sprite.
     * @return The new MenuItem.
     */
    public static <T extends CCNode & CCProtocols.CCRGBAProtocol> CrateInventory itemFromNormalSprite(
            T n, T s) {
        final CrateInventory r = new CrateInventory();
        r.initFromNormalSprite(n, s, null, null, null);
        return r;
    }

    //MARK: Init and dealloc
    /**
     * Initializes the button with its sprites.
     * @param normalSprite The normal sprite.
     * @param selectedSprite The selection sprite.
     * @param disabledSprite The disabled sprite.
     * @param target The target.
     * @param selector The selector.
     */
    @Override
    public <T extends CCNode & CCProtocols.CCRGBAProtocol> void initFromNormalSprite(
            T normalSprite, T selectedSprite, T disabledSprite, Object target, String selector) {
        super.initFromNormalSprite(normalSprite, selectedSprite, disabledSprite, target, selector);

        // Counts filled slots so the label starts with the current number.
        final GameObjectCrate[] crates = Level.sharedInstance().crateSlots;
        int usedSlots = 0;
        for (int i = 0, l = crates.length; i < l; ++i) {
            if (crates[i] != null) {
                usedSlots++;
            }
        }

        // The label is tagged so updateCrateCounter can find it later through getChildByTag.
        availableCrates = CCLabelAtlas.labelWithString(CCLabelAtlas.class,
                String.valueOf(usedSlots),
                "fonts/hud_font.png", 16, 32, '.');
        availableCrates.setTag(CRATE_COUNTER_TAG);
        availableCrates.setAnchorPoint(0.5f, 0.5f);
        availableCrates.setScale(0.75f);
        availableCrates.setPosition(contentSize().width / 2, contentSize().height / 2);
        addChild(availableCrates);

        // Picks the button image for the current count right away, because the label alone does
        // not.
        updateCrateCounter();

        xToClose = CCSprite.spriteWithSpriteFrameName("crateslot_exit_button.png");
        xToClose.setAnchorPoint(0.5f, 0.5f);
        // Starts at scale 0 so the close marker stays invisible until addXToClose scales it to 1.
        xToClose.setScale(0);
        xToClose.setPosition(contentSize().width / 2, contentSize().height / 2);
        addChild(xToClose);

        selectedCrateSlot = 0;
        xPeriaEnabled = this.enableXperia(ResHandler.getResources().getConfiguration());
    }

    /**
     * The main method of the node that is called when this node is removed from the tree.
     */
    @Override
    public void onExit() {
        super.onExit();
        GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);
        CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
        this.unscheduleUpdate();
    }

    /**
     * The main method of the node that is called when this node is added to the tree.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        // Registers for the six event ids that handleEvent switches on; onExit unregisters the
        // same receiver.
        GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 14, 12, 16, 13, 3, 15);
        // Key input, like the events, reaches this item only while it is in the tree.
        CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_CRATE_INVENTORY, true);
        this.scheduleUpdate();
    }

    /**
     * Activate this button.
     */
    @Override
    public void activate() {
        // stopAllActions cancels any running pulse, and the scale reset undoes a half-finished 1.3
        // or 1.4 scale-up.
        if (isEnabled_) {
            stopAllActions();
            setScale(originalScale_);

            // After a Y hold of one second or more, update has already fired the air drop, so the
            // release must not also toggle the menu.
            if (crateKeyPressedDuration < LONG_PRESS_AIR_DROP_DURATION) {
                if (UnitManagerCollection.sharedInstance().crateAreaInUse != null) {
                    UnitManagerCollection.sharedInstance().onCrateAreaRemoved();
                } else {
                    // Tag 0 is the first slot item, so a null result means the menu is closed and
                    // this press opens it.
                    if (parent().getChildByTag(0) == null) {
                        // A real open clears the factory selection and queues event 14; a quick
                        // preview skips both so the current selection survives.
                        if (!justShow) {
                            Level.sharedInstance().onFactoryRequestRemoveSelection();
                            GameEventDispatcher.sharedDispatcher().queueMessage(14);
                        }
                        displayCrateSlots();
                    } else {
                        hideCrateSlots();
                    }
                }
            }
        }
    }

    private void removeXToClose() {
        xToClose.runAction(CCEaseBounceOut.actionWithAction(
                CCEaseBounceOut.class, CCScaleTo.actionWithDuration(
                CCScaleTo.class, 0.5f, 0)));
    }

    private void addXToClose() {
        xToClose.runAction(CCEaseBounceOut.actionWithAction(
                CCEaseBounceOut.class, CCScaleTo.actionWithDuration(
                CCScaleTo.class, 0.5f, 1)));
    }

    /**
     * Display the crate slots in an arc around this button.
     * The angle that is used here is kind of a magic number.
     */
    public void displayCrateSlots() {
        CCSprite normalButton = CCSprite.spriteWithSpriteFrameName("crateslot_unselected.png");
        CCSprite selectedButton = CCSprite.spriteWithSpriteFrameName("crateslot_selected.png");

        GameObjectCrate[] crates = Level.sharedInstance().crateSlots;
        boolean xPeriaActive = this.enableXperia(ResHandler.getResources().getConfiguration());
        int loopTag = 0;
        // Slot i is placed at 265 + 47·i degrees: 265, 312, 359, giving an arc from the left of
        // the button to straight below it.
        int angle = 265;
        for (int i = 0; i < CRATE_SLOTS; i++) {
            float radAngle = (float) Math.toRadians(angle);
            CGGeometry.CGPoint pos = CGPointExtension.ccpRotateByAngle(
                    CGPointExtension.ccp(0, -64), CGGeometry.CGPointZero, radAngle);
            // Tracing the offset (0,-64) rotated by 265 degrees gives about (-63.8, 5.6), and by
            // 359 degrees about (-1.1, -64.0).
            angle += 47;

            CCMenuItem.CCMenuItemSprite tmp = CCMenuItem.CCMenuItemSprite.itemFromNormalSprite(normalButton, selectedButton, this, "onCrateSlotClicked");
            tmp.setTag(i);
            // Each item starts on this button at scale 0, then the spawn moves it by the rotated
            // offset while it bounces up to full size.
            tmp.setPosition(position);
            tmp.setScale(0);
            if (crates[i] != null) {
                addCrateIcon(tmp, crates[i]);
            }

            tmp.runAction(CCSpawn.actions(CCEaseBounceOut.actionWithAction(
                    CCEaseBounceOut.class, CCScaleTo.actionWithDuration(
                    CCScaleTo.class, 0.75f, 1)),
                    CCMoveBy.actionWithDuration(CCMoveBy.class, 0.3f, pos.x, pos.y)));

            // Added to the parent, not to this button, at z -1 so the slots sit behind it; the
            // parent tag lookups depend on this.
            parent().addChild(tmp, -1);

            // The d-pad highlight is shown only on the Xperia Play with its controls exposed and
            // only for a real open, not a preview.
            if (xPeriaActive && (selectedCrateSlot == loopTag) && !justShow) {
                tmp.selected();
            }
            loopTag++;
        }
        Sound.menuOpen.setVolume(1.0f, 1.0f);
        Sound.startSound(Sound.menuOpen);
    }

    /**
     * Hide the crate slots.
     */
    public void hideCrateSlots() {
        this.setColor(255, 255, 255);
        // Walks every sibling in the parent, including slots added by displayCrateSlots.
        ArrayList<CCNode> children = parent().children();
        for (int i = 0, l = children.size(); i < l; ++i) {
            CCNode child = children.get(i);
            // Untagged siblings are left alone; each tagged one slides back onto this button in
            // 0.125 s while shrinking to zero over 0.25 s before removeNode deletes it.
            if (child.tag() != CCNode.kCCNodeTagInvalid) {
                CCSequence actionSeq = CCSequence.actions(
                        CCEaseSineIn.actionWithAction(CCEaseSineIn.class,
                            CCScaleTo.actionWithDuration(CCScaleTo.class, 0.25f, 0.0f)),
                        CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "removeNode"));
                child.runAction(CCMoveTo.actionWithDuration(CCMoveTo.class, 0.125f, position));
                child.runAction(actionSeq);
            }
        }
        Sound.menuClose.setVolume(1.0f, 1.0f);
        Sound.startSound(Sound.menuClose);
    }

    /**
     * Callback target for the CCCallFuncN at the end of the hide sequence; removes the shrunken
     * node with cleanup.
     */
    public void removeNode(CCNode node) {
        node.removeFromParentAndCleanup(true);
    }

    /**
     * A crateslot button has been clicked.
     * @param sender A pointer to the button that has been clicked.
     */
    public void onCrateSlotClicked(Object sender) {
        // The slot tag set in displayCrateSlots is the index into Level.crateSlots.
        final int tag = ((CCNode) sender).tag();
        this.setColor(255, 255, 255);
        GameObjectCrate gameObjectCrate = Level.sharedInstance().crateSlots[tag];
        if (gameObjectCrate != null) {
            // Picking a crate from a preview turns it into a real selection, so the deselect and
            // event 14 skipped in activate happen here, and justShow is cleared.
            if (justShow) {
                Level.sharedInstance().onFactoryRequestRemoveSelection();
                GameEventDispatcher.sharedDispatcher().queueMessage(14);
                justShow = false;
            }
            gameObjectCrate.onSelectFromHud();
            Sound.crateSelect.setVolume(1.0f, 1.0f);
            Sound.startSound(Sound.crateSelect);
            // The close marker grows in only when a crate was actually picked; an empty slot just
            // closes the menu.
            addXToClose();
        }
        hideCrateSlots();
    }

    public void quickViewOpenMenu() {
        // Opens a one-second preview only when the menu is closed and no crate area is in use;
        // otherwise it only restores the normal tint.
        if (parent().getChildByTag(0) == null && UnitManagerCollection.sharedInstance().crateAreaInUse == null) {
            justShow = true;
            activate();
            // After one second quickViewCloseMenu closes the preview unless a click already
            // cleared justShow.
            runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 1.0f),
                    CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "quickViewCloseMenu")));
        } else {
            this.setColor(255, 255, 255);
        }
    }

    public void quickViewCloseMenu() {
        // Closes only a menu that is still a preview; justShow is cleared and the tint reset in
        // every case.
        if (parent().getChildByTag(0) != null && justShow) {
            activate();
        }
        this.justShow = false;
        this.setColor(255, 255, 255);
    }

    @Override
    public void handleEvent(Message message) {
        CCNode tmp;
        // Event 13 removes the crate in message.obj from its slot; 14 closes an open menu; 16
        // hides the close marker; 12 fills in new icons and previews; 15 warns that a pickup was
        // refused; 3 passes a new Configuration.
        switch (message.what) {
            case 13:
                GameObjectCrate[] crateSlots = Level.sharedInstance().crateSlots;
                // Stays -1 if the crate is not found in any slot, in which case only the counter
                // is refreshed.
                int removeLoopcount = -1;
                for (int j = 0; j < crateSlots.length; ++j) {
                    if (crateSlots[j] == message.obj) {
                        removeLoopcount = j;
                        break;
                    }
                }

                if (removeLoopcount >= 0) {
                    tmp = parent().getChildByTag(removeLoopcount);
                    if (tmp != null) {
                        final CCNode crateIcon = tmp.getChildByTag(CRATE_ICON_TAG);
                        if (crateIcon != null) {
                            crateIcon.removeFromParentAndCleanup(true);
                        }
                    }
                    // The slot is cleared even when the menu is closed and there was no icon to
                    // remove.
                    Level.sharedInstance().crateSlots[removeLoopcount] = null;
                }

                updateCrateCounter();
                break;
            case 14:
                if (parent().getChildByTag(0) != null) {
                    hideCrateSlots();
                }
                break;
            case 16:
                this.removeXToClose();
                break;
            case 12:
                crateSlots = Level.sharedInstance().crateSlots;
                ArrayList<CCNode> children = parent().children();

                removeLoopcount = 0;
                // Pairs the n-th tagged sibling with slot n, so the count advances only on tagged
                // children and relies on the slots being the tagged ones in order.
                for (int i = 0, l = children.size(); i < l; ++i) {
                    tmp = children.get(i);

                    if (tmp.tag() != CCNode.kCCNodeTagInvalid) {
                        if (crateSlots[removeLoopcount] != null) {
                            if (tmp.getChildByTag(CRATE_ICON_TAG) == null) {
                                addCrateIcon(tmp, crateSlots[removeLoopcount]);
                            }
                        }
                        removeLoopcount++;
                    }
                }

                // Pulses the button to 1.4 and back over 0.5 s, then opens the preview so the
                // player sees the newly filled slot.
                runAction(CCSequence.actions(CCScaleTo.actionWithDuration(CCScaleTo.class, 0.25f, 1.4f),
                        CCScaleTo.actionWithDuration(CCScaleTo.class, 0.25f, 1.0f),
                        CCCallFunc.actionWithTarget(CCCallFunc.class, this, "quickViewOpenMenu")));
                updateCrateCounter();

                // A newly filled slot re-arms the refused-pickup warning for event 15.
                showPickupCrateNotPossible = false;
                break;
            case 15:
                // The red tint stays until quickViewOpenMenu resets it after the three pulses, by
                // way of showPickupCrateNotPossibleFinished.
                if (!showPickupCrateNotPossible) {
                Sound.crateNoCollect.setVolume(1.0f, 1.0f);
                Sound.startSound(Sound.crateNoCollect);
                this.setColor(255, 0, 0);
                runAction(CCSequence.actions(CCRepeat.actionWithAction(CCRepeat.class,
                        CCSequence.actions(CCScaleTo.actionWithDuration(CCScaleTo.class, 0.2f, 1.3f),
                                CCScaleTo.actionWithDuration(CCScaleTo.class, 0.2f, 1.0f)), 3),
                        CCCallFunc.actionWithTarget(CCCallFunc.class, CrateInventory.this, "showPickupCrateNotPossibleFinished")));

                // The refused crate rocks +10, -20, +10 degrees three times, ending at its
                // starting angle.
                GameObjectCrate target = (GameObjectCrate) message.obj;
                target.runAction(CCSequence.actions(CCRepeat.actionWithAction(CCRepeat.class,
                        CCSequence.actions(CCRotateBy.actionWithDuration(CCRotateBy.class, 0.1f, 10.0f),
                                CCRotateBy.actionWithDuration(CCRotateBy.class, 0.2f, -20.0f),
                                CCRotateBy.actionWithDuration(CCRotateBy.class, 0.1f, 10.0f)), 3)));
                    showPickupCrateNotPossible = true;
                }
                return;
            case 3:
                // The highlight follows a change in the game-pad state; for example, exposing the
                // controls while the menu is open selects the current slot item.
                final boolean localXPeriaEnabled = this.enableXperia((Configuration) message.obj);
                if (localXPeriaEnabled != xPeriaEnabled) {
                    xPeriaEnabled = !xPeriaEnabled;
                    final CCMenuItem mi = (CCMenuItem) parent().getChildByTag(selectedCrateSlot);
                    if (mi != null) {
                        if (xPeriaEnabled) {
                            mi.selected();
                        } else {
                            mi.unselected();
                        }
                    }
                }
                break;
            default:
                return;
        }
    }

    public void showPickupCrateNotPossibleFinished() {
        quickViewOpenMenu();
    }

    /**
     * Centers the crate's icon on the slot item and tags it CRATE_ICON_TAG so events 13 and 12 can
     * find or skip it.
     */
    private void addCrateIcon(CCNode node, GameObjectCrate crate) {
        CCSprite icon = crate.getIconSprite();
        icon.setPosition(node.contentSize().width / 2, node.contentSize().height / 2);
        icon.setTag(CRATE_ICON_TAG);
        node.addChild(icon);
    }

    /**
     * Chooses the button image by filled count: 0 uses the empty image, 1 or 2 the full image with
     * the label text updated, 3 the full_2 image; the label opacity is set to 0 in each case.
     */
    private void updateCrateCounter() {
        final GameObjectCrate[] crates = Level.sharedInstance().crateSlots;
        int usedCrates = 0;
        for (int i = 0, l = crates.length; i < l; ++i) {
            if (crates[i] != null) {
                usedCrates++;
            }
        }

        CCLabelAtlas counterLabel = (CCLabelAtlas) getChildByTag(CRATE_COUNTER_TAG);
        if (counterLabel != null) {
            if (usedCrates == 0) {
                counterLabel.setOpacity(0);
                this.setNormalImage(CCSprite.spriteWithSpriteFrameName("crateslot_button_empty.png"));
                this.setSelectedImage(CCSprite.spriteWithSpriteFrameName("crateslot_button_empty.png"));
            }
            if (usedCrates > 0 && usedCrates < CRATE_SLOTS) {
                this.setNormalImage(CCSprite.spriteWithSpriteFrameName("crateslot_button_full.png"));
                this.setSelectedImage(CCSprite.spriteWithSpriteFrameName("crateslot_button_full.png"));
                counterLabel.setOpacity(0);
                counterLabel.setString(String.valueOf(usedCrates));
            }
            if (usedCrates == 3) {
                counterLabel.setOpacity(0);
                this.setNormalImage(CCSprite.spriteWithSpriteFrameName("crateslot_button_full_2.png"));
                this.setSelectedImage(CCSprite.spriteWithSpriteFrameName("crateslot_button_full_2.png"));
            }
        }
    }

    //CCKeyDelegate implementation
    /**
     * Handle key down inputs.
     * @param event The key event.
     * @param button The key code.
     * @return true if you consumed this event.
     */
    @Override
    public boolean ccKeyDown(KeyEvent event, int button) {
        // Returning true consumes the key; with the menu closed every key except a fresh Y press
        // returns false.
        switch (button) {
            // Z closes an open menu and is consumed; with the menu closed it is passed on.
            case KeyEvent.KEYCODE_BUTTON_Z:
                if (parent().getChildByTag(0) == null) {
                    return false;
                } else {
                    hideCrateSlots();
                    return true;
                }

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (parent().getChildByTag(0) == null) {
                    return false;
                } else {
                    if (justShow) {
                        return false;
                    }
                    final CCMenuItem menuItem =(CCMenuItem) parent().getChildByTag(
                            selectedCrateSlot);
                    if (menuItem != null) {
                        // Moving left or up stops at slot 0; for example, at slot 1 the highlight
                        // moves to slot 0, and a further press is consumed but changes nothing.
                        if (selectedCrateSlot > 0) {
                            menuItem.unselected();
                            selectedCrateSlot--;
                            CCMenuItem nextToSelect = (CCMenuItem) parent().getChildByTag(
                                    selectedCrateSlot);
                            if (nextToSelect != null) {
                                nextToSelect.selected();
                            }
                        }
                    }
                    return true;
                }

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (parent().getChildByTag(0) == null) {
                    return false;
                } else {
                    if (justShow) {
                        return false;
                    }
                    final CCMenuItem menuItem = (CCMenuItem) parent().getChildByTag(
                            selectedCrateSlot);
                    if (menuItem != null) {
                        // Moving right or down stops at slot 2, the last of the three items.
                        if (selectedCrateSlot < 2) {
                            menuItem.unselected();
                            selectedCrateSlot++;
                            CCMenuItem nextToSelect = (CCMenuItem) parent().getChildByTag(
                                    selectedCrateSlot);
                            if (nextToSelect != null) {
                                nextToSelect.selected();
                            }
                        }
                    }
                    return true;
                }
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (parent().getChildByTag(0) == null) {
                    return false;
                } else {
                    // Center is consumed on key down during a real open; the slot itself is
                    // activated on key up.
                    return !justShow;
                }
            // Only the first down event of a held Y starts the timer; auto-repeats fall through to
            // default and return false.
            case KeyEvent.KEYCODE_BUTTON_Y:
                if (event.getRepeatCount() == 0) {
                    justShow = false;
                    crateKeyPressed = true;
                    crateKeyPressedDuration = 0.0f;
                    selected();
                    return true;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Handle key up inputs.
     * @param event The key event.
     * @param button The key code.
     */
    @Override
    public void ccKeyUp(KeyEvent event, int button) {
        // Center activates the highlighted slot unless the menu is a preview; with the menu closed
        // no slot item exists and nothing happens.
        switch (button) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                CCMenuItem menuItem = (CCMenuItem) parent().getChildByTag(
                        selectedCrateSlot);
                if (menuItem != null) {
                    if (!justShow) {
                        menuItem.activate();
                    }
                }
                break;

            case KeyEvent.KEYCODE_BUTTON_Y:
                // activate runs before the duration reset so it can still see whether the hold
                // reached one second.
                activate();
                crateKeyPressed = false;
                crateKeyPressedDuration = 0.0f;
                break;

            default:
                break;
        }
    }

    //MARK: Update Loop
    @Override
    public void update(final float deltaSeconds) {
        // Adds each frame's time while Y is held; clearing crateKeyPressed after firing keeps the
        // air drop to once per hold.
        if (crateKeyPressed) {
            crateKeyPressedDuration += deltaSeconds;

            // The duration is left at its value so the following key-up activate skips the menu
            // toggle.
            if (crateKeyPressedDuration >= 1.0f) {
                HudLayer.sharedInstance().airDropClicked();
                crateKeyPressed = false;
            }
        }
    }

    @Override
    protected boolean enableXperia(Configuration config) {
        // True only on an Xperia Play whose navigation controls are not hidden in the given
        // configuration.
        return (CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO);
    }
}
