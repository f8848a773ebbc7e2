package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

public class CCActionGrid {

	/** Base class for Grid actions.
	 Grid actions are actions that modifiy the vertex of the target and uses a grid internally.
	 */
	public static class CCGridAction extends CCActionInterval {
		/**
		 * Factory for the grid this action installs; each concrete subclass must override it
		 * because the base throws.
		 */
		public CCGrid.CCGridBase grid() {
			// this method MUST be overriden by the subclass
			throw new UnsupportedOperationException("Abstract class needs implementation");
		}
		
		/** size of the grid */
		protected CCTypes.ccGridSize gridSize_;
		/** size of the grid */
		public CCTypes.ccGridSize gridSize() {
		    return gridSize_;
		}
		public void setGridSize(CCTypes.ccGridSize size) {
		    gridSize_ = size;
		}

		/** creates the action with size and duration */
		public static <T extends CCGridAction> T actionWithSize(Class<T> gridAction, CCTypes.ccGridSize gridSize, float d) {
			T obj = NSObject.alloc(gridAction);
			obj.initWithSize(gridSize, d);
			return obj;
		}

		/** initializes the action with size and duration */
		public void initWithSize(CCTypes.ccGridSize gSize, float d) {
			super.initWithDuration(d);
			gridSize_ = gSize;
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#startWithTarget(com.hg.android.CoreTypes.NSObject)
	     */
	    public void startWithTarget(NSObject target) {
			super.startWithTarget(target);

			// Built up front, but only the branch that does not reuse installs it.
			CCGrid.CCGridBase newgrid = grid();

			CCNode t = (CCNode) target_;
			CCGrid.CCGridBase targetGrid = t.grid();

			// A pending reuse count keeps the target's current grid. That grid must be active and
			// match gridSize_ exactly, or an IllegalStateException is thrown.
			if (null != targetGrid && targetGrid.reuseGrid() > 0) {
				if ( false == (targetGrid.active() && targetGrid.gridSize().x == gridSize_.x && targetGrid.gridSize().y == gridSize_.y && (targetGrid instanceof CCGrid.CCGridBase)) ) {
			        throw new IllegalStateException("GridBase: Cannot reuse grid");
				}

				targetGrid.reuse();

			} else {

				// An old active grid is switched off before it is replaced, then the new one is
				// activated.
				if (null != targetGrid) {
					if (targetGrid.active()) {
						targetGrid.setActive(false);
					}
				}

				t.setGrid(newgrid);
				t.grid().setActive(true);
			}
		}

		@Override
		public CCActionInterval reverse() {
			// Plays this same action backwards in time rather than building an inverse.
			return CCActionInterval.CCReverseTime.actionWithAction(CCActionInterval.CCReverseTime.class, this);
		}
	}


	public static class CCGrid3DAction extends CCGridAction {
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionGrid.CCGridAction#grid()
	     */
	    @Override
	    public CCGrid.CCGridBase grid() {
	    	return CCGrid.CCGrid3D.gridWithSize(CCGrid.CCGrid3D.class, gridSize_);
	    }

		/** returns the vertex that belongs to certain position in the grid. 
		*/
		public CCTypes.ccVertex3F vertex(CCTypes.ccGridSize pos) {
			// Only valid after startWithTarget; the target's grid must be a CCGrid3D or the cast
			// throws.
			return ((CCGrid.CCGrid3D) ((CCNode) target_).grid()).vertex( pos );
		}

		/** returns the non-transformed vertex that belongs to certain position in the grid. 
		*/
		public CCTypes.ccVertex3F originalVertex(CCTypes.ccGridSize pos) {
			CCNode t = (CCNode) target_;
			return ((CCGrid.CCGrid3D) t.grid()).originalVertex(pos);
		}

		/** sets a new vertex to a certain position of the grid
		*/
		public void setVertex(CCTypes.ccGridSize pos, CCTypes.ccVertex3F vertex) {
			((CCGrid.CCGrid3D) ((CCNode) target_).grid()).setVertex(pos, vertex);
		} 
	}


	public static class CCTiledGrid3DAction extends CCGridAction {
		
		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionGrid.CCGridAction#grid()
	     */
	    @Override
	    public CCGrid.CCGridBase grid() {
	    	return CCGrid.CCTiledGrid3D.gridWithSize(CCGrid.CCTiledGrid3D.class, gridSize_);
	    }

		/** returns the tile that belongs to a certain position of the grid. 
		*/
		public CCTypes.ccQuad3 tile(CCTypes.ccGridSize pos) {
			// Same precondition, with a CCTiledGrid3D.
			return ((CCGrid.CCTiledGrid3D) ((CCNode) target_).grid()).tile(pos);
		}

		/** returns the non-transformed tile that belongs to a certain position of the grid.
		*/
		public CCTypes.ccQuad3 originalTile(CCTypes.ccGridSize pos) {
			CCNode t = (CCNode) target_;
			return ((CCGrid.CCTiledGrid3D) t.grid()).originalTile(pos);
		}

		/** sets a new tile to a certain position of the grid.
		*/
		public void setTile(CCTypes.ccGridSize pos, CCTypes.ccQuad3 coords) {
			((CCGrid.CCTiledGrid3D) ((CCNode) target_).grid()).setTile(pos,coords);
		} 

	}



	/** CCStopGrid action.
	 Don't call this action if another grid action is active.
	 Call if you want to remove the the grid effect.
	 */
	public static class CCStopGrid extends CCActionInstant {

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#startWithTarget(com.hg.android.CoreTypes.NSObject)
	     */
	    @Override
	    public void startWithTarget(NSObject target) {
	    	super.startWithTarget(target);

			// No-op when the target has no grid or its grid is already inactive.
			CCNode obj = (CCNode) target();
			if (obj.grid() != null && obj.grid().active()) {
				obj.grid().setActive(false);
			}	
		}
	}


	/** CCReuseGrid action.
	 Will reuse the previous grid. Don't call this action if you didn't previously use a grid effect.
	 Call if you want to reuse the previous effect.
	 */
	public static class CCReuseGrid extends CCActionInstant {
		/** number of times that the current grid will be reused */
		protected int t;

		/** creates an action with the number of times that the current grid will be reused
		 */
		public static <T extends CCReuseGrid> T actionWithTimes(Class<T> reuseGrid, int times) {
			T obj = NSObject.alloc(reuseGrid);
			obj.initWithTimes(times);
			return obj;
		}

		/**
		 * An instant action, so it initialises without a duration.
		 */
		public void initWithTimes(int times) {
			super.init();
			this.t = times;
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#startWithTarget(com.hg.android.CoreTypes.NSObject)
	     */
	    @Override
	    public void startWithTarget(NSObject target) {
			super.startWithTarget(target);
			CCNode obj = (CCNode) target();
			if( obj.grid() != null && obj.grid().active() ) {
				// The count is added only to an active grid. While it stays above 0, the next
				// CCGridAction.startWithTarget reuses that grid instead of installing a new one.
				obj.grid().reuseGrid_ += t;
			}		
		}
	}


	/** CCDeccelAmplitude action.
	 Decelerates an action's Amplitude property.
	 */
	public static class CCDeccelAmplitude extends CCActionInterval {

		/** rate value for the actions */
		protected float rate;
		/** rate value for the actions */
		public float rate() {
		    return rate;
		}
		public void setRate(float rate) {
		    this.rate = rate;
		}


		/** Creates the action with Amplitude property and duration */
		public static <T extends CCDeccelAmplitude> T actionWithAction(Class<T> deccelAmplitude, CCAction action, float d) {
			CCDeccelAmplitude ret = NSObject.alloc(deccelAmplitude);
			ret.initWithAction(action, d);
			return (T) ret;
		}

		/** initializes the action with Amplitude property and duration */
		public void initWithAction(CCAction action, float d) {
			// This duration is independent of the inner action's own; the inner action receives
			// this action's time fraction.
			super.initWithDuration(d);
			this.rate = 1f;
			// The inner action must be a CCActionInterval, or this cast throws.
			other = (CCActionInterval) action.retain();
		}
		
		protected CCActionInterval other;
		
		
	    /* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#dealloc()
	     */
	    @Override
	    public void dealloc() {
	    	other.release();
	    	super.dealloc();
	    }

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#startWithTarget(com.hg.android.CoreTypes.NSObject)
	     */
	    @Override
	    public void startWithTarget(NSObject t) {
			super.startWithTarget(t);
			// Uses target_, which super.startWithTarget has just set, so this order matters.
			other.startWithTarget(target_);
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#update(float)
	     */
	    @Override
	    public void update(float time) {
			// The amplitude rate is set before the inner update so this frame uses it. (1 -
			// t)^rate with rate 1 at t 0.25 gives 0.75 and reaches 0 at the end.
			other.setAmplitudeRate( (float) Math.pow( 1.0f - time, rate) );
			other.update(time);
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#reverse()
	     */
	    public CCActionInterval reverse() {	
			// The new action's rate starts at 1 because initWithAction resets it; a custom rate is
			// not carried over.
			return CCDeccelAmplitude.actionWithAction(this.getClass(), other.reverse(), duration());
		}
	}


	/** CCAccelAmplitude action.
	 Accelerates a CCGrid3DAction Amplitude property.
	 */
	public static class CCAccelAmplitude extends CCActionInterval {
		
		/** rate value for the actions */
		protected float rate;
		/** rate value for the actions */
		public float rate() {
		    return rate;
		}
		public void setRate(float rate) {
		    this.rate=rate;
		}

		/** Creates the action with Amplitude property and duration */
		public static <T extends CCAccelAmplitude> T actionWithAction(Class<T> accelAmplitude, CCAction action, float d) {
			CCAccelAmplitude ret = NSObject.alloc(accelAmplitude);
			ret.initWithAction(action, d);
			return (T) ret;
		}

		/** initializes the action with Amplitude property and duration */
		public void initWithAction(CCAction action, float d) {
			super.initWithDuration(d);
			rate = 1f;
			other = (CCActionInterval) action.retain();
		}
		
		protected CCActionInterval other;
		
		
	    /* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#dealloc()
	     */
	    @Override
	    public void dealloc() {
	    	other.release();
	    	super.dealloc();
	    }

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#startWithTarget(com.hg.android.CoreTypes.NSObject)
	     */
	    @Override
	    public void startWithTarget(NSObject t) {
			super.startWithTarget(t);
			other.startWithTarget(target_);
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#update(float)
	     */
	    @Override
	    public void update(float time) {
			// t^rate: rate 2 at t 0.5 gives 0.25, and it reaches 1 at the end.
			other.setAmplitudeRate( (float) Math.pow( time, rate) );
			other.update(time);
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#reverse()
	     */
	    public CCActionInterval reverse() {
			return CCAccelAmplitude.actionWithAction(this.getClass(), other.reverse(), duration());
		}
	}


	/** CCAccelDeccelAmplitude action.
	 Succesive execution of Accel and Deccel actions.
	 Modifies a CCGrid3DAction Amplitude property.
	 */
	public static class CCAccelDeccelAmplitude extends CCActionInterval {

		/** rate value for the actions */
		protected float rate;
		/** rate value for the actions */
		public float rate() {
		    return rate;
		}
		public void setRate(float rate) {
		    this.rate=rate;
		}

		/** Creates the action with Amplitude property and duration */
		public static <T extends CCAccelDeccelAmplitude> T actionWithAction(Class<T> accelDeccelAmplitude, CCAction action, float d) {
			CCAccelDeccelAmplitude ret = NSObject.alloc(accelDeccelAmplitude);
			ret.initWithAction(action, d);
			return (T) ret;
		}

		/** initializes the action with Amplitude property and duration */
		public void initWithAction(CCAction action, float d) {
			super.initWithDuration(d);
			this.rate = 1f;
			this.other = (CCActionInterval) action.retain();
		}
		
		protected CCActionInterval other;
		
		
	    /* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#dealloc()
	     */
	    @Override
	    public void dealloc() {
	    	other.release();
	    	super.dealloc();
	    }

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#startWithTarget(com.hg.android.CoreTypes.NSObject)
	     */
	    @Override
	    public void startWithTarget(NSObject t) {
			super.startWithTarget(t);
			other.startWithTarget(target_);
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#update(float)
	     */
	    @Override
	    public void update(float time) {
			// rises during the first half and falls during the second half
			float f = time * 2;
			// Triangle: t 0.25 and t 0.75 both give f 0.5, and the peak f 1 is at t 0.5.
			if (f > 1) f = 2 - f;		
			
			other.setAmplitudeRate( (float) Math.pow( f , rate) );
			other.update(time);
		}

		/* (non-Javadoc)
	     * @see com.hg.android.cocos2d.CCActionInterval#reverse()
	     */
	    public CCActionInterval reverse(){
			// Rate resets to 1 here as well.
			return CCAccelDeccelAmplitude.actionWithAction(this.getClass(), other.reverse(), duration_);
		}
	}
}
