/*
 * Tile-based grid effects: each nested action moves, shrinks, hides or shuffles the quads of a
 * tiled grid on the target node. Each update rebuilds a tile from originalTile and then writes it
 * back with setTile. The time value ranges over the action's progress. The shuffle and turn-off
 * actions build a random tile order in startWithTarget, which must run before update, and they
 * draw from the shared CGGeometry.rand generator. The static factories allocate through
 * NSObject.alloc and then call the matching init method.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSObject;

/**
 * Special effects with Tiles in 2D using a Grid3D action
 * 
 */
public class CCActionTileGrid {
	
	/** CCShakyTiles3D action.
	 Simulates a shaky floor composed of tiles
	 */
	public static class CCShakyTiles3D extends CCActionGrid.CCTiledGrid3DAction {
		/**
		 * Half-width of the random offset, in vertex units; it must be nonzero, because the offset
		 * formula takes a modulo by randrange*2 and zero makes it throw ArithmeticException.
		 */
		protected int randrange;
		protected boolean shakeZ;
		
		/**
		 * Allocates an instance of class c and initialises it with the range, the Z flag, the grid
		 * size and the duration.
		 */
		public static <T extends CCShakyTiles3D> T actionWithRange(Class<T> c, int nRange, boolean shakeZ, CCTypes.ccGridSize gridSize, float t) {
			T action = NSObject.alloc(c);
			
			action.initWithRange( nRange, shakeZ, gridSize, t);
			
			return action;
		};
		
		public void initWithRange( int nRange, boolean bShakeZ, CCTypes.ccGridSize gridSize, float t) {
			super.initWithSize( gridSize, t );
			randrange = nRange;
			shakeZ = bShakeZ;
		}

		@Override
		public void update(float time) {
			// Every call starts again from the original tile, so tiles jitter to new random
			// offsets on each frame instead of drifting further away.
			int i,j;
			
			for( i=0; i< gridSize_.x; i++ ) {
				for( j=0; j< gridSize_.y; j++ ) {
					CCTypes.ccQuad3 coords = originalTile( CCTypes.ccg(i,j) );
					
					// X
					coords.bl.x += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					// The remainder of nextInt by 2r lies in -(2r-1)..2r-1, abs folds it into
					// 0..2r-1, and subtracting r gives -r..r-1; for r=5 the offset is -5..4.
					coords.br.x += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					coords.tl.x += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					coords.tr.x += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					
					// Y
					coords.bl.y += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					coords.br.y += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					coords.tl.y += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					coords.tr.y += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					
					// Z
					if( shakeZ ) {
						coords.bl.z += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.br.z += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.tl.z += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.tr.z += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
					}
					
					setTile( CCTypes.ccg(i,j), coords );
				}
			}
		}

	};
	
	/** CCShatteredTiles3D action.
	 Shatters the tiles according to a random value.
	 */
	public static class CCShatteredTiles3D extends CCActionGrid.CCTiledGrid3DAction {
		protected int randrange;
		/**
		 * Set after the first update, so the random offsets are applied once and stay frozen; it
		 * is cleared only in initWithRange.
		 */
		protected boolean once;
		protected boolean shatterZ;
		
		public static <T extends CCShatteredTiles3D> T actionWithRange(Class<T> c, int nRange, boolean shatterZ, CCTypes.ccGridSize gridSize, float t) {
			T action = NSObject.alloc(c);
			
			action.initWithRange(nRange, shatterZ, gridSize, t);
			
			return action;
		};
		
		public void initWithRange( int nRange,boolean bShatterZ, CCTypes.ccGridSize gridSize, float t) {
			super.initWithSize( gridSize, t);
			once = false;
			randrange = nRange;
			shatterZ = bShatterZ;
		}

		@Override
		public void update(float time) {
			int i,j;
			// Later updates do nothing, so the tiles keep the shattered positions written by the
			// first call.
			if (!once) {
				for( i=0; i< gridSize_.x; i++ ) {
					for( j=0; j< gridSize_.y; j++ ) {
						CCTypes.ccQuad3 coords = originalTile( CCTypes.ccg(i,j) );
						
						// X
						coords.bl.x += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.br.x += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.tl.x += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.tr.x += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						
						// Y
						coords.bl.y += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.br.y += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.tl.y += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						coords.tr.y += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;								
						
						// Z
						if( shatterZ ) {
							coords.bl.z += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
							coords.br.z += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
							coords.tl.z += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
							coords.tr.z += Math.abs(CGGeometry.rand.nextInt() % (randrange*2)) - randrange;
						}
						
						setTile( CCTypes.ccg(i,j), coords );
					}
				}
				
				once = true;
			}
		}

	};
	
	/** CCShuffleTiles action
	 Shuffle the tiles in random order
	 */
	public static class CCShuffleTiles extends CCActionGrid.CCTiledGrid3DAction {
		/**
		 * A value of -1 leaves the shared generator unseeded; any other value makes the shuffle
		 * repeat the same order.
		 */
		protected int seed;
		protected int tilesCount;
		/**
		 * A permutation of flat tile indices, where index = x * gridSize_.y + y; entry idx names
		 * the cell that tile idx moves to.
		 */
		protected int[] tilesOrder;
		/**
		 * Per-tile state in x-major, y-minor order, the same order that update walks.
		 */
		protected Tile[] tiles;
		
		public static <T extends CCShuffleTiles> T actionWithSeed(Class<T> c, int s, CCTypes.ccGridSize gridSize, float t) {
			T action = NSObject.alloc(c);
			
			action.initWithSeed( s, gridSize, t);
			
			return action;
		};

		public void initWithSeed( int s, CCTypes.ccGridSize gridSize, float t) {
			super.initWithSize( gridSize, t);
			seed = s;
			tilesOrder = null;
			tiles = null;
		}

		@Override
		public void dealloc() {
			if (tilesOrder != null) tilesOrder = null;
			if (tiles != null) tiles = null;
			super.dealloc();
		}

		/**
		 * In-place Fisher-Yates shuffle over the first len entries; at i = 0, nextInt(1) returns
		 * 0, so the last pass swaps an element with itself.
		 */
		protected void shuffle(int[] array, int len) {
			int i;
			for( i = len-1; i >= 0; i--) {
				int j = CGGeometry.rand.nextInt(i+1);
				int v = array[i];
				array[i] = array[j];
				array[j] = v;
			}
		}
			
		/**
		 * Decodes the destination index into a cell with integer division before the float
		 * assignment. For a grid 3 wide and 2 high, pos (1,0) gives idx 2; if tilesOrder[2] is 5,
		 * the cell is (2,1) and the delta is (1,1).
		 */
		protected CCTypes.ccGridSize getDelta(CCTypes.ccGridSize pos) {
			int idx = (pos.x * gridSize_.y) + pos.y;
			float x = tilesOrder[idx] / gridSize_.y;
			float y = tilesOrder[idx] % gridSize_.y;
			
			return CCTypes.ccg((int)x - pos.x, (int)y-pos.y);
		}

		/**
		 * Offsets the tile by its current position in grid cells times the cell size in step,
		 * truncated to whole units, so tiles move in integer steps.
		 */
		protected void placeTile(CCTypes.ccGridSize pos, Tile t) {
			CCTypes.ccQuad3 coords = originalTile( pos );
			
			CGGeometry.CGPoint step = ((CCNode)target_).grid().step();
					
			// offsets are truncated to whole units
			coords.bl.x += (int)(t.positionX*step.x);
			coords.bl.y += (int)(t.positionY*step.y);
			
			coords.br.x += (int)(t.positionX*step.x);
			coords.br.y += (int)(t.positionY*step.y);
			
			coords.tl.x += (int)(t.positionX*step.x);
			coords.tl.y += (int)(t.positionY*step.y);
			
			coords.tr.x += (int)(t.positionX*step.x);
			coords.tr.y += (int)(t.positionY*step.y);
			
			setTile( pos, coords );
		}

		@Override
		public void startWithTarget( NSObject target) {
			// The superclass start has to run first, because gridSize_ and the target's grid are
			// used below.
			super.startWithTarget( target );

			if( seed != -1 )
				CGGeometry.rand.setSeed(seed);
			
			tilesCount = gridSize_.x * gridSize_.y;
			tilesOrder = new int[tilesCount];
			
			int i,j;
			// Starts from the identity order, so the shuffle yields a permutation and each
			// destination cell is used once.
			for( i = 0; i< tilesCount; i++)
				tilesOrder[i] = i;
			
			shuffle( tilesOrder, tilesCount );
			
			tiles = new Tile[tilesCount];
			
			int k = 0;
			for( i = 0; i < gridSize_.x; i++ ) {
				for( j = 0; j < gridSize_.y; j++ ) {
					tiles[k] = new Tile();
					tiles[k].positionX = i;
					tiles[k].positionY = j;
					tiles[k].startPositionX = i;
					tiles[k].startPositionY = j;
					// The delta is computed once here, so update only scales it by time.
					tiles[k].delta = getDelta( CCTypes.ccg(i,j) );
					k++;
				}
			}
		}

		@Override
		public void update(float time) {
			int k;
			Tile[] t = tiles;
			
			int i,j;
			k = 0;
			for( i=0; i< gridSize_.x; i++ ) {
				for( j=0; j< gridSize_.y; j++ ) {

					// Position grows linearly from zero at time 0 to the full delta at time 1, at
					// which point each tile sits in its destination cell.
					t[k].positionX = t[k].delta.x * time;
					t[k].positionY = t[k].delta.y * time;
					placeTile( CCTypes.ccg(i,j), t[k] );
				
					k += 1;
				}
			}
		}

		
	};
	
	/**
	 * Per-tile record for CCShuffleTiles: position is the current offset in cells, and delta is
	 * the whole offset to the destination cell.
	 */
	public static class Tile {
		public float startPositionX;
		public float startPositionY;
		
		public float positionX;
		public float positionY;
		
		public CCTypes.ccGridSize delta; 
	};
	
	/** CCFadeOutTRTiles action.
	 Fades out the tiles in a Top-Right direction
	 */
	public static class CCFadeOutTRTiles extends CCActionGrid.CCTiledGrid3DAction {
		
		/**
		 * Returns the raised ratio of the tile's diagonal index x+y to the front n =
		 * (width+height)*time. For a 4x4 grid at time 0.5, n is 4: tile (1,1) gives (2/4)^6 ≈
		 * 0.016 and shrinks, tile (3,2) gives (5/4)^6 > 1 and stays whole, and tile (0,0) gives 0
		 * and is turned off.
		 */
		public float testFunc(CCTypes.ccGridSize pos, float time) {
			float n = gridSize_.x * time + gridSize_.y * time;
			// At time 0 the front has no size, so every tile reports 1 and is shown whole.
			if( n == 0 )
				return 1;
			return (float) Math.pow( (pos.x+pos.y) / n , 6);
		}

		public void turnOnTile( CCTypes.ccGridSize pos ) {
			setTile(pos, originalTile(pos));	
		}
		
		public void turnOffTile( CCTypes.ccGridSize pos ) {
			setTile( pos, new CCTypes.ccQuad3() );			
		}
		
		/**
		 * Pulls each corner toward the tile centre by half a cell times (1 - distance); a distance
		 * near 0 shrinks the tile almost to its centre, and a distance near 1 leaves it nearly
		 * whole.
		 */
		public void transformTile(CCTypes.ccGridSize pos, float distance) {
			CCTypes.ccQuad3 coords = originalTile( pos );
			
			CGGeometry.CGPoint step = ((CCNode)target_).grid().step();
			
			coords.bl.x += (step.x / 2) * (1.0f - distance);
			coords.bl.y += (step.y / 2) * (1.0f - distance);
			
			coords.br.x -= (step.x / 2) * (1.0f - distance);
			coords.br.y += (step.y / 2) * (1.0f - distance);
			
			coords.tl.x += (step.x / 2) * (1.0f - distance);
			coords.tl.y -= (step.y / 2) * (1.0f - distance);
			
			coords.tr.x -= (step.x / 2) * (1.0f - distance);
			coords.tr.y -= (step.y / 2) * (1.0f - distance);
			
			setTile(pos, coords);			
		}
		
		@Override
		public void update(float time) {
			int i, j;
			for( i=0; i< gridSize_.x; i++ ) {
				for( j=0; j< gridSize_.y; j++ ) {
					// The three cases: 0 turns the tile off, values below 1 shrink it, and 1 or
					// more restore the original quad.
					float distance = testFunc( CCTypes.ccg(i,j), time );
					if( distance == 0 )
						turnOffTile( CCTypes.ccg(i,j) );
					else if( distance < 1 )
						transformTile( CCTypes.ccg(i,j), distance );
					else
						turnOnTile( CCTypes.ccg(i,j) );
				}
			}		
		}

		
	};
	
	/** CCFadeOutBLTiles action.
	  Fades out the tiles in a Bottom-Left direction
	 */
	public static class CCFadeOutBLTiles extends CCFadeOutTRTiles {
		@Override
		public float testFunc(CCTypes.ccGridSize pos, float time) {
			// The front shrinks as time grows, and the ratio is inverted, so tiles with large x+y
			// fall below 1 first; at time 1, n is 0 and every tile except the origin turns off.
			float n = gridSize_.x * (1.0f-time) + gridSize_.y * (1.0f-time);
			// The origin tile would divide by zero, so it reports 1 and stays whole throughout.
			if( (pos.x+pos.y) == 0 )
				return 1.0f;
			
			return (float) Math.pow( n / (pos.x+pos.y), 6);
		};

	}
	
	/** CCFadeOutUpTiles action.
	  Fades out the tiles in upwards direction
	 */

	public static class CCFadeOutUpTiles extends CCFadeOutTRTiles {
		@Override
		public float testFunc(CCTypes.ccGridSize pos, float time) {
			// The ratio uses only the row index, so each row fades as one unit; while time is
			// above 0, row 0 gives 0 and turns off at once.
			float n = gridSize_.y * time;
			if( n==0 )
				return 1.0f;
			return (float) Math.pow( pos.y / n, 6);
		};
		
		@Override
		public void transformTile(CCTypes.ccGridSize pos, float distance) {
			CCTypes.ccQuad3 coords = originalTile( pos );
			CGGeometry.CGPoint step = ((CCNode)target_).grid().step();
			
			coords.bl.y += (step.y / 2) * (1.0f - distance);
			coords.br.y += (step.y / 2) * (1.0f - distance);
			coords.tl.y -= (step.y / 2) * (1.0f - distance);
			coords.tr.y -= (step.y / 2) * (1.0f - distance);

			setTile(pos, coords);
		}

	};
	
	/** CCFadeOutDownTiles action.
	  Fades out the tiles in downwards direction
	 */
	public static class CCFadeOutDownTiles extends CCFadeOutUpTiles {
		@Override
		public float testFunc(CCTypes.ccGridSize pos, float time) {
			// Inverse of the upward test: rows with a larger y fall below 1 first as n shrinks
			// toward 0 at time 1.
			float n = gridSize_.y * (1.0f - time);
			// Row 0 would divide by zero, so it reports 1 and is never faded.
			if( pos.y == 0 )
				return 1.0f;
			return (float) Math.pow( n / pos.y, 6);
		};
	
	}

	/** CCTurnOffTiles action.
	 Turn off the tiles in random order
	 */
	public static class CCTurnOffTiles extends CCActionGrid.CCTiledGrid3DAction {
		/**
		 * A value of -1 keeps the shared generator's current state; any other value reseeds it, so
		 * the turn-off order can repeat.
		 */
		protected int seed;
		protected int tilesCount;
		protected int[] tilesOrder;
		
		public static <T extends CCTurnOffTiles> T actionWithSeed(Class<T> c, int s, CCTypes.ccGridSize gridSize, float t) {
			T action = NSObject.alloc(c);
			
			action.initWithSeed( s, gridSize, t);
			
			return action;
		};

		public void initWithSeed( int s, CCTypes.ccGridSize gridSize, float t) {
			super.initWithSize( gridSize, t);
			seed = s;
			tilesOrder = null;
		}

		@Override
		public void dealloc() {
			if (tilesOrder != null) tilesOrder = null;
			super.dealloc();
		}

		protected void shuffle(int[] array, int len ) {
			int i;
			for( i = len-1; i >= 0; i--) {
				int j = CGGeometry.rand.nextInt(i+1);
				int v = array[i];
				array[i] = array[j];
				array[j] = v;
			}
		}

		protected void turnOnTile(CCTypes.ccGridSize pos) {
			setTile( pos, originalTile(pos) );
		}

		protected void turnOffTile(CCTypes.ccGridSize pos) {
			CCTypes.ccQuad3 coords = new CCTypes.ccQuad3();
			// The quad is zeroed explicitly, so all four corners collapse to one point and the
			// tile draws nothing visible.
			coords.zero();
			setTile( pos, coords );
		}

		@Override
		public void startWithTarget( NSObject target) {
			super.startWithTarget( target );
			
			if( seed != -1 ) 
				CGGeometry.rand.setSeed(seed);
			
			tilesCount = gridSize_.x * gridSize_.y;
			tilesOrder = new int[tilesCount];
			
			int i;
			for( i=0; i< tilesCount; i++)
				tilesOrder[i] = i;
			
			shuffle( tilesOrder, tilesCount );
		}

		@Override
		public void update(float time) {
			
			// The number of tiles to hide is truncated from the progress; with 10 tiles at time
			// 0.35, l is 3, so the first 3 entries of the shuffled order are turned off.
			int i, l = (int) (time * tilesCount );
			for( i=0; i<tilesCount; i++ ) {
				int v = tilesOrder[i];
				// A flat index decodes to column v / height and row v % height, the inverse of x *
				// height + y.
				CCTypes.ccGridSize tilePos = CCTypes.ccg(v / gridSize_.y, v % gridSize_.y);
				
				// Every tile is written on every call, so moving time backwards turns tiles on
				// again.
				if( i < l )
					turnOffTile( tilePos );
				else
					turnOnTile( tilePos );
			}
		}

	}
	
	/** CCWavesTiles3D action.
	Simulates waves using the math.sin() function of the z vertex
	 */
	public static class CCWaveTiles3D extends CCActionGrid.CCTiledGrid3DAction {
		
		protected int waves;
		protected float amplitude;
		/**
		 * Multiplier on amplitude, set to 1 at init; it is exposed through the overridden setter
		 * so that other code can scale the wave.
		 */
		protected float amplitudeRate;
		
		public float amplitude() {
			return amplitude;
		}
		
		public void setAmplitude(float amplitude) {
			this.amplitude = amplitude;
		}
		
		public float amplitudeRate() {
			return amplitudeRate;
		}
		
		@Override
		public void setAmplitudeRate(float amplitudeRate) {
			this.amplitudeRate = amplitudeRate;
		}
		
		public static <T extends CCWaveTiles3D> T actionWithWaves(Class<T> c, int wav, float amp, CCTypes.ccGridSize gridSize, float duration) {
			T action = NSObject.alloc(c);
			
			action.initWithWaves( wav, amp, gridSize, duration);
			
			return action;
		};
		
		public void initWithWaves( int wav, float amp, CCTypes.ccGridSize gridSize, float duration) {
			super.initWithSize( gridSize, duration);
			waves = wav;
			amplitude = amp;
			amplitudeRate = 1.0f;
		}
		
		@Override
		public void update(float time) {
			for( int i = 0; i< gridSize_.x; i++ ) {
				for( int j = 0; j < gridSize_.y; j++ ) {
					
					CCTypes.ccQuad3 coords = originalTile( CCTypes.ccg(i,j) );
					
					// Replaces z rather than adding to it, using sin(2π·time·waves) shifted by the
					// bottom-left corner's x+y times 0.01, so the phase varies across the grid.
					coords.bl.z = (float) (Math.sin( 3.1415927f*time * waves * 2 + (coords.bl.y+coords.bl.x) * .01f) * amplitude * amplitudeRate);
					// All four corners share the bottom-left height, so each tile rises and falls
					// flat instead of bending.
					coords.br.z = coords.bl.z;
					coords.tl.z = coords.bl.z;
					coords.tr.z = coords.bl.z;
					
					setTile( CCTypes.ccg(i,j), coords );
				}
			}
		}

	};
	
	/** CCJumpTiles3D action.
	 A sin function is executed to move the tiles across the Z axis
	 */
	public static class CCJumpTiles3D extends CCActionGrid.CCTiledGrid3DAction {
		protected float amplitude;
		protected float amplitudeRate;
		protected int jumps;
		
		public float amplitude() {
			return amplitude;
		}
		
		public void setAmplitude(float amplitude) {
			this.amplitude = amplitude;
		}
		
		public float amplitudeRate() {
			return amplitudeRate;
		}
		
		@Override
		public void setAmplitudeRate(float amplitudeRate) {
			this.amplitudeRate = amplitudeRate;
		}
		
		public static <T extends CCJumpTiles3D> T actionWithJumps(Class<T> c, int j, float amp, CCTypes.ccGridSize gridSize, float duration) {
			T action = NSObject.alloc(c);
			
			action.initWithJumps( j, amp, gridSize, duration);
			
			return action;
		};
		
		public void initWithJumps( int j, float amp, CCTypes.ccGridSize gridSize, float duration) {
			super.initWithSize( gridSize, duration);
			jumps = j;
			amplitude = amp;
			amplitudeRate = 1.0f;
		}

		@Override
		public void update(float time) {
			int i, j;
			
			// Both heights are computed once per frame, because every tile uses one of these two
			// values.
			float sinz = (float) (Math.sin(time * 3.1415927f * jumps * 2 ) * amplitude * amplitudeRate);
			// This is sin(2π·time·jumps + π), which equals -sinz, so the second set of tiles
			// always moves opposite to the first.
			float sinz2 = (float) (Math.sin((time * jumps * 2 + 1) * 3.1415927f ) * amplitude * amplitudeRate);
			
			for( i = 0; i < gridSize_.x; i++ ) {
				for( j = 0; j< gridSize_.y; j++ ) {

					CCTypes.ccQuad3 coords = originalTile( CCTypes.ccg(i,j) );
					
					// Checkerboard split on i+j parity; each offset is added to the original z,
					// not set over it.
					if( (i+j) % 2 == 0 ) {
						coords.bl.z += sinz;
						coords.br.z += sinz;
						coords.tl.z += sinz;
						coords.tr.z += sinz;
					} else {
						coords.bl.z += sinz2;
						coords.br.z += sinz2;
						coords.tl.z += sinz2;
						coords.tr.z += sinz2;
					}
					
					setTile( CCTypes.ccg(i,j), coords );
				}
			}
		}

	};
	
	/** CCSplitRows action
	 Splits the screen in a number of rows.
	 */
	public static class CCSplitRows extends CCActionGrid.CCTiledGrid3DAction {

		/**
		 * Kept alongside gridSize_; the grid is 1 column wide and r rows tall, so one tile spans
		 * each row.
		 */
		int rows;
		/**
		 * Filled in by startWithTarget; until then it is zero, and update would move nothing.
		 */
		CGGeometry.CGSize winSize = CGGeometry.CGSizeMake(0.0f, 0.0f);

		public static <T extends CCSplitRows> T actionWithRows(Class<T> c, int r, float duration) {
			T action = NSObject.alloc(c);
			
			action.initWithRows( r, duration );
			
			return action;
		}
		
		public void initWithRows(int r, float duration) {
			rows = r;
			// rows is assigned before the superclass init, which receives a grid of 1 by r.
			super.initWithSize( CCTypes.ccg(1,r), duration);
		}

		@Override
		public void startWithTarget( NSObject aTarget) {
			super.startWithTarget( aTarget );
			// The window size in pixels is read when the action starts, so the travel distance
			// matches the screen at that moment.
			winSize.width = CCDirector.sharedDirector().winSizeInPixels().width;
			winSize.height = CCDirector.sharedDirector().winSizeInPixels().height;
		}

		@Override
		public void update(float time) {
			int j;
			
			for( j=0; j<gridSize_.y; j++ ) {
				CCTypes.ccQuad3 coords = originalTile( CCTypes.ccg(0,j) );

				float direction = 1;
				
				// Even rows slide left and odd rows slide right, each moving a full window width
				// by time 1.
				if( (j % 2 ) == 0 )
					direction = -1;
				
				coords.bl.x += direction * winSize.width * time;
				coords.br.x += direction * winSize.width * time;
				coords.tl.x += direction * winSize.width * time;
				coords.tr.x += direction * winSize.width * time;

				setTile( CCTypes.ccg(0,j), coords );
			}
		}

	}
	
	/** CCSplitCols action
	Splits the screen in a number of columns.
	 */
	public static class CCSplitCols extends CCActionGrid.CCTiledGrid3DAction {
		int cols;
		CGGeometry.CGSize winSize = CGGeometry.CGSizeMake(0.0f, 0.0f);
	 
		public static <T extends CCSplitCols> T actionWithCols(Class<T> c, int cols, float duration) {
			T action = NSObject.alloc(c);
			
			action.initWithCols( cols, duration );
			
			return action;
		}

		public void initWithCols(int c, float duration) {
			cols = c;
			// Builds a grid c columns wide and 1 row tall, so each tile is one column.
			super.initWithSize( CCTypes.ccg(c,1), duration);
		}

		@Override
		public void startWithTarget(NSObject target) {
			super.startWithTarget(target);
			winSize.width = CCDirector.sharedDirector().winSizeInPixels().width;
			winSize.height = CCDirector.sharedDirector().winSizeInPixels().height;
		}

		@Override
		public void update(float time) {
			int i;
			
			for( i=0; i < gridSize_.x; i++ ) {
				CCTypes.ccQuad3 coords = originalTile( CCTypes.ccg(i,0) );
				
				float direction = 1;
				
				// Even columns slide down and odd columns slide up, each by a full window height
				// at time 1.
				if( (i % 2) == 0 )
					direction = -1;

				coords.bl.y += direction * winSize.height * time;
				coords.br.y += direction * winSize.height * time;
				coords.tl.y += direction * winSize.height * time;
				coords.tr.y += direction * winSize.height * time;
				
				setTile( CCTypes.ccg(i,0), coords );
			}
		}

	}
	
}
