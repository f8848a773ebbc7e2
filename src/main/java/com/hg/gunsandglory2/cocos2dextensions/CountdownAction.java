package com.hg.gunsandglory2.cocos2dextensions;

import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCLabelAtlas;
import com.hg.android.cocos2d.CCNode;
import com.hg.gunsandglory2.hud.HudLayer;

/**
 * Gradually lowers a given integer value from an initial amount down to zero and shows it on a given label node.
 */
public class CountdownAction extends CCActionInterval implements NSCopying {

	private int				counter_;
	private CCLabelAtlas	label_;
	private int				lastShownCounter_;
	private CCNode			parentNode_;

	@SuppressWarnings("unchecked")
	public static <T extends CCActionInterval> T actionWithDurationCounterAndLabel(Class<T> cls, float duration, int value,
			CCLabelAtlas label, CCNode parentNode) {
		CCActionInterval action = NSObject.alloc(cls);
		((CountdownAction) action).initWithDurationCounterAndLabel(duration, value, label, parentNode);
		return (T) action;
	}

	public void initWithDurationCounterAndLabel(float duration, int value, CCLabelAtlas label, CCNode parentNode) {
		super.initWithDuration(duration);
		duration_ = duration;
		counter_ = value;
		label_ = label;
		parentNode_ = parentNode;
		lastShownCounter_ = value;
		// A zero duration is replaced by the smallest positive float, so the duration is never
		// zero.
		if (0 == duration_)
			duration_ = Float.MIN_VALUE;
		elapsed_ = 0;
		firstTick_ = true;
	}

	@Override
	public void update(float t) {
		// the counter is scaled on the timeline so that it reaches zero
		// before the end of the action.
		float timeScaleFactor = 0.2f;

		// factor to define where the counting should end on the timeline.
		// We don't want to end the countdown exactly at the end time of the
		// action.
		float endOfTimelineFactor = 0.8f;

		// Sets the point on the timeline where the count reaches zero. For counter 10 this is
		// min(2.0, 0.8) = 0.8, and at t = 0.4 the label shows 10 * (0.8 - 0.4) / 0.8 = 5. For counter 2 it is
		// 0.4, so the count ends earlier.
		float timeFactor = Math.min(counter_ * timeScaleFactor, endOfTimelineFactor);
		float virtualTimeline = (timeFactor - t) / timeFactor;

		int physicalCounter = (int) Math.ceil(counter_ * virtualTimeline);
		// Past that point the product turns negative, so the count is held at 0.
		physicalCounter = Math.max(physicalCounter, 0);
		if (physicalCounter != lastShownCounter_) {
			// Half the old width minus half the new width. For example, going from width 40 to 30
			// moves the parent 5 to the right.
			float xOffset = label_.contentSize().width / 2;

			HudLayer hudLayer = HudLayer.sharedInstance();
			String counterStr = hudLayer.getDefenseBonusString(physicalCounter);
			label_.setString(counterStr);

			xOffset -= label_.contentSize().width / 2;
			lastShownCounter_ = physicalCounter;

			if (physicalCounter == 0) {
				// The label turns red only once the count has reached zero.
				label_.setColor(255, 0, 0);
			}

			parentNode_.setPosition(parentNode_.position.x + xOffset, parentNode_.position.y);
		}
	}
}
