/*
 * A window-sized scene node that can receive touch and accelerometer events and comes in coloured,
 * gradient and switching variants. Input registration is tied to the node's lifecycle: the enable
 * flags are only stored while the node is off screen, and onEnter/onExit register or unregister
 * with the shared touch dispatcher and accelerometer. CCLayerColor keeps a four-vertex quad and
 * its per-vertex RGBA colours in arrays that are copied into native float buffers for GLES
 * drawing; initWithColor must run before draw because it allocates those buffers. CCLayerGradient
 * only replaces how the corner colours are computed, and CCMultiplexLayer keeps a list of layers
 * of which exactly one is attached as a child.
 */
package com.hg.android.cocos2d;

import android.hardware.Sensor;
import android.opengl.GLES10;
import android.view.MotionEvent;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.UI.UIAcceleration;
import com.hg.android.UI.UIAccelerometer;
import com.hg.android.UI.UIAccelerometerDelegate;
import com.hg.android.cocos2d.CCProtocols.CCBlendProtocol;
import com.hg.android.cocos2d.CCProtocols.CCRGBAProtocol;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCStandardTouchDelegate;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.CCTypes.ccColor4B;
import com.hg.android.cocos2d.support.UITouch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointMake;
import static com.hg.android.CoreGraphics.CGGeometry.CGSizeMake;

/**
 * CCLayer is a subclass of CCNode that implements the touch and accelerometer
 * delegate protocols.<br/>
 * All features from CCNode are valid, plus the following new features:<br/>
 * - It can receive touch or accelerometer events<br/>
 */
public class CCLayer extends CCNode implements UIAccelerometerDelegate, CCStandardTouchDelegate, CCTargetedTouchDelegate {
  
  /**
   * Read by onEnter and onExit; the setter registers or unregisters with the dispatcher
   * immediately only when the layer is already running.
   */
  protected boolean isTouchEnabled;
  protected boolean isAccelerometerEnabled;
  
  @Override
  public void init() {
    super.init();

    // Content size becomes the full window size, and with relative anchor point off the anchor
    // does not shift the layer's position.
    CGSize s = CCDirector.sharedDirector().winSize();
    anchorPoint_ = CGPointMake(0.5f, 0.5f);
    setContentSize(s);
    setIsRelativeAnchorPoint(false);
    isTouchEnabled = false;
    isAccelerometerEnabled = false;
  }
  
  /**
   * Registers as a standard (MotionEvent list) delegate with priority 0; onEnter and
   * setIsTouchEnabled both go through this method, so overriding it changes how every registration
   * is done.
   */
  public void registerWithTouchDispatcher() {
    CCTouchDispatcher.sharedDispatcher().addStandardDelegate(this, 0);
  }
  
  @Override
  public void accelerometer(Sensor sensor, UIAcceleration acceleration) {
    // override me
  }
  
  public boolean isAccelerometerEnabled() {
    return isAccelerometerEnabled;
  }
  
  public void setIsAccelerometerEnabled(boolean value) {
    // Only a real change is acted on, so repeated calls with the same value never set the delegate
    // twice.
    if (value != isAccelerometerEnabled) {
      isAccelerometerEnabled = value;

      // While not running only the flag changes; onEnter applies it later.
      if (isRunning_) {
        if (value)
          UIAccelerometer.sharedAccelerometer().setDelegate(this);
        else
          UIAccelerometer.sharedAccelerometer().setDelegate(null);
      }
    }
  }
  
  public boolean isTouchEnabled() {
    return isTouchEnabled;
  }
  
  public void setIsTouchEnabled(boolean value) {
    if (isTouchEnabled != value) {
      isTouchEnabled = value;

      if (isRunning_) {
        if (value)
          registerWithTouchDispatcher();
        else
          CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
      }
    }
  }
  
  @Override
  public void onEnter() {
    if (isTouchEnabled)
      registerWithTouchDispatcher();
    super.onEnter();

    if (isAccelerometerEnabled)
      UIAccelerometer.sharedAccelerometer().setDelegate(this);
  }

  @Override
  public void onExit() {
    // Unregistration happens before super.onExit, the reverse of onEnter, where touch registration
    // precedes super.onEnter.
    if (isTouchEnabled)
      CCTouchDispatcher.sharedDispatcher().removeDelegate(this);

    if (isAccelerometerEnabled)
      UIAccelerometer.sharedAccelerometer().setDelegate(null);

    super.onExit();
  }
  
  @Override
  public boolean ccTouchBegan(UITouch touch) {
    // Returns true for every touch; subclasses override to decide per touch.
    return true;
  }
  
  @Override
  public void ccTouchMoved(UITouch touch) {
  }
  
  @Override
  public void ccTouchEnded(UITouch touch) {
  }
  
  @Override
  public void ccTouchCancelled(UITouch touch) {
  }
  
  @Override
  public void ccTouchMoved(ArrayList<MotionEvent> touches) {
  }

  @Override
  public boolean ccTouchBegan(ArrayList<MotionEvent> touches) {
    // Returns false here, unlike the single-touch ccTouchBegan above.
    return false;
  }

  @Override
  public void ccTouchEnded(ArrayList<MotionEvent> touches) {
  }

  @Override
  public void ccTouchCancelled(ArrayList<MotionEvent> touches) {
  }
  
  public static class CCLayerColor extends CCLayer implements CCRGBAProtocol,CCBlendProtocol {
    
    protected int opacity_;
    protected ccColor3B color_;
    /**
     * Four x,y corners in pixels, ordered (0,0), (w,0), (0,h), (w,h) as filled by setContentSize,
     * which is the order a triangle strip needs to cover the rectangle.
     */
    protected float[] squareVertices;
    protected FloatBuffer vertices;
    /**
     * Four RGBA floats in the 0 to 1 range for each of the four corners, in the same order as
     * squareVertices.
     */
    protected float[] squareColors;
    protected FloatBuffer colors;
    /**
     * Source and destination GL blend factors, passed straight to glBlendFunc in draw.
     */
    protected int[] blendFunc_;
    
    /**
     * Only the arrays are created; the vertices and colors buffers stay null until initWithColor.
     */
    public CCLayerColor() {
      color_ = new ccColor3B();
      squareVertices = new float[8];
      squareColors = new float[16];
      blendFunc_ = new int[2];
    }
    
    @Override
    public int opacity() {
      return opacity_;
    }
    
    @Override
    public ccColor3B color() {
      return color_;
    }

    public int[] blendFunc() {
      return blendFunc_;
    }

    public void setBlendFunc(int[] value) {
      blendFunc_ = value;
    }
    
    public static <T extends CCLayerColor> T layerWithColor(Class<T> clazz, ccColor4B color, float width, float height) {
      CCLayerColor layer =  NSObject.alloc(clazz);
      layer.initWithColor(color, width, height);
      return (T)layer;
    }
    
    public static <T extends CCLayerColor> T layerWithColor(Class<T> clazz, ccColor4B color) {
      CCLayerColor layer =  NSObject.alloc(clazz);
      layer.initWithColor(color);
      return (T)layer;
    }
    
    public void initWithColor(ccColor4B color, float width, float height) {
      // super.init calls the overridden setContentSize while the buffers are still null, so only
      // squareVertices is touched; the loop below zeroes it and the final setContentSize writes
      // the real mesh.
      super.init();

      // default blend function
      blendFunc_[0] = CCMacros.CC_BLEND_SRC;
      blendFunc_[1] = CCMacros.CC_BLEND_DST;

      color_.r = color.r;
      color_.g = color.g;
      color_.b = color.b;
      opacity_ = color.a;

      for (int i = 0; i < squareVertices.length; i++)
        squareVertices[i] = 0.0f;

      // Direct buffers in native byte order, 4 bytes per float, are what the GLES pointer calls
      // read from.
      vertices = ByteBuffer.allocateDirect(squareVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      colors = ByteBuffer.allocateDirect(squareColors.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

      // Colours are filled before the size so both buffers hold data once init returns.
      updateColor();
      setContentSize(CGSizeMake(width, height));
    }
    
    public void initWithColor(ccColor4B color) {
      CGSize s = CCDirector.sharedDirector().winSize();
      initWithColor(color, s.width, s.height);
    }
    
    @Override
    public void setContentSize(float width, float height) {
      // Points are scaled to pixels, for example width 100 at scale factor 2 stores 200.
      squareVertices[2] = width * CCMacros.CC_CONTENT_SCALE_FACTOR();
      squareVertices[5] = height * CCMacros.CC_CONTENT_SCALE_FACTOR();
      squareVertices[6] = width * CCMacros.CC_CONTENT_SCALE_FACTOR();
      squareVertices[7] = height * CCMacros.CC_CONTENT_SCALE_FACTOR();

      // update mesh
      if (vertices != null) {
        // put writes from the current position and advances it, so the rewind below is needed for
        // GL to read from the start; this relies on the previous call having left the position at
        // 0.
        vertices.put(squareVertices); // XXX: there should be easier way
        vertices.position(0);
      }

      super.setContentSize(width, height);
    }
    
    @Override
    public void setContentSize(CGSize size) {
      setContentSize(size.width, size.height);
    }
    
    public void changeWidth(float w, float h) {
      setContentSize(CGSizeMake(w, h));
    }
    
    /**
     * Keeps the current height and changes only the width.
     */
    public void changeWidth(float w) {
      setContentSize(w, contentSize().height);
    }
    
    public void changeHeight(float h) {
      setContentSize(contentSize().width, h);
    }
    
    protected void updateColor() {
      // i % 4 selects the channel, so index 7 is the alpha of the second corner and every corner
      // gets the same colour.
      for (int i = 0; i < squareColors.length; i++) {
        if (i % 4 == 0)
          squareColors[i] = color_.r / 255.0f;
        else if (i % 4 == 1)
          squareColors[i] = color_.g / 255.0f;
        else if (i % 4 == 2)
          squareColors[i] = color_.b / 255.0f;
        else
          squareColors[i] = opacity_ / 255.0f;
      }

      // update mesh
      if (colors != null) {
        colors.put(squareColors); // XXX: there should be easier way
        colors.position(0);
      }
    }
    
    @Override
    public void draw() {
      GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
      GLES10.glDisable(GLES10.GL_TEXTURE_2D);
      // Two floats per vertex and tightly packed (stride 0); texturing was switched off just above
      // because the quad has no texture coordinates.
      GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertices);
      GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, colors);

      boolean newBlend = false;
      // A non-default blend pair is always applied; with the default pair, blending is only
      // switched to source alpha when opacity is below 255, so a fully opaque default layer makes
      // no glBlendFunc call.
      if (blendFunc_[0] != CCMacros.CC_BLEND_SRC || blendFunc_[1] != CCMacros.CC_BLEND_DST) {
        newBlend = true;
        GLES10.glBlendFunc(blendFunc_[0], blendFunc_[1]);
      } else if (opacity_ != 255) {
        newBlend = true;
        GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
      }

      // Four strip vertices give two triangles covering the whole rectangle.
      GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);

      // Restore default blend function
      if (newBlend)
        GLES10.glBlendFunc(CCMacros.CC_BLEND_SRC, CCMacros.CC_BLEND_DST);

      // Restores the texture state that was turned off at the start of draw.
      GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
      GLES10.glEnable(GLES10.GL_TEXTURE_2D);

      // restore the default color
      GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

	@Override
	public void setOpacityModifyRGB(boolean bValue) {
	}

	@Override
	public void setColor(ccColor3B color) {
		setColor(color.r, color.g, color.b);
	}

	@Override
	public void setColor(int r, int g, int b) {
		// updateColor rebuilds the colour array and buffer, so the new colour appears on the next
		// draw.
		this.color_.set(r, g, b);
		updateColor();
	}
    
    @Override
    public void setOpacity(int opacity)
	{
    	opacity_ = opacity;
    	updateColor();
	}
    
	
  }
  
  public static class CCLayerGradient extends CCLayerColor {
    protected ccColor3B endColor_;
    /**
     * Alpha values for each end of the gradient; opacity_ scales both of them in updateColor.
     */
    protected int startOpacity_;
    protected int endOpacity_;
    /**
     * Direction of the gradient; a zero-length vector makes updateColor keep the flat colour
     * written by the base class.
     */
    protected CGPoint vector_;
    
    public CCLayerGradient() {
      endColor_ = new ccColor3B();
      vector_ = new CGPoint();
    }
    
    public ccColor3B endColor() {
      return endColor_;
    }

    public int startOpacity() {
      return startOpacity_;
    }

    public int endOpacity() {
      return endOpacity_;
    }

    public CGPoint vector() {
      return vector_;
    }
    
    public static <T extends CCLayerGradient> T layerWithColor(Class<T> clazz, ccColor4B start, ccColor4B end) {
      CCLayerGradient layer =  NSObject.alloc(clazz);
      layer.initWithColor(start, end);
      return (T)layer;
    }
    
    public static <T extends CCLayerGradient> T layerWithColor(Class<T> clazz, ccColor4B start, ccColor4B end, float v, float h) {
      CCLayerGradient layer =  NSObject.alloc(clazz);
      layer.initWithColor(start, end, v, h);
      return (T)layer;
    }
    
    public void initWithColor(ccColor4B start, ccColor4B end) {
      // Default direction (0, -1).
      initWithColor(start, end, 0.0f, -1.0f);
    }
    
    public void initWithColor(ccColor4B start, ccColor4B end, float v, float h) {
      endColor_.r = end.r;
      endColor_.g = end.g;
      endColor_.b = end.b;

      endOpacity_ = end.a;
      startOpacity_ = start.a;

      vector_.x = v;
      vector_.y = h;

      // Writes into the caller's start object; its alpha is already kept in startOpacity_, and
      // opacity_ becomes 255 so it does not dim the gradient further.
      start.a = 255;
      // Goes through the full-window base init, whose updateColor call reaches this class's
      // override once the buffers exist.
      initWithColor(start);
    }
    
    @Override
    protected void updateColor() {
      super.updateColor();

      // Length of the vector, used to normalise it into u.
      float h = (float)Math.sqrt(vector_.x * vector_.x + vector_.y * vector_.y);
      if (h == 0)
        return;

      double c = Math.sqrt(2.0);
      CGPoint u = CGPointMake(vector_.x / h, vector_.y / h);

      // Compressed Interpolation mode
      float opacityf = opacity_ / 255.0f;
      ccColor4B S = new ccColor4B(color_.r, color_.g, color_.b, (int)(startOpacity_ * opacityf));
      ccColor4B E = new ccColor4B(endColor_.r, endColor_.g, endColor_.b, (int)(endOpacity_ * opacityf));

      // share of the start color at each corner of the quad
      double fa = (c + u.x + u.y) / (2.0 * c);
      // For the default u = (0, -1) with c = 1.414, fa and fb are 0.146 and fc and fd are 0.854,
      // so the bottom corners are mostly end colour and the top corners mostly start colour.
      double fb = (c - u.x + u.y) / (2.0 * c);
      double fc = (c + u.x - u.y) / (2.0 * c);
      double fd = (c - u.x - u.y) / (2.0 * c);

      squareColors[0] = (float)(E.r + (S.r - E.r) * fa);
      squareColors[1] = (float)(E.g + (S.g - E.g) * fa);
      squareColors[2] = (float)(E.b + (S.b - E.b) * fa);
      squareColors[3] = (float)(E.a + (S.a - E.a) * fa);

      squareColors[4] = (float)(E.r + (S.r - E.r) * fb);
      squareColors[5] = (float)(E.g + (S.g - E.g) * fb);
      squareColors[6] = (float)(E.b + (S.b - E.b) * fb);
      squareColors[7] = (float)(E.a + (S.a - E.a) * fb);

      squareColors[8] = (float)(E.r + (S.r - E.r) * fc);
      squareColors[9] = (float)(E.g + (S.g - E.g) * fc);
      squareColors[10] = (float)(E.b + (S.b - E.b) * fc);
      squareColors[11] = (float)(E.a + (S.a - E.a) * fc);

      squareColors[12] = (float)(E.r + (S.r - E.r) * fd);
      squareColors[13] = (float)(E.g + (S.g - E.g) * fd);
      squareColors[14] = (float)(E.b + (S.b - E.b) * fd);
      squareColors[15] = (float)(E.a + (S.a - E.a) * fd);

      // The blend is done in 0 to 255 units, then scaled to the 0 to 1 range GL expects.
      for (int i = 0; i < squareColors.length; i++)
        squareColors[i] /= 255.0f;

      // update colors
      if (colors != null) {
        // Rewinds before the put because the base class's put already advanced the position once.
        colors.position(0);
        colors.put(squareColors); // XXX: there should be easier way
        colors.position(0);
      }
    }
    
    public ccColor3B startColor() {
      return color_;
    }

    public void setStartColor(ccColor3B color) {
      // Start colour is color_ itself, so the base setColor path updates it and refreshes the
      // mesh.
      setColor(color);
    }

    public void setEndColor(ccColor3B color) {
      endColor_.set(color);
      updateColor();
    }

    public void setStartOpacity(int value) {
      startOpacity_ = value;
      updateColor();
    }

    public void setEndOpacity(int value) {
      endOpacity_ = value;
      updateColor();
    }

    public void setVector(float x, float y) {
      vector_.set(x, y);
      updateColor();
    }
    
    public void setVector(CGPoint vector) {
      setVector(vector.x, vector.y);
    }
  }
  
  /**
   * CCMultiplexLayer is a CCLayer with the ability to multiplex its children.
   * Features: <br/>
   * - It supports one or more children<br/>
   * - Only one child is active at a time<br/>
   */
  public static class CCMultiplexLayer extends CCLayer {
    /**
     * Index into layers of the one layer currently attached as a child.
     */
    int enabledLayer;
    ArrayList<CCLayer> layers;
    
    public static CCMultiplexLayer layerWithLayers(CCLayer... layers) {
      CCMultiplexLayer multiplexLayer = new CCMultiplexLayer();
      multiplexLayer.initWithLayers(layers);
      return multiplexLayer;
    }
    
    public void initWithLayers(CCLayer... args) {
      super.init();

      layers = new ArrayList<CCLayer>(5);
      // Copying stops at the first null argument; the capacity of 5 is only an initial size.
      for (int i = 0; i < args.length; i++) {
        if (args[i] == null) {
          break;
        }
        layers.add(args[i]);
      }

      enabledLayer = 0;
      // The first layer is shown at start; with no layers get(0) throws IndexOutOfBoundsException.
      addChild(layers.get(0));
    }
    
    @Override
    public void dealloc() {
      layers.clear();
      super.dealloc();
    }
    
    public void switchTo(int n) {
      // The current layer is detached with cleanup before n is attached; an n outside the list
      // throws from get after the old layer is already removed.
      removeChild(layers.get(enabledLayer), true);
      enabledLayer = n;
      addChild(layers.get(n));
    }

    public void switchToAndReleaseMe(int n) {
      removeChild(layers.get(enabledLayer), true);

      // The list no longer holds the layer just removed.
      layers.set(enabledLayer, null);

      enabledLayer = n;
      addChild(layers.get(n));
    }
  }
  
}
