package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

import java.util.ArrayList;

/** CCActionManager's record of one target: its actions and the update's position in them. */
class tHashElement {
	ArrayList<CCAction> actions;
	NSObject target;
	int actionIndex;
	CCAction currentAction;
	boolean currentActionSalvaged;
	boolean paused;
}
