/*
 * Renders a captured scene as a textured mesh whose vertices can be moved. CCGridBase holds the
 * texture, the cell size, a reuse counter and a flip flag, and sets up the draw. beforeDraw
 * switches to a pixel-sized orthographic projection and starts the grabber capturing into the
 * texture. afterDraw stops the capture, switches to a perspective view, applies device rotation
 * and the target's camera, binds the texture and calls blit. The two subclasses build the mesh in
 * different ways: CCGrid3D shares corner vertices between neighbouring cells, and CCTiledGrid3D
 * gives every cell four vertices of its own. Each keeps a live direct vertex buffer for GL and a
 * float array of original positions.
 */
package com.hg.android.cocos2d;

import static android.opengl.GLES10.*;
import static com.hg.android.cocos2d.support.CGPointExtension.ccp;

import android.graphics.Bitmap;
import android.opengl.GLU;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCDirector.ccDeviceOrientation;
import com.hg.android.cocos2d.CCTexture2D.Texture2DPixelFormat;
import com.hg.android.cocos2d.CCTypes.ccGridSize;
import com.hg.android.cocos2d.CCTypes.ccQuad3;
import com.hg.android.cocos2d.CCTypes.ccVertex3F;
import com.hg.android.cocos2d.support.ccUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CCGrid {

	/**
	 * blit, reuse and calculateVertexPoints throw here, so only a subclass that overrides them can
	 * be initialized or drawn.
	 */
	static public class CCGridBase extends NSObject {

		public int reuseGrid() {
			return reuseGrid_;
		}

		public void setReuseGrid(int reuseGrid_) {
			this.reuseGrid_ = reuseGrid_;
		}

		public ccGridSize gridSize() {
			return gridSize_;
		}

		/**
		 * Returns the same cached CGPoint on every call and overwrites it each time, so a caller
		 * that keeps it will see later values.
		 */
		public CGPoint step() {
			if (__step == null)
				__step = new CGPoint();

			__step.set(stepX_, stepY_);
			return __step;
		}

		/**
		 * Only stores the values; the mesh keeps its old layout until calculateVertexPoints runs
		 * again.
		 */
		public void setStep(float stepX, float stepY) {
			stepX_ = stepX;
			stepY_ = stepY;
		}

		public void setStep(CGPoint step) {
			setStep(step.x, step.y);
		}

		public CCTexture2D texture() {
			return texture_;
		}

		public void setTexture(CCTexture2D texture) {
			texture_ = texture;
		}

		public CCGrabber grabber() {
			return grabber_;
		}

		/**
		 * The class passed in decides which subclass's calculateVertexPoints and blit are used.
		 */
		public static <T extends CCGridBase> T gridWithSize(Class<T> gridClass, ccGridSize gridSize,
				CCTexture2D texture, boolean flipped) {
			CCGridBase ret = alloc(gridClass);
			ret.initWithSize(gridSize, texture, flipped);
			return (T) ret;
		}

		public static <T extends CCGridBase> T gridWithSize(Class<T> gridClass, ccGridSize gridSize) {
			CCGridBase ret = alloc(gridClass);
			ret.initWithSize(gridSize);
			return (T) ret;
		}

		/**
		 * Initializes the grid with the given size and texture, grabs the
		 * texture and builds the vertex data.
		 */
		public void initWithSize(ccGridSize gridSize, CCTexture2D texture, boolean flipped) {
			active_ = false;
			reuseGrid_ = 0;

			gridSize_ = gridSize;
			setTexture(texture);
			isTextureFlipped_ = flipped;

			// Cells are sized from the content size, not the power-of-two texture size: 480x320
			// content on a 16x12 grid gives cells of 30 by about 26.67 pixels. A zero cell count
			// gives an infinite step here because this is float division.
			CGSize texSize = texture_.contentSizeInPixels();
			stepX_ = texSize.width / gridSize_.x;
			stepY_ = texSize.height / gridSize_.y;

			// The grabber is tied to this texture here, so that beforeDraw and afterDraw can
			// render into it.
			grabber_ = new CCGrabber();
			grabber_.init();
			grabber_.grab(texture_);

			// This must come last because it reads the texture, the step and the flip flag set
			// above.
			calculateVertexPoints();

		}

		/**
		 * Initializes the grid with a blank texture of the window size rounded
		 * up to powers of two.
		 */
		public void initWithSize(ccGridSize gridSize) {
			CGSize size = CCDirector.sharedDirector().winSizeInPixels();

			// The texture is rounded up to powers of two while the content size stays at the
			// window size. For example, a 480x320 window gets a 512x512 texture, so texture
			// coordinates only reach 480/512 and 320/512.
			int POTWide = ccUtils.ccNextPOT((int) size.width);
			int POTHigh = ccUtils.ccNextPOT((int) size.height);

			Bitmap blackImage = Bitmap.createBitmap(POTWide, POTHigh, Bitmap.Config.ARGB_8888);

			CCTexture2D blackTexture = new CCTexture2D();
			blackTexture.initWithData(blackImage, Texture2DPixelFormat.kTexture2DPixelFormat_RGBA8888, POTWide, POTHigh,
					size);
			// The bitmap is not used again after its pixels are handed to the texture.
			blackImage.recycle();

			initWithSize(gridSize, blackTexture, false);
		}

		@Override
		public String toString() {
			return "<" + getClass() + " = + " + hashCode() + " | Dimensions = " + gridSize_.x + "x" + gridSize_.y + ">";
		}

		@Override
		public void dealloc() {
			CCMacros.CCLOGINFO("cocos2d: deallocing " + getClass());
			setActive(false);
			super.dealloc();
		}

		/** Properties */
		public boolean active() {
			return active_;
		}

		/**
		 * Turning the grid off resets the director's current projection, which undoes the matrices
		 * set by set2DProjection and set3DProjection.
		 */
		public void setActive(boolean active) {
			active_ = active;

			if (!active) {
				CCDirector director = CCDirector.sharedDirector();
				director.setProjection(director.projection());
			}
		}

		public boolean isTextureFlipped() {
			return isTextureFlipped_;
		}

		/**
		 * Recomputing rebuilds every buffer from scratch, so any vertices moved with setVertex or
		 * setTile are lost. A call that does not change the flag leaves them alone.
		 */
		public void setIsTextureFlipped(boolean flipped) {
			if (isTextureFlipped_ != flipped) {
				isTextureFlipped_ = flipped;
				calculateVertexPoints();
			}
		}

		/**
		 * Rotates about the screen centre to match the device orientation. In landscape, width and
		 * height swap after the quarter turn. For a 320x480 display, w=160 and h=240, so the
		 * translation back is (-240,-160) instead of (-160,-240).
		 */
		public void applyLandscape() {
			CCDirector director = CCDirector.sharedDirector();
			CGSize size = director.displaySizeInPixels();

			float w = size.width / 2;
			float h = size.height / 2;

			ccDeviceOrientation orientation = director.deviceOrientation();

			switch (orientation) {
			case kCCDeviceOrientationPortraitUpsideDown:
				glTranslatef(w, h, 0);
				glRotatef(180, 0, 0, 1);
				glTranslatef(-w, -h, 0);
				break;
			case kCCDeviceOrientationLandscapeLeft:
				glTranslatef(w, h, 0);
				glRotatef(-90, 0, 0, 1);
				glTranslatef(-h, -w, 0);
				break;
			case kCCDeviceOrientationLandscapeRight:
				glTranslatef(w, h, 0);
				glRotatef(90, 0, 0, 1);
				glTranslatef(-h, -w, 0);
				break;
			case kCCDeviceOrientationPortrait:
				break;
			}
		}
		
		/**
		 * Resets the modelview matrix before switching modes, so it expects modelview to be
		 * current. The orthographic volume matches the window in pixels, so the grabbed scene
		 * fills the texture one pixel per unit.
		 */
		public void set2DProjection() {
			CGSize size = CCDirector.sharedDirector().winSizeInPixels();

			glLoadIdentity();
			glViewport(0, 0, (int) (size.width), (int) (size.height));

			glMatrixMode(GL_PROJECTION);
			glLoadIdentity();
			glOrthof(0, size.width, 0, size.height, -1024, 1024);
			glMatrixMode(GL_MODELVIEW);
		}	// 2D projection

		
		/**
		 * Uses the display size, while set2DProjection uses the window size. The eye sits above
		 * the screen centre at the director's z-eye distance and looks down at z=0, with a 60
		 * degree field of view and depth from 0.5 to 1500.
		 */
		public void set3DProjection() {
			CCDirector director = CCDirector.sharedDirector();
			CGSize size = director.displaySizeInPixels();

			glViewport(0, 0, (int) size.width, (int) size.height);

			glMatrixMode(GL_PROJECTION);
			glLoadIdentity();
			GLU.gluPerspective(director.openGLView().gl(), 60, size.width / size.height, 0.5f, 1500);

			glMatrixMode(GL_MODELVIEW);
			glLoadIdentity();
			GLU.gluLookAt(director.openGLView().gl(), size.width / 2, size.height / 2, director.getZEye(), size.width / 2, size.height / 2, 0,
					0.0f, 1.0f, 0.0f);

		}	// 3D projection

		/**
		 * Must be paired with afterDraw around the target's drawing, because the grabber capture
		 * started here is only ended there.
		 */
		public void beforeDraw() {
			set2DProjection();
			grabber_.beforeRender(texture_);
		}

		/**
		 * draw the grid
		 */
		public void afterDraw(CCNode target) {
			// The capture has to end before the projection changes, or the 3D setup would apply to
			// the grab.
			grabber_.afterRender(texture_);

			set3DProjection();

			applyLandscape();

			// The camera is located about the target's anchor point by translating there and back.
			// This only happens when the camera is dirty.
			if (target.camera().dirty()) {
				CGPoint offset = target.anchorPointInPixels();
				glTranslatef(offset.x, offset.y, 0);
				target.camera().locate();
				glTranslatef(-offset.x, -offset.y, 0);
			}

			// blit does not bind anything itself, so the grabbed texture has to be bound here.
			glBindTexture(GL10.GL_TEXTURE_2D, texture_.name()); 

			blit();
		}

		public void blit() {
			throw new UnsupportedOperationException("GridBase Abstract class needs implementation");
		}

		public void reuse() {
			throw new UnsupportedOperationException("GridBase Abstract class needs implementation");
		}
		
		public void calculateVertexPoints() {
			throw new UnsupportedOperationException("GridBase Abstract class needs implementation");
		}
		

		// ----------

		protected boolean active_;
		protected int reuseGrid_;
		protected ccGridSize gridSize_;
		protected CCTexture2D texture_;
		private CGPoint __step;
		protected float stepX_;
		protected float stepY_;
		protected CCGrabber grabber_;
		protected boolean isTextureFlipped_;



	}

	/**
	 * CCGrid3D
	 */
	static public class CCGrid3D extends CCGridBase {

		@Override
		public void dealloc() {
			texCoordinates.clear();
			vertices.clear();
			indices.clear();

			super.dealloc();
		}

		@Override
		public void blit() {
			// Each cell is drawn as two triangles, which is six indices.
			int n = gridSize_.x * gridSize_.y;
			
			// The mesh provides no per-vertex colours, so the colour array is off during the draw
			// and turned back on afterwards.
			glDisableClientState(GL10.GL_COLOR_ARRAY);

			glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
			glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordinates);

			glDrawElements(GL10.GL_TRIANGLES, n * 6, GL10.GL_UNSIGNED_SHORT, indices);
			glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		
		
		@Override
		public void calculateVertexPoints() {
			float width = texture_.pixelsWide();
			float height = texture_.pixelsHigh();
			float imageH = texture_.contentSizeInPixels().height;

			// Sizes are in bytes. A grid of gx by gy cells has (gx+1)*(gy+1) shared vertices of 3
			// floats (4 bytes each), 2 texture floats per vertex, and 6 two-byte indices per cell.
			vertices = ByteBuffer.allocateDirect((gridSize_.x + 1) * (gridSize_.y + 1) * 3 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer(); 
			vertices.position(0);

			originalVertices = new float[(gridSize_.x + 1) * (gridSize_.y + 1) * 3];

			texCoordinates = ByteBuffer.allocateDirect((gridSize_.x + 1) * (gridSize_.y + 1) * 4 * 2)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			texCoordinates.position(0);

			indices = ByteBuffer.allocateDirect(gridSize_.x * gridSize_.y * 2 * 3 * 2 )
					.order(ByteOrder.nativeOrder()).asShortBuffer();
			indices.position(0);

			int vertexArraySize = (gridSize_.x + 1) * (gridSize_.y + 1) * 3; 
			float vArray[] = new float[vertexArraySize ];
			float tArray[] = new float[(gridSize_.x + 1) * (gridSize_.y + 1) * 2 ];
			short[] iArray = new short[gridSize_.x * gridSize_.y * 6];
			int vIdx, tIdx;
			int useIdx[] = new int[4];
			int texIdx[] = new int[4];

			for (int x = 0; x < gridSize_.x; x++) {
				for (int y = 0; y < gridSize_.y; y++) {
					// Index slots are ordered row by row (y*gx+x), but vertices are numbered
					// column by column (x*(gy+1)+y).
					int idx = (y * gridSize_.x) + x;

					float x1 = x * stepX_;
					float x2 = x1 + stepX_;
					float y1 = y * stepY_;
					float y2 = y1 + stepY_;
					
					// Indices are stored as shorts and drawn as GL_UNSIGNED_SHORT, so
					// (gridSize.x + 1) * (gridSize.y + 1) must stay at or below 65536.
					short a = (short) (x * (gridSize_.y + 1) + y);
					short b = (short) ((x + 1) * (gridSize_.y + 1) + y);
					short c = (short) ((x + 1) * (gridSize_.y + 1) + (y + 1));
					short d = (short) (x * (gridSize_.y + 1) + (y + 1));
					
					short[] tempIndices = { a, b, d, b, c, d };
					System.arraycopy(tempIndices, 0, iArray, idx * 6, 6);

					
					// These are float offsets: each vertex takes 3 floats in vArray and 2 in
					// tArray.
					useIdx[0] = a*3; useIdx[1] = b*3; useIdx[2] = c*3; useIdx[3] = d*3;
					
					ccVertex3F v1 = new ccVertex3F();
					v1.x = x1; v1.y = y1; v1.z = 0;
					ccVertex3F v2 = new ccVertex3F();
					v2.x = x2; v2.y = y1; v2.z = 0;
					ccVertex3F v3 = new ccVertex3F();
					v3.x = x2; v3.y = y2; v3.z = 0;
					ccVertex3F v4 = new ccVertex3F();
					v4.x = x1; v4.y = y2; v4.z = 0;
					
					ccVertex3F[] verts = {v1,v2,v3,v4};
					
					CGPoint l1[] = new CGPoint[4];

					l1[0] = ccp(x1, y1);
					l1[1] = ccp(x2, y1);
					l1[2] = ccp(x2, y2);
					l1[3] = ccp(x1, y2);

					texIdx[0] = a * 2;
					texIdx[1] = b * 2;
					texIdx[2] = c * 2;
					texIdx[3] = d * 2;
					
					// A corner shared by several cells is written once per cell, always with the
					// same values.
					for (int i = 0; i < 4; i++) {
						vIdx = useIdx[i];
						vArray[vIdx] = verts[i].x;
						vArray[vIdx + 1] = verts[i].y;
						vArray[vIdx + 2] = verts[i].z;
						
						tIdx = texIdx[i];
						tArray[tIdx] = (l1[i].x / width);
						// When flipped, t is measured down from the top of the content. With
						// imageH 320 and height 512, y=0 gives t=0.625 and y=320 gives t=0.
						tArray[tIdx + 1] = (isTextureFlipped_ ? ((imageH - l1[i].y) / height) : l1[i].y / height);
					}

				}
			}

			
			vertices.put(vArray);
			vertices.position(0);

			// originalVertices starts as a copy of the undeformed positions; only reuse changes it
			// after this.
			System.arraycopy(vArray, 0, originalVertices, 0, vArray.length);

			texCoordinates.put(tArray);
			texCoordinates.position(0);

			indices.put(iArray);
			indices.position(0);			
			
		}
		
		
		/**
		 * returns the current vertex at a given grid position
		 */
		public ccVertex3F vertex(ccGridSize pos) {
			// Addresses the vertex lattice, so pos.x runs from 0 to gridSize.x and pos.y from 0 to
			// gridSize.y, both inclusive.
			int index = (pos.x * (gridSize_.y + 1) + pos.y) * 3;
			
			ccVertex3F vert = new ccVertex3F();

			vert.x = vertices.get(index);
			vert.y = vertices.get(index + 1);
			vert.z = vertices.get(index + 2);
			vertices.position(0);
			
			return vert;
		}

		/**
		 * returns the original vertex at a given grid position
		 */
		public ccVertex3F originalVertex(ccGridSize pos) {
			int index = (pos.x * (gridSize_.y + 1) + pos.y) * 3;
			float[] array = originalVertices;

			ccVertex3F vert = new ccVertex3F();
			vert.x = array[index];
			vert.y = array[index + 1];
			vert.z = array[index + 2];

			return vert;
		}

		/**
		 * sets the vertex at a given grid position
		 */
		public void setVertex(ccGridSize pos, ccVertex3F vertex) {
			int index = (pos.x * (gridSize_.y + 1) + pos.y) * 3;
			
			// The relative puts move the position forward, so it is reset to 0. This makes the
			// buffer handed to glVertexPointer in blit start at the first vertex.
			vertices.position(index);
			vertices.put(vertex.x);
			vertices.put(vertex.y);
			vertices.put(vertex.z);
			
			vertices.position(0);
			
		}

		@Override
		public void reuse() {
			// While the counter is positive, the current deformed positions become the new
			// originals, so the next effect starts from this shape. Each call uses up one count.
			if (reuseGrid_ > 0) {
				// direct buffers have no backing array, so copy the contents out
				float[] verts = new float[vertices.capacity()];
				vertices.get(verts);
				vertices.position(0);
				System.arraycopy(verts, 0, originalVertices, 0, verts.length);
				-- reuseGrid_;
			}
		}
		
		
		protected FloatBuffer vertices;
		protected float[] originalVertices;
		protected FloatBuffer texCoordinates;
		protected ShortBuffer indices;
		
		
	}

	/**
	 * Tiled mesh: every cell has its own four corners, so tiles can be moved or separated on their
	 * own. Vertices are stored per tile in the order bl, br, tl, tr.
	 */
	static public class CCTiledGrid3D extends CCGridBase {

		@Override
		public void dealloc() {
			texCoordinates.clear();
			vertices.clear();
			indices.clear();
			
			super.dealloc();
		}
		
		@Override
		public void blit() {
			int n = gridSize_.x * gridSize_.y;
			
			glDisableClientState(GL10.GL_COLOR_ARRAY);

			glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
			glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordinates);

			glDrawElements(GL10.GL_TRIANGLES, n * 6, GL10.GL_UNSIGNED_SHORT, indices);
			glEnableClientState(GL10.GL_COLOR_ARRAY);
		}

		@Override
		public void calculateVertexPoints() {
			float width = texture_.pixelsWide();
			float height = texture_.pixelsHigh();
			float imageH = texture_.contentSizeInPixels().height;

			int numQuads = gridSize_.x * gridSize_.y;

			// Unlike CCGrid3D, each tile owns its own 4 vertices so tiles can move apart. A 2x3
			// grid gives 6 quads, 24 vertices, 72 floats and 36 indices. Since indices are unsigned
			// shorts, at most 16384 tiles fit.
			vertices = ByteBuffer.allocateDirect(numQuads * 4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer(); 
			texCoordinates = ByteBuffer.allocateDirect(numQuads * 4 * 4 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer(); 
			indices = ByteBuffer.allocateDirect(numQuads * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer(); 
			originalVertices = new float[numQuads * 4 * 3];
			
			int vArrayLen =  4 * numQuads * 3;
			int iArrayLen =  6 * numQuads;
			int tArrayLen =  4 * numQuads * 2;
			
			float[] verts = new float[vArrayLen];
			float[] texc = new float[tArrayLen];
			short[] inds = new short[iArrayLen];
			
			int x, y;
			int idx;

			for (x = 0; x < gridSize_.x; x++) {
				for (y = 0; y < gridSize_.y; y++) {
					// Tiles are numbered column by column. In a 2x3 grid, tile (1,2) has idx 5, so
					// its vertices start at float 60 and its texture coordinates at float 40.
					idx = (x * gridSize_.y) + y;
					int vIdx = idx * 12;
					int tIdx = idx * 8;

					float x1 = x * stepX_;
					float x2 = x1 + stepX_;
					float y1 = y * stepY_;
					float y2 = y1 + stepY_;

					// quad corners: bl, br, tl, tr
					verts[vIdx] = x1;
					verts[vIdx + 1] = y1;
					verts[vIdx + 2] = 0;
					verts[vIdx + 3] = x2;
					verts[vIdx + 4] = y1;
					verts[vIdx + 5] = 0;
					verts[vIdx + 6] = x1;
					verts[vIdx + 7] = y2;
					verts[vIdx + 8] = 0;
					verts[vIdx + 9] = x2;
					verts[vIdx + 10] = y2;
					verts[vIdx + 11] = 0;

					// The flip is applied after the positions are written, so it only changes
					// texture coordinates and not geometry.
					if (isTextureFlipped_) {
						y1 = imageH - y1;
						y2 = imageH - y2;
					}

					texc[tIdx] = x1 / width;
					texc[tIdx + 1] = y1 / height;
					texc[tIdx + 2] = x2 / width;
					texc[tIdx + 3] = y1 / height;
					texc[tIdx + 4] = x1 / width;
					texc[tIdx + 5] = y2 / height;
					texc[tIdx + 6] = x2 / width;
					texc[tIdx + 7] = y2 / height;

				}
			}

			// two triangles per quad
			for (int i = 0; i < numQuads; i++) {
				int iIdx = i * 6;
				int vBase = i * 4;
				inds[iIdx] = (short) vBase;
				inds[iIdx + 1] = (short) (vBase + 1);
				inds[iIdx + 2] = (short) (vBase + 2);
				inds[iIdx + 3] = (short) (vBase + 1);
				inds[iIdx + 4] = (short) (vBase + 2);
				inds[iIdx + 5] = (short) (vBase + 3);
			}
			
			vertices.put(verts);
			texCoordinates.put(texc);
			indices.put(inds);

			vertices.position(0);
			texCoordinates.position(0);
			indices.position(0);			
			
			System.arraycopy(verts, 0, originalVertices, 0, verts.length);
			
		}

		/**
		 * sets the quad at a given tile position
		 */
		public void setTile(ccGridSize pos, ccQuad3 coords) {
			// Uses the same column-by-column tile numbering as calculateVertexPoints, so pos must
			// be a tile, not a lattice vertex.
			int idx = (gridSize_.y * pos.x + pos.y) * 4 * 3;
			
			float [] newBuf = {coords.bl.x, coords.bl.y, coords.bl.z,
					  coords.br.x, coords.br.y, coords.br.z,
					  coords.tl.x, coords.tl.y, coords.tl.z,
					  coords.tr.x, coords.tr.y, coords.tr.z};
			
			vertices.position(idx);
			vertices.put(newBuf);
			vertices.position(0);
			
		}

		/**
		 * Reads from the original array, so tiles moved with setTile do not show up here until
		 * reuse copies them over.
		 */
		public ccQuad3 originalTile(ccGridSize pos) {
			int idx = (gridSize_.y * pos.x + pos.y) * 4 * 3;
			
			float [] oldBuf = originalVertices;
			
			int i = idx;
			ccQuad3 ret = new ccQuad3();

			ret.bl.x = oldBuf[i++];
			ret.bl.y = oldBuf[i++];
			ret.bl.z = oldBuf[i++];
			ret.br.x = oldBuf[i++];
			ret.br.y = oldBuf[i++];
			ret.br.z = oldBuf[i++];
			ret.tl.x = oldBuf[i++];
			ret.tl.y = oldBuf[i++];
			ret.tl.z = oldBuf[i++];
			ret.tr.x = oldBuf[i++];
			ret.tr.y = oldBuf[i++];
			ret.tr.z = oldBuf[i++];
			
			return ret;
		}
		
		/**
		 * returns the current quad at a given tile position
		 */
		public ccQuad3 tile(ccGridSize pos) {
			// Copies the whole vertex buffer on every call to read a single tile, so the cost
			// grows with the grid size.
			int idx = (gridSize_.y * pos.x + pos.y) * 4 * 3;
			// direct buffers have no backing array, so copy the contents out
			float [] oldBuf = new float[vertices.capacity()];
			vertices.get(oldBuf);
			vertices.position(0);
			int i = idx;
			ccQuad3 ret = new ccQuad3();

			ret.bl.x = oldBuf[i++];
			ret.bl.y = oldBuf[i++];
			ret.bl.z = oldBuf[i++];
			ret.br.x = oldBuf[i++];
			ret.br.y = oldBuf[i++];
			ret.br.z = oldBuf[i++];
			ret.tl.x = oldBuf[i++];
			ret.tl.y = oldBuf[i++];
			ret.tl.z = oldBuf[i++];
			ret.tr.x = oldBuf[i++];
			ret.tr.y = oldBuf[i++];
			ret.tr.z = oldBuf[i++];
			
			return ret;
		}

		@Override
		public void reuse() {
			// Same as CCGrid3D.reuse: while the counter is positive, the current tile positions
			// become the originals, and the counter goes down by one.
			if (reuseGrid_ > 0) {
				// direct buffers have no backing array, so copy the contents out
				float [] vBuf = new float[vertices.capacity()];
				vertices.get(vBuf);
				vertices.position(0);
 
				System.arraycopy(vBuf, 0, originalVertices, 0, vBuf.length);
 				reuseGrid_--;
			}
		}
		
		
		FloatBuffer vertices;
		float[] originalVertices;
		FloatBuffer texCoordinates;
		ShortBuffer indices;

	}

}
