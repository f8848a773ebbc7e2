/*
 * Builds the restart confirmation popup shown from the pause screen. It is a 288x144 node holding
 * a menu with a restart-wave button and a restart-level button, both wired to the owning
 * PauseScreen, plus a cancel button wired back to this node. After construction it listens for
 * keys, Sony joystick input and game event 3. D-pad keys move a highlight over the menu's children
 * and activate them, while Back or Start close the popup. cancelRestart detaches all three
 * listeners before handing control back to the pause screen.
 */
package com.hg.gunsandglory2.hud;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Message;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.platforms.android.CCDeviceConfig;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.android.cocos2d.platforms.android.CCKeyDispatcher;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDelegate;
import com.hg.android.cocos2d.platforms.android.CCSonyJoystickDispatcher;
import com.hg.gunsandglory2.R;
import com.hg.gunsandglory2.cocos2dextensions.LabelTTF;
import com.hg.gunsandglory2.cocos2dextensions.Menu;
import com.hg.gunsandglory2.cocos2dextensions.MenuButtonScale;
import com.hg.gunsandglory2.config.GameConfig;
import com.hg.gunsandglory2.messages.GameEventDispatcher;
import com.hg.gunsandglory2.messages.GameEventReceiver;

public class RestartMenu extends CCNode implements CCKeyDelegate, CCSonyJoystickDelegate, GameEventReceiver {

    private Menu menu;
    private MenuButtonScale item1, item2;
   	private PauseScreen parent;

    private boolean xPeriaEnabled;
    private int menuItemIndex;

    /**
     * The parent is set before initMenu because the two restart buttons are built with the parent
     * as their target.
     */
    public static <T extends CCNode> RestartMenu createWithMenu(PauseScreen parent) {
        RestartMenu m = new RestartMenu();
        m.parent = parent;
        m.initMenu();

        return m;
    }

    public void initMenu() {
        this.init();
        this.setContentSize(288, 144);

        CCSprite norm = CCSprite.spriteWithSpriteFrameName("popup_button.png");
        CCSprite pushed = CCSprite.spriteWithSpriteFrameName("popup_button_pushed.png");

        String restartLevelText = ResHandler.getString(R.string.T_MENU_PAUSE_RESTART_LEVEL);
        String restartWaveText = ResHandler.getString(R.string.T_MENU_PAUSE_RESTART_WAVE);
        // The base font size of 24 shrinks by about a third of a point per character of the
        // shorter text and never drops below 19. A 12-character text gives 24 - 4 = 20, and a
        // 20-character text gives 24 - 6 = 18, which is raised to 19.
        int fontsize = 24;
        int shortTextLength = Math.min(restartWaveText.length(), restartLevelText.length());
        fontsize = Math.max(fontsize-(int)(0.34f*shortTextLength), 19);

        // Each pass of the label loops below tries one point smaller than the last, counted by
        // this value.
        int i = 0;    // offset

        // Label for the restart wave button
        LabelTTF restartLabelWave = null;
        float height = pushed.contentSize().height;

        // The loop always runs at least once because height starts at the full button height, so
        // the label is never null afterwards. It keeps shrinking the text until the wrapped label
        // is at least 28 points shorter than the button.
        while (height > (pushed.contentSize().height - 28)) {
            restartLabelWave = LabelTTF.labelWithString(restartWaveText, this.contentSize().width / 2, Paint.Align.CENTER,
                    GameConfig.HudConfig.genericFont, fontsize-i, new CCTypes.ccColor3B(0, 0, 0));
            height = restartLabelWave.contentSize().height;
            i++;
        }
        item1 = MenuButtonScale.itemFromNormalSprite(norm, pushed, parent, "onDoRestartWave");
        item1.setScaleValue(1.0f);

        restartLabelWave.setPosition(item1.contentSize().width / 2, (item1.contentSize().height / 2) - 1);
        item1.addChild(restartLabelWave);

        // Label for the restart level button
        LabelTTF restartLabelLevel = null;
        height = pushed.contentSize().height;
        // The wave loop leaves i one past the size that fitted. Stepping back makes the level
        // label start at the wave label's final size, so the level label is never larger than the
        // wave label.
        i--;    // offset

        while (height > (pushed.contentSize().height - 28)) {
            restartLabelLevel = LabelTTF.labelWithString(restartLevelText, this.contentSize().width / 2, Paint.Align.CENTER,
                    GameConfig.HudConfig.genericFont, fontsize-i, new CCTypes.ccColor3B(0, 0, 0));
            height = restartLabelLevel.contentSize().height;
            i++;
        }
        item2 = MenuButtonScale.itemFromNormalSprite(norm, pushed, parent, "onDoRestartLevel");
        item2.setScaleValue(1.0f);

        restartLabelLevel.setPosition(item2.contentSize().width / 2, (item2.contentSize().height / 2) - 1);
        item2.addChild(restartLabelLevel);

        this.menu = Menu.menuWithItems(item1, item2);
        this.menu.setPosition(this.contentSize().width * 0.5f, this.contentSize().height * 0.5f);
        this.menu.setAnchorPoint(0.5f, 1);
        this.menu.alignItemsVerticallyWithPadding(4);
        this.menu.setTouchPriority(GameConfig.ControlsConfig.TOUCH_PRIO_POPUP_RESTART_MENU);

        CCSprite normalButtonSprite = CCSprite.spriteWithSpriteFrameName("levelend_popup_cancel_unsel.png");
        CCSprite pushedButtonSprite = CCSprite.spriteWithSpriteFrameName("levelend_popup_cancel_sel.png");

        // The cancel button targets this node so that cancelRestart can detach the listeners
        // before notifying the parent.
        MenuButtonScale cancelMenuItem = MenuButtonScale.itemFromNormalSprite(normalButtonSprite, pushedButtonSprite, this, "cancelRestart");

        cancelMenuItem.setPosition(this.contentSize().width/2 + 8, -this.contentSize().height/2 - 4);

        // Because the cancel button is added to the menu, it also counts among the children that
        // the D-pad highlight cycles through.
        this.menu.addChild(cancelMenuItem, 2);

        this.addChild(this.menu);

        // Event 3 delivers configuration changes, which handleEvent uses to turn the highlight on
        // or off.
        GameEventDispatcher.sharedDispatcher().registerEventReceiver(this, 3);
        this.menuItemIndex = 0;

        // The highlight is shown at start only if the device qualifies now; otherwise no item is
        // highlighted until handleEvent switches it on.
        this.xPeriaEnabled = this.enableXperia(ResHandler.getResources().getConfiguration());

        if(this.xPeriaEnabled) {
            this.selectItem();
        }

        // Both input delegates registered here are removed again in cancelRestart.
        CCKeyDispatcher.sharedDispatcher().addDelegate(this, GameConfig.ControlsConfig.KEY_PRIO_POPUP_RESTART_MENU, true);
        CCSonyJoystickDispatcher.sharedDispatcher().addDelegate(this, -500, true);
    }

    /**
     * All listeners are removed first so the closing popup gets no further keys or events, and
     * only then is the pause screen told to cancel.
     */
    public void cancelRestart() {
        CCKeyDispatcher.sharedDispatcher().removeDelegate(this);
        CCSonyJoystickDispatcher.sharedDispatcher().removeDelegate(this);

        GameEventDispatcher.sharedDispatcher().unregisterEventReceiver(this);

       	this.parent.onCancelRestart();
    }

    /**
     * True only on an Xperia Play whose navigation controls are reported as hidden.
     */
    private boolean enableXperia(Configuration conf) {
        return CCDeviceConfig.is_SonyEricsson_XPeriaPlay() && conf.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES;
    }

    private void selectItem() {
        // Every menu child is assumed to be a CCMenuItem, and ccKeyUp keeps the index inside the
        // child list.
        CCMenuItem item = (CCMenuItem) this.menu.children().get(this.menuItemIndex);
        item.selected();
    }

    private void unSelectItem() {
        CCMenuItem item = (CCMenuItem) this.menu.children().get(this.menuItemIndex);
        item.unselected();
    }

    @Override
    public boolean ccKeyDown(KeyEvent event, int keyCode) {
        return true;
    }

    @Override
    public void ccKeyUp(KeyEvent event, int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // The old item is unselected before the index moves, so only one item is
                // highlighted. Moving up from index 0 wraps to the last child, for example index 2
                // when there are three children.
                this.unSelectItem();
                if (--this.menuItemIndex < 0) {
                    this.menuItemIndex = this.menu.children().size()-1;
                }

                this.selectItem();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                this.unSelectItem();
                if (++this.menuItemIndex >= this.menu.children().size()) {
                    this.menuItemIndex = 0;
                }

                this.selectItem();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Activating fires the item's target method, either a restart handler on the
                // parent or cancelRestart.
                CCMenuItem item = (CCMenuItem) this.menu.children().get(this.menuItemIndex);
                item.activate();
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BACK:
                this.cancelRestart();
                break;
        }
    }

    @Override
    public void handleEvent(Message msg) {
        if (msg.what == 3) {
            // For event 3 the message object must be a Configuration.
            boolean temp = this.enableXperia((Configuration) msg.obj);

            // The highlight flips only when the Xperia state changes, so repeated events with the
            // same configuration leave it alone.
            if (temp != this.xPeriaEnabled) {
                this.xPeriaEnabled = !this.xPeriaEnabled;

                if (this.xPeriaEnabled) {
                    this.selectItem();
                }
                else {
                    this.unSelectItem();
                }
            }
        }
    }

    @Override
    public boolean ccJoystickDown(CCSonyJoystickDispatcher.PointerData pointerData) {
        return true;
    }

    @Override
    public void ccJoystickMoved(CCSonyJoystickDispatcher.PointerData pointerData) {

    }

    @Override
    public void ccJoystickUp(CCSonyJoystickDispatcher.PointerData pointerData) {

    }
}
