/*
 * Shows queued achievements one at a time. requestShowAchievement appends to a list, and update,
 * called each frame by the scheduler once init has run, takes the head, shows it and grants its
 * coin. A shown entry blocks the next one until finishShowAchievement removes its node or ten
 * seconds pass.
 */
package com.hg.gunsandglory2.achievements;

import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCProtocols;
import com.hg.android.cocos2d.CCScheduler;

import java.util.ArrayList;

public class AchievementManager extends NSObject implements CCProtocols.CCUpdateProtocol {
	
	private ArrayList<Achievement> queue;
	private boolean enabled;
	private boolean achievementShowInProgress;
	private float achievementShowInProgressTimeout;
	
	//-----------------------------------------------------------------------
	private static AchievementManager sharedInstance = null;
	/**
	 * Created and initialised lazily under the class lock, so init and its scheduling run only
	 * once.
	 */
	public synchronized static AchievementManager sharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new AchievementManager();
			sharedInstance.init();
		}
		return sharedInstance;
	}	
	//-----------------------------------------------------------------------
	
	@Override
	public void init(){
		queue = new ArrayList<Achievement>();		
		enabled = true;
		achievementShowInProgress = false;
		achievementShowInProgressTimeout = 0;
		schedule();
	}
	public void schedule(){
		CCScheduler.sharedScheduler().scheduleUpdateForTarget(this, 0, false);
	}
	/**
	 * Clears the in-progress state and registers with the scheduler again, for use after the
	 * updates were unscheduled.
	 */
	public void resetAfterUnschedule(){
		achievementShowInProgress = false;
		achievementShowInProgressTimeout = 0;
		schedule();
	}	
	public void enable(boolean enable){
		enabled = enable;
	}
	
	public boolean queueEmpty(){
		return (queue.size() == 0 && !achievementShowInProgress);
	}
	
	@Override
	public void update(float delta){
		// When disabled, nothing new is shown, but the timeout below still runs, so a message
		// already on screen is still released.
		if (enabled){			
			if (!achievementShowInProgress && queue.size() > 0) {
				Achievement messageToShow = queue.get(0);				
				messageToShow.showMessage();
				messageToShow.gainCoinForAchievement();
				queue.remove(0);
				achievementShowInProgress = true;
				achievementShowInProgressTimeout = 0;
			}		
		}
		// a shown message is considered finished after 10 seconds at the latest
		if (achievementShowInProgress) {
			achievementShowInProgressTimeout += delta;
			if (achievementShowInProgressTimeout > 10) {
				achievementShowInProgress = false;
				achievementShowInProgressTimeout = 0;
			}
		}
	}
	public void requestShowAchievement(Achievement theRequestor){
		// ArrayList accepts duplicates, so requesting the same achievement twice shows it twice.
		queue.add(theRequestor);
	}
	public void finishShowAchievement(CCNode theNode){
		theNode.removeFromParentAndCleanup(true);
		achievementShowInProgress = false;
		achievementShowInProgressTimeout = 0;	
	}

}
