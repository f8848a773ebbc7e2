package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CCScheduler extends NSObject
{
    public float timeScale()
    {
        return timeScale_;
    }

    public void setTimeScale(float timeScale)
    {
        this.timeScale_ = timeScale;
    }
    
	static private CCScheduler sharedScheduler;
	
		
	static public CCScheduler sharedScheduler()
	{
		if(sharedScheduler == null)
		{
			sharedScheduler = new CCScheduler();
            sharedScheduler.init();
		}
		return sharedScheduler;
	}
	
	static public void purgeSharedScheduler()
	{
		// Requires an existing instance. Called before sharedScheduler(), or twice in a row, it
		// dereferences null.
		sharedScheduler.release();
		sharedScheduler = null;
	}
	
	/** factor applied to the delta time passed to tick */
	float timeScale_;

	/** selector entry that is currently being ticked */
	tHashSelectorEntry currentTarget;

	/** interally used to detect situations where a callback has caused the current target selector
	 to be unloaded (e.g. in the target's onExit) - so that we can take measures (e.g. releasing the previous target)
	 so that a crash/lockup doesn't occur trying to obtain an invalid reference that no longer exists */
	boolean currentTargetSalvaged;
	

	/* hashSelector: used to update the timers */
	static class tHashSelectorEntry
	{
		public int timerIndex;
		public CCTimer currentTimer;
		public boolean currentTimerSalvaged;
		public boolean paused;
		public NSObject target;
		ArrayList<CCTimer> timers;
		
		tHashSelectorEntry()
		{
			super();
			this.timers = new ArrayList<CCTimer>(10);
		}
	}
	ArrayList<tHashSelectorEntry> hashForSelectors;
	/** used for invoking the timers */
	static public class CCTimer extends NSObject
	{
		// name of the method to be called
		String selector;
		// target of the timer
		NSObject target;
		// interval in seconds
		float interval;
		// time accumulation
		float elapsed;
	
	    public float interval()
	    {
	        return interval;
	    }
	    
	    public void setInterval(float interval)
	    {
	        this.interval = interval;
	    }
	    
	    Method impMethod;
	    
		@Override
		public void init()
		{
			throw new UnsupportedOperationException("Invalid init for Timer. Use initWithTarget:sel:");
		}
		
		public static CCTimer timerWithTarget(NSObject target, final String selector)
		{
			CCTimer timer = new CCTimer();
			timer.initWithTarget(target, selector);
			return timer;
		}
		
		public static CCTimer timerWithTarget(NSObject target, final String selector, float interval)
		{
			CCTimer timer = new CCTimer();
			timer.initWithTarget(target, selector, interval);
			return timer;
		}
	
	    /**  
	     Initializes a timer with a target and a selector.
	     */
		public void initWithTarget(NSObject target, final String selector)
		{
			initWithTarget(target, selector, 0);
		}
		
		/**
		 *  Initializes a timer with a target, a selector and an interval in seconds.
		 */
		public void initWithTarget(NSObject target, final String selector, float seconds)
		{
			super.init();
	        this.target  = target;
	        this.selector = selector;
	        try{
	        	// Looks up a public method of this name taking one float. A missing one is
	        	// rethrown as IllegalArgumentException.
	        	impMethod = target.getClass().getMethod(selector, float.class);
	        }catch(Exception e){
	        	throw new IllegalArgumentException(e);
	        }
	        // -1 marks a timer that has not ticked yet: its first update sets elapsed to 0 without
	        // adding dt. With interval 0.5 and dt 0.2 it fires on the fourth update with elapsed
	        // about 0.6. An interval of 0 fires on every update.
	        this.elapsed = -1;
	        this.interval = seconds;
		}
		
		@Override
		public String toString()
		{
			return "<"+getClass()+" = "+hashCode()+" | target:"+target.getClass()+" selector:("+selector+")>";
		}
		
		@Override
		public void dealloc()
		{
			CCMacros.CCLOGINFO("deallocing "+this);
			super.dealloc();
		}
		
		public void update(float dt)
		{
			if (elapsed == -1)
				elapsed = 0;
	        else
	            elapsed += dt;
	        
	        if( elapsed >= interval )
	        {
	            try {
	            	// The callback receives the time accumulated since its last firing, not this
	            	// frame's dt.
	            	invokeArgs[0] = elapsed;
					impMethod.invoke(target, invokeArgs);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				} 
	            // The overshoot is dropped: after firing at 0.6 with interval 0.5, counting
	            // restarts from 0, not 0.1.
	            elapsed = 0;
	        }
		}
	}
	
	/**
	 * One array is shared by all invocations. Slot 0 is written right before each invoke, and
	 * tick's own invoke has already passed dt by the time CCTimer.update overwrites it.
	 */
	private static Object[] invokeArgs = new Object[1];

	/* Used for "selectors with interval" */


	private void removeHashElement(tHashSelectorEntry element)
	{
		element.timers.clear();
		element.target.release();
		
		// Also drops the target reference retained when the entry was created.
		hashForSelectors.remove(element);
	}

	String updateSelector;
	Method impMethod;
	
	
	public CCScheduler(){
		
	}
	
	/** Priority level. The lower the number the higher the priority */
	
	public static class tListEntry
	{
		
		public CCProtocols.CCUpdateProtocol target;		/// target
		public int priority;						/// priority
		public boolean paused;						/// paused ?
		public Method impMethod;
		public tListEntry next, prev;
	}
	
	
	/* Update Specific */
	
	static class tHashUpdateEntry
	{
		public ArrayList<tListEntry> list;		// Which list does it belong to ?
		public tListEntry entry;		// entry in the list
		public NSObject target;			// hash key
		
		
	}
	ArrayList<tHashUpdateEntry> hashForUpdates;	// Hash used to fetch quickly the list entries for pause/delete
	
	// update entries
	ArrayList<tListEntry> updatesNeg; 	// list of priority < 0
	ArrayList<tListEntry> updates0; 		// list priority == 0
	ArrayList<tListEntry> updatesPos; 	// list priority > 0
	
	@Override
	public void init()
	{
		super.init();

		timeScale_ = 1.0f;
		
		// used to trigger CCTimer#update ()
	    updateSelector = "update";
	    
	    try {
			// CCTimer.update(float) is resolved once here and invoked for every timer in tick.
			impMethod = CCTimer.class.getMethod(updateSelector, new Class<?>[]{float.class});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

	    updates0 = new ArrayList<tListEntry>();
		updatesNeg = new ArrayList<tListEntry>();
		updatesPos = new ArrayList<tListEntry>();
		hashForUpdates = new ArrayList<tHashUpdateEntry>();
		
		// Used in "tick"
		currentTarget = null;
		currentTargetSalvaged = false;
		
		hashForSelectors = new ArrayList<tHashSelectorEntry>();
	}
	
	@Override
	public void dealloc()
	{
		CCMacros.CCLOG("deallocing "+this);
		unscheduleAllSelectors();

		sharedScheduler = null;
		super.dealloc();
	}

	/**
	 Schedules a custom selector with an interval time in seconds.
	 If time is 0 it will be ticked every frame.
	 If time is not 0, it will be ticked every "time" seconds.
	 */
	public void scheduleSelector(final String selector, NSObject target, float interval, boolean paused)
	{
		tHashSelectorEntry element = null;
		for(tHashSelectorEntry e : hashForSelectors)
		{
			// Targets match by identity, not equals().
			if(e.target == target)
			{
				element = e;
				break;
			}
		}
		
		if( element == null )
		{
			element = new tHashSelectorEntry();
			element.target = target.retain();
			
			hashForSelectors.add(element);
			
			// Is this the 1st element ? Then set the pause level to all the selectors of this target
			element.paused = paused;
			
		}
		
		for(int i = 0; i < element.timers.size(); i++)
		{
			CCTimer timer =  element.timers.get(i);
			// Selectors are compared by value, so a reschedule matches any String holding the
			// same name.
			if( timer.selector.equals(selector) ) {
				CCMacros.CCLOG("CCScheduler#scheduleSelector. Selector already scheduled. Updating interval from: "+ timer.interval + " to "+ interval );
				timer.interval = interval;
				
				// don't add it
				return;
			}
		}
		
		CCTimer timer = new CCTimer();
		timer.initWithTarget(target, selector, interval);
		element.timers.add(timer);
		// The new timer stays reachable through element.timers after this release.
		timer.release();
	}
	
	/** unschedules a custom selector. */
	public void unscheduleSelector(final String selector, NSObject target)
	{
		// explicity handle nil arguments when removing an object
		if( target == null && selector == null)
			return;

		tHashSelectorEntry element = null;
		for(tHashSelectorEntry e : hashForSelectors)
		{
			if(e.target == target)
			{
				element = e;
				break;
			}
		}
		
		if( element != null ) {
			int i=element.timers.size();
			while (--i>=0){
				CCTimer timer = element.timers.get(i);
				
				if( timer.selector.equals(selector) ) {
					
					// The running timer gets an extra retain so it survives its own removal. tick
					// releases it after the callback returns.
					if (timer == element.currentTimer && !element.currentTimerSalvaged) {
						element.currentTimer.retain();
						element.currentTimerSalvaged = true;
					}

					// Keeps tick's loop on the next timer. If index 2 is removed while it runs,
					// timerIndex becomes 1, and the loop's increment lands on 2, which now holds
					// the former index 3.
					element.timers.remove(i);
					// update timerIndex in case we are in tick:, looping over the actions
					if( element.timerIndex >= i )
						element.timerIndex--;
					
					if( element.timers.size() == 0 ) {

						// The entry tick is iterating is only flagged here. tick removes it after
						// its timers run, if no timers were added meanwhile.
						if( currentTarget == element ) {
							currentTargetSalvaged = true;
						} else {
							removeHashElement(element);
						}
					}
					
					return;
				}
			}
		}
	}

	public <T extends NSObject & CCProtocols.CCUpdateProtocol> ArrayList<tListEntry> priorityIn(ArrayList<tListEntry> list,  T target, int priority, boolean paused)
	{
		// There is no check for an existing entry. Scheduling the same target twice makes it
		// update twice per tick and needs two unschedules.
		tListEntry listElement = new tListEntry();

		listElement.target = target;
		listElement.priority = priority;
		listElement.paused = paused;
		listElement.impMethod = null;
		listElement.next = listElement.prev = null;

		// empty list ?
		if( list != null ) {

			boolean found = false;
			int size=list.size();
			for (int i=0;i<size;i++){
				tListEntry elem = list.get(i);
				// Inserted before the first strictly greater priority, so equal priorities run in
				// scheduling order. Adding -2 to [-5, -2, -1] gives [-5, -2, -2 (new), -1].
				if( priority < elem.priority ) {
					list.add(i, listElement);
					found = true;
					break;
				}
			}
			if(!found){
				list.add(listElement);
			}
			
		} else {
			list = new ArrayList<tListEntry>();
			list.add(listElement);
		}

		// update hash entry for quicker access
		tHashUpdateEntry hashElement = new tHashUpdateEntry();
		hashElement.target = target.retain();
		hashElement.list = list;
		hashElement.entry = listElement;
		hashForUpdates.add(hashElement);
		return list;
	}
	
	public <T extends NSObject & CCProtocols.CCUpdateProtocol> ArrayList<tListEntry> appendIn(ArrayList<tListEntry> list, T target, boolean paused)
	{
		tListEntry listElement = new tListEntry();

		listElement.target = target;
		listElement.paused = paused;
		listElement.impMethod = null;

		list.add(listElement);

		// update hash entry for quicker access
		tHashUpdateEntry hashElement = new tHashUpdateEntry();
		hashElement.target = target.retain();
		hashElement.list = list;
		hashElement.entry = listElement;
		hashForUpdates.add(hashElement);
		return list;
	}
	
	public <T extends NSObject & CCProtocols.CCUpdateProtocol> void scheduleUpdateForTarget(T target, int priority, boolean paused)
	{
		// Buckets run negative first, then zero, then positive. Priority 0 is appended without
		// sorting.
		if( priority == 0 ) {
			appendIn(updates0, target, paused);
		} else if( priority < 0 ) {
			updatesNeg = priorityIn(updatesNeg, target, priority, paused);
		} else { // priority > 0
			updatesPos = priorityIn(updatesPos, target, priority, paused);
		}
	}

	public void unscheduleUpdateForTarget(CCProtocols.CCUpdateProtocol target)
	{
		if( target == null )
			return;

		tHashUpdateEntry element = null;
		for(tHashUpdateEntry e : hashForUpdates)
		{
			if(e.target == target)
			{
				element = e;
				break;
			}
		}
		if( element != null ) {

			// list entry
			element.list.remove(element.entry);

			// hash entry
			element.target.release();
			hashForUpdates.remove(element);
		}
	}

	public void unscheduleAllSelectors()
	{
		// Custom Selectors
		ArrayList<tHashSelectorEntry> tmpList = new ArrayList<tHashSelectorEntry>();
		// Iterates a copy because each unschedule removes entries from hashForSelectors.
		tmpList.addAll(hashForSelectors);
		for(int i=0, len=tmpList.size(); i<len; i++) 
		{
			tHashSelectorEntry element = tmpList.get(i);
			unscheduleAllSelectorsForTarget(element.target);
		}

		// Updates selectors
		int i = updates0.size();
		// Walks from the end since each call removes the entry from the list being walked.
		while (--i >= 0)
			unscheduleUpdateForTarget(updates0.get(i).target);
		i = updatesNeg.size();
		while (--i >= 0)
			unscheduleUpdateForTarget(updatesNeg.get(i).target);

		i = updatesPos.size();
		while (--i >= 0)
			unscheduleUpdateForTarget(updatesPos.get(i).target);
	}
	
	
	public void unscheduleAllSelectorsForTarget(NSObject target)
	{
		// explicit nil handling
		if( target == null )
			return;

		// Custom Selectors
		tHashSelectorEntry element = null;
		for(int i=0, len=hashForSelectors.size(); i<len; i++) 
		{
			if(hashForSelectors.get(i).target == target)
			{
				element = hashForSelectors.get(i);
				break;
			}
		}
		if( element != null ) {
			// Retains the running timer only if it belongs to this target and is not already
			// retained.
			if (element.timers.contains(element.currentTimer) && element.currentTimerSalvaged == false ) {
				element.currentTimer.retain();
				element.currentTimerSalvaged = true;
			}
			
			element.timers.clear();
			
			if( currentTarget == element ) {
				currentTargetSalvaged = true;
			} else {
				removeHashElement(element);
			}
		}

		// Update Selector
		if (target instanceof CCProtocols.CCUpdateProtocol)
			unscheduleUpdateForTarget((CCProtocols.CCUpdateProtocol) target);
	}
	
	public void resumeTarget(NSObject target)
	{
		// Custom Selectors
		tHashSelectorEntry element = null;
		for(int i=0, len=hashForSelectors.size(); i<len; i++) 
		{
			if(hashForSelectors.get(i).target == target)
			{
				element = hashForSelectors.get(i);
				break;
			}
		}
		
		if( element != null )
			element.paused = false;

		// Update selector
		tHashUpdateEntry elementUpdate = null;
		for(int i=0, len=hashForUpdates.size(); i<len; i++) 
		{
			if(hashForUpdates.get(i).target == target)
			{
				elementUpdate = hashForUpdates.get(i);
				break;
			}
		}
		if( elementUpdate != null ) {
			elementUpdate.entry.paused = false;
		}
	}

	public void pauseTarget(NSObject target)
	{
		// Custom selectors
		tHashSelectorEntry element = null;
		for(int i=0, len=hashForSelectors.size(); i<len; i++) 
		{
			if(hashForSelectors.get(i).target == target)
			{
				element = hashForSelectors.get(i);
				break;
			}
		}
		
		if( element != null )
			element.paused = true;

		// Update selector
		tHashUpdateEntry elementUpdate = null;
		for(int i=0, len=hashForUpdates.size(); i<len; i++) 
		{
			if(hashForUpdates.get(i).target == target)
			{
				elementUpdate = hashForUpdates.get(i);
				break;
			}
		}
		
		if( elementUpdate != null ) {
			elementUpdate.entry.paused = true;
		}
	}
	
	public void tick(float dt)
	{
		// Scales time for all targets: with timeScale 0.5, a 0.016 s frame is passed on as 0.008.
		if( timeScale_ != 1.0f )
			dt *= timeScale_;

		// Iterate all over the Updates selectors
		tListEntry entry;
		
		// the lists may change during an update; advance only if the current entry is still in place
		int entryIter = 0;
		for(;entryIter < updatesNeg.size();){
			entry = updatesNeg.get(entryIter);
			if( !entry.paused )
				entry.target.update(dt);
			if( updatesNeg.size() > entryIter){
				if(updatesNeg.get(entryIter) == entry)entryIter ++;
			}
		}
		
		entryIter = 0;
		for(;entryIter < updates0.size();){
			entry = updates0.get(entryIter);
			if( !entry.paused )
				entry.target.update(dt);
			if( updates0.size() > entryIter){
				if(updates0.get(entryIter) == entry)entryIter ++;
			}
		}
		
		entryIter = 0;
		for(;entryIter < updatesPos.size();){
			entry = updatesPos.get(entryIter);
			if( !entry.paused )
				entry.target.update(dt);
			if( updatesPos.size() > entryIter){
				if(updatesPos.get(entryIter) == entry)entryIter ++;
			}
		}

		// Iterate all over the custom selectors
		int i=0;
		while (i<hashForSelectors.size()) {
			tHashSelectorEntry elt = hashForSelectors.get(i);
			// currentTarget tells unschedule calls made from a callback to defer removal of this
			// entry.
			currentTarget = elt;
			currentTargetSalvaged = false;

			if( !currentTarget.paused ) {

				// The 'timers' array may change while inside this loop
				for(currentTarget.timerIndex = 0; currentTarget.timerIndex < currentTarget.timers.size(); currentTarget.timerIndex++) {
					currentTarget.currentTimer = currentTarget.timers.get(currentTarget.timerIndex);
					currentTarget.currentTimerSalvaged = false;

					try {
						invokeArgs[0] = dt;
						impMethod.invoke(currentTarget.currentTimer, invokeArgs);
					} catch (IllegalArgumentException e) {
						throw new IllegalStateException(e);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						throw new IllegalStateException(e);
					}

					if (currentTarget.currentTimerSalvaged)
						// the timer was unscheduled during its own callback and retained until now
						currentTarget.currentTimer.release();

					currentTarget.currentTimer = null;
				}
			}
			
			// only delete currentTarget if no actions were scheduled during the cycle
			if( currentTargetSalvaged && currentTarget.timers.size() == 0 )
			{
				removeHashElement(currentTarget);
			}
			else
				i++;
		}
		
		currentTarget = null;
	}

	
	
	
	public void scheduleTimer(CCTimer timer) {}
	public void unscheduleTimer(CCTimer timer) {}
	
	public void unscheduleAllTimers() {}
}
