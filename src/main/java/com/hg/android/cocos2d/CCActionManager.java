package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

import java.util.ArrayList;
import java.util.Iterator;

public class CCActionManager extends NSObject implements CCProtocols.CCUpdateProtocol {
	private static CCActionManager sharedManager_;

	protected ArrayList<tHashElement> targets;
	protected tHashElement currentTarget;
	protected boolean currentTargetSalvaged;

	/**
	 * Created lazily on first call and kept until purged or deallocated.
	 */
	public static CCActionManager sharedManager() {
		if (sharedManager_ == null) {
			CCActionManager manager = new CCActionManager();
			manager.init();
			sharedManager_ = manager;
		}
		return sharedManager_;
	}

	public static void purgeSharedManager() {
		CCScheduler.sharedScheduler().unscheduleUpdateForTarget(sharedManager_);
		// Requires that sharedManager() was called first; otherwise sharedManager_ is null here.
		sharedManager_.release();
		sharedManager_ = null;
	}

	public void init() {
		super.init();

		// Priority 0 and not paused, so update(dt) runs every frame from here on.
		CCScheduler.sharedScheduler().scheduleUpdateForTarget(this, 0, false);

		targets = new ArrayList<tHashElement>();
	}

	public void dealloc() {
		CCMacros.CCLOGINFO("deallocing " + this);
		sharedManager_ = null;
		super.dealloc();
	}

	// private
	private void deleteHashElement(tHashElement element) {
		element.actions.clear();
		targets.remove(element);
		// Balances the retain taken in addAction when this entry was created.
		element.target.release();
	}

	private void actionAllocWithHashElement(tHashElement element) {
		if (element.actions == null) {
			element.actions = new ArrayList<CCAction>(4);
		}
	}

	private void removeActionAtIndex(int index, tHashElement element) {
		CCAction a = element.actions.get(index);

		// If update is stepping this very action, it is retained and flagged so update can release
		// it after step returns instead of it going away mid-step.
		if (a == element.currentAction && !element.currentActionSalvaged) {
			element.currentAction.retain();
			element.currentActionSalvaged = true;
		}

		element.actions.remove(index);

		// update actionIndex in case we are in update, looping over the actions
		if (element.actionIndex >= index) {
			// Example: while stepping index 2, removing index 2 sets actionIndex to 1, and the
			// loop's increment lands on the action that slid into slot 2.
			element.actionIndex--;
		}

		if (element.actions.size() == 0) {
			// While update is iterating this entry, deletion is deferred to the end of that
			// target's pass.
			if (currentTarget == element) {
				currentTargetSalvaged = true;
			} else {
				deleteHashElement(element);
			}
		}
	}

	/**
	 * Pauses all actions of the target. Same as
	 * {@link CCActionManager#pauseTarget(NSObject)}.
	 * 
	 * @param object
	 *            The object to target.
	 */
	public void pauseAllActionsForTarget(NSObject object) {
		pauseTarget(object);
	}

	/**
	 * Pauses the target; all running actions and newly added actions will be
	 * paused.
	 * 
	 * @param object
	 *            The object to target.
	 */
	public void pauseTarget(NSObject object) {
		tHashElement element = null;
		for (int i = 0; i < targets.size(); i++) {
			if (targets.get(i).target == object) {
				element = targets.get(i);
				break;
			}
		}

		if (element != null) {
			// Targets with no entry are ignored, so pausing before any action is added has no
			// effect.
			element.paused = true;
		}

	}

	/**
	 * Resumes the target; all paused actions will be resumed. Same as
	 * {@link com.hg.android.cocos2d.CCActionManager#resumeTarget(NSObject)}.
	 * 
	 * @param object
	 *            The object to target.
	 */
	public void resumeAllActionsForTarget(NSObject object) {
		resumeTarget(object);
	}

	/**
	 * Resumes the target; all paused actions will be resumed.
	 * 
	 * @param object
	 *            The object to target.
	 */
	public void resumeTarget(NSObject object) {
		tHashElement element = null;

		for (int i = 0; i < targets.size(); i++) {
			if (targets.get(i).target == object) {
				element = targets.get(i);
				break;
			}
		}

		if (element != null) {
			element.paused = false;
		}
	}

	/**
	 * Adds an action with a target. If the target is already present, then the
	 * action will be added to the existing target. If the target is not present,
	 * then a new entry with the target will be created and the action will be
	 * added to it.
	 * 
	 * @param action
	 *            The action to add to the manager.
	 * @param target
	 *            The object to target.
	 * @param paused
	 *            <code>true</code> to paused, false otherwise.
	 */
	synchronized
	public void addAction(CCAction action, NSObject target, boolean paused) {
		tHashElement element = null;
		for (int i = 0; i < targets.size(); i++) {
			if (targets.get(i).target == target) {
				element = targets.get(i);
				break;
			}
		}
		if (null == element) {
			element = new tHashElement();
			// The paused argument only applies when the entry is new; an existing entry keeps its
			// state.
			element.paused = paused;
			element.target = target.retain();
			targets.add(element);
		}
		actionAllocWithHashElement(element);
		element.actions.add(action);
		// Started immediately, so an instant action takes effect here, before the next update.
		action.startWithTarget(target);
	}

	/**
	 * Removes all actions from all the targets.
	 */
	public void removeAllActions() {
		// Iterates over a copy because removeAllActionsFromTarget removes entries from targets.
		ArrayList<tHashElement> result = new ArrayList<tHashElement>();
		result.addAll(targets);

		int len = result.size();
		for (int i = 0; i < len; i++) {
			removeAllActionsFromTarget(result.get(i).target);
		}
	}

	/**
	 * Removes all actions from the specified target.
	 * 
	 * @param target
	 *            the target to remove all actions from.
	 */
	public void removeAllActionsFromTarget(Object target) {
		// explicit nil handling
		if (target == null) {
			return;
		}

		// search for the entry
		tHashElement element = null;
		for (int i = 0, len = targets.size(); i < len; i++) {
			if (targets.get(i).target == target) {
				element = targets.get(i);
				break;
			}
		}

		if (element != null) {
			// Same salvage as in removeActionAtIndex, so a running action survives until its step
			// finishes.
			if (element.actions.contains(element.currentAction)
					&& !element.currentActionSalvaged) {
				element.currentAction.retain();
				element.currentActionSalvaged = true;
			}

			element.actions.clear();

			if (currentTarget == element) {
				currentTargetSalvaged = true;
			} else {
				deleteHashElement(element);
			}
		}
	}

	/**
	 * Removes an action given an action reference.
	 * 
	 * @param action
	 *            The action to remove from the manager.
	 */
	public void removeAction(CCAction action) {
		// explicit nil handling
		if (null == action) {
			return;
		}

		tHashElement element = null;
		// The entry is found through originalTarget, so only an action that has been started can
		// be found.
		NSObject target = action.originalTarget();
		Iterator<tHashElement> i = targets.iterator();
		while (i.hasNext()) {
			tHashElement candidate = i.next();
			if (candidate.target == target) {
				element = candidate;
				break;
			}
		}

		if (element != null) {
			int index = element.actions.indexOf(action);
			if (index != -1) {
				removeActionAtIndex(index, element);
			}

		}
	}

	/**
	 * Removes an action given its tag and the target.
	 * 
	 * @param tag
	 *            The tag of the action.
	 * @param target
	 *            The target to remove the action from.
	 */
	public void removeActionByTag(int tag, NSObject target) {
		tHashElement element = null;

		Iterator<tHashElement> i = targets.iterator();
		while (i.hasNext()) {
			tHashElement candidate = i.next();

			if (candidate.target == target) {
				element = candidate;
				break;
			}
		}

		if (element != null) {
			int limit = element.actions.size();
			for (int j = 0; j < limit; ++j) {
				CCAction a = element.actions.get(j);

				// Only the first action with a matching tag and original target is removed.
				if (a.tag_ == tag && a.originalTarget() == target) {
					removeActionAtIndex(j, element);
					return;
				}
			}
		}
	}

	/**
	 * Gets an action given its tag and the target.
	 * 
	 * @param tag
	 *            The tag of the action to retrieve.
	 * @param target
	 *            The target to target.
	 * @return The action found by the search, <code>null</code> otherwise.
	 */
	public CCAction getActionByTag(int tag, NSObject target) {
		// Iterate through the arraylist until we find the correct element with
		// the target.
		tHashElement element = null;
		Iterator<tHashElement> i = targets.iterator();
		while (i.hasNext()) {
			tHashElement candidate = i.next();

			if (candidate.target == target) {
				element = candidate;
				break;
			}
		}

		if (element != null) {
			if (element.actions != null) {
				// Set the limit of the actions in size.
				int limit = element.actions.size();
				for (int j = 0; j < limit; ++j) {
					// Get the action at index j and cast to a CCAction.
					CCAction a = element.actions.get(j);

					// Return the first action whose tag matches.
					if (a.tag_ == tag) {
						return a;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Gets the number of actions that are running in a target. Composable
	 * actions are counted as 1 action. Example:<br>
	 * - If you are running 1 Sequence of 7 actions, it will return 1<br>
	 * - If you are running 7 Sequences of 2 actions, it will return 7.
	 * 
	 * @param target
	 *            The target to count the actions from.
	 * 
	 * @return The number of actions found in the particular target.
	 */
	public int numberOfRunningActionsInTarget(NSObject target) {
		tHashElement element = null;
		Iterator<tHashElement> i = targets.iterator();
		while (i.hasNext()) {
			element = i.next();
			if (element.target == target) {
				// Counts top-level actions only; a sequence counts as one.
				return (element.actions != null) ? element.actions.size() : 0;
			}
		}
		return 0;
	}

	//
	// main loop
	//
	public void update(float dt) {
		// The size is re-read each pass because steps can add targets.
		for (int i = 0; i < targets.size(); i++) {
			currentTarget = targets.get(i);
			currentTargetSalvaged = false;

			if (currentTarget != null) {
				if (!currentTarget.paused) {
					// The 'actions' list may change while inside this loop.
					for (currentTarget.actionIndex = 0; currentTarget.actionIndex < currentTarget.actions
							.size(); currentTarget.actionIndex++) {
						currentTarget.currentAction = currentTarget.actions
								.get(currentTarget.actionIndex);

						currentTarget.currentActionSalvaged = false;

						currentTarget.currentAction.step(dt);

						if (currentTarget.currentActionSalvaged) {
							// The currentAction told the node to remove it. To
							// prevent the action from
							// accidentally deallocating itself before finishing
							// its step, we retained
							// it. Now that step is done, it's safe to release
							// it.
							currentTarget.currentAction.release();
						} else if (currentTarget.currentAction.isDone()) {
							currentTarget.currentAction.stop();

							CCAction a = currentTarget.currentAction;
							// Make currentTarget.currentAction nil to prevent
							// removeAction from salvaging it.
							currentTarget.currentAction = null;
							// removeAction may decrement actionIndex, which the loop increment
							// then compensates.
							removeAction(a);
						}
						currentTarget.currentAction = null;
					}
				}

				// only delete currentTarget if no actions were scheduled during
				// the cycle
				if (currentTargetSalvaged && currentTarget.actions.size() == 0) {
					// Deleted only if it is still empty, since a step may have added new actions
					// after the salvage.
					deleteHashElement(currentTarget);
					i--;
				}
			}
		}

		// Cleared so that removals outside update delete entries immediately instead of deferring.
		currentTarget = null;
	}
}
