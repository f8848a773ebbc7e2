package com.hg.gunsandglory2.scenes;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCTransition;
import com.hg.gunsandglory2.Main;

/**
 * Shows an interstitial once the enter transition ends, then after 0.5 s fades to a new GloryShop
 * scene.
 */
public class InterstitialScene extends CCScene {
    public void onEnterTransitionDidFinish() {
        super.onEnterTransitionDidFinish();

        Main.getInstance().showInterstitial();

        CCScheduler.sharedScheduler().scheduleSelector("fadeOut", this, 0.5f, false);
        scheduleUpdate();
    }

    public void fadeOut(float delta) {
        // The selector would otherwise repeat every 0.5 s. This also removes the update that was
        // scheduled on entry.
        CCScheduler.sharedScheduler().unscheduleAllSelectorsForTarget(this);
        CCDirector.sharedDirector().replaceScene(CCTransition.CCTransitionFade.transitionWithDuration(CCTransition.CCTransitionFade.class, 0.5f, GloryShop.node(GloryShop.class)));
    }



    public void onEnter() {
        super.onEnter();
        Main.getInstance().hideActionBar();
    }
}
