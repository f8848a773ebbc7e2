/*
 * Keeps one shared cache of textures, created lazily by sharedTextureCache(), keyed by path or by
 * a caller-supplied key. addImage decodes an asset into a Bitmap, wraps it in a CCTexture2D,
 * recycles the bitmap and stores the texture, so later calls with the same key return the cached
 * object. Removal deletes the texture's GL name through the director's GL view before dropping the
 * entry. reloadTextures marks each texture dirty and calls addFile on its key, which decodes the
 * file again into the same texture object.
 */
package com.hg.android.cocos2d;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.support.CCFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class CCTextureCache extends NSObject{
 
	// //////////////////////////////////////////////////
	// Variables
	// //////////////////////////////////////////////////
	private static CCTextureCache	sharedTextureCache;

	/**
	 * Keyed by the normalized path in addImage(String), by the caller's key in addImage(Bitmap,
	 * String), and by the filename as given in addFile.
	 */
	private Hashtable<String, CCTexture2D>	textures_;

	// //////////////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////////////
 
	public static CCTextureCache sharedTextureCache() {
		// textures_ is created in init(), not in the constructor, so init must run before the
		// instance is handed out.
		if (sharedTextureCache == null) {
			sharedTextureCache = new CCTextureCache();
			sharedTextureCache.init();
		}
		return sharedTextureCache;
	}

	private CCTextureCache() {

	}

	/**
	 * Requires an existing shared instance; afterwards the next sharedTextureCache() call builds a
	 * fresh, empty cache.
	 */
	public static void purgeSharedTextureCache() {
		sharedTextureCache.release();
		sharedTextureCache = null;
	}

	@Override
	public void init() {
		textures_ = new Hashtable<String, CCTexture2D>(10);
	}

	@Override
	public String toString() {
		return "<" + getClass() + " = " + hashCode() + " | num of textures = " + textures_.size() + " | keys: " + textures_.keySet() + ">";
	}
 
	@Override
	public void dealloc() {
		
		// Deleting every GL name before clearing the singleton means a later sharedTextureCache()
		// starts empty instead of returning this released instance.
		removeAllTextures();
		sharedTextureCache = null;
		
		super.dealloc();
	}

	public void addImageAsync(int idx, Object target, String filename) {
		throw new UnsupportedOperationException("CCTexture2D:addImage");
	}

	public CCTexture2D addImage(String path) {
		return addImage(path, CCTexture2D.defaultAlphaPixelFormat());
	}

	public CCTexture2D addImage(String path, CCTexture2D.Texture2DPixelFormat format) {

		CCTexture2D texture = null;

		// Cache hits depend on the path returned by ccRemoveHDSuffixFromFile, not on the raw
		// argument.
		path = CCFileUtils.ccRemoveHDSuffixFromFile(path);

		texture = textures_.get(path);

		if (texture == null) {
			String numberStr = path.toLowerCase();
			boolean found = true;
			// The extension test is case-insensitive. PVR paths go to addPVRTCImage, which throws
			// UnsupportedOperationException.
			if (numberStr.endsWith(".pvr") || numberStr.endsWith(".pvr.gz") || numberStr.endsWith(".pvr.ccz")) {
				texture = addPVRTCImage(path);
			} else {
				AssetManager am = ResHandler.getResources().getAssets();
 
				String fullpath = CCFileUtils.fullPathFromRelativePath(path);
				InputStream inputStream;
				Bitmap image;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The requested pixel format chooses the Bitmap config used for decoding.
					options.inPreferredConfig = format.toBitmapConfig();
					inputStream = am.open(fullpath);
					// The inner finally closes the stream even if decoding throws, and errors from
					// close are ignored.
					try {
						image = BitmapFactory.decodeStream(inputStream, null, options);
					} finally {
						try {
							inputStream.close();
						} catch (IOException ignored) {
						}
					}
				} catch (IOException e) {
					// On an IOException nothing is cached and the method returns null.
					CCMacros.CCLOGERROR("cocos2d: Couldn't add image:" + fullpath + "in CCTextureCache", e);
					found = false;
					image = null;
				}
				if (found) {
					texture = new CCTexture2D();
					texture.initWithImage(image);
					// The bitmap is recycled once initWithImage has used it. The cache never keeps
					// the Bitmap.
					image.recycle();
					textures_.put(path, texture);
				}
			}
		}
		return texture;
	}

	public CCTexture2D textureForKey(String key) {
		return textures_.get(key);
	}

	/**
	 * If the key is already present, the cached texture is returned and the given bitmap is
	 * ignored. The bitmap is not recycled here, so the caller still owns it.
	 */
	public CCTexture2D addImage(Bitmap image, String key) {

		CCTexture2D texture = null;

		texture = textures_.get(key);

		if (texture == null) {
			texture = new CCTexture2D();
			texture.initWithImage(image);
			textures_.put(key, texture);
		}
		return texture;
	}
  

	public CCTexture2D addPVRTCImage(String path, int bpp, boolean hasAlpha, int width) {
		throw new UnsupportedOperationException("CCTexture2D:addPVRTCImage");
	}

	public CCTexture2D addPVRTCImage(String filename) {
		throw new UnsupportedOperationException("CCTexture2D:addPVRTCImage");
	}

	public void removeAllTextures() {
		// removeTextureForKey deletes the GL name and removes the entry, so iteration runs over a
		// copy of the keys; the table is cleared afterwards.
		for (String key : new ArrayList<String>(textures_.keySet())) {
			removeTextureForKey(key);
		}
		textures_.clear();
	}

	public void removeUnusedTextures() {
		throw new UnsupportedOperationException("CCTexture2D:removeUnusedTextures");
	}

	public void removeTexture(CCTexture2D tex) {
		if (tex == null) {
			return;
		}

		// Matches by identity and removes only the first key found. The break stops iteration
		// right after the key set changes.
		for (String key : textures_.keySet()) {
			CCTexture2D val = textures_.get(key);
			if (val == tex) {

				CCDirector.sharedDirector().openGLView().gl().glDeleteTextures(1, tex.name_, 0);
							
				textures_.remove(key);
				break;
			}
		}
	}

	public void removeTextureForKey(String key) {
		// A null key or a missing key does nothing.
		if (key == null) {
			return;
		}
		CCTexture2D val = textures_.get(key);
		if( val!=null ) {
			CCDirector.sharedDirector().openGLView().gl().glDeleteTextures(1, val.name_, 0);
			textures_.remove(key);
		}
	}

	public void reloadTextures() {

		// The global loading defaults are saved because the loop overwrites them for each texture,
		// and they are restored after the loop.
		CCTexture2D.TexturePreMultiplied old = CCTexture2D.PreMultipliedAlpha();
		CCTexture2D.Texture2DPixelFormat old2 = CCTexture2D.defaultAlphaPixelFormat();

		for (String key : textures_.keySet()) {

			CCTexture2D texture = textures_.get(key);
			if (null != texture) {
				texture.setIsDirty(true);
			}

			CCTexture2D.setLoadWithPreMultipliedAlpha(texture.preMulitpliedAlhpaValue());
			CCTexture2D.setDefaultAlphaPixelFormat(texture.pixelFormat());

			// Because the texture is now dirty, addFile re-decodes it into the same object and
			// does not insert a new entry.
			sharedTextureCache().addFile(key);
		}

		CCTexture2D.setLoadWithPreMultipliedAlpha(old);
		CCTexture2D.setDefaultAlphaPixelFormat(old2);
	}

 
	/**
	 * First call: no entry, so a new texture is created and stored. Second call: the entry is
	 * clean and is returned unchanged. After reloadTextures: the entry is dirty, so smartUpdate
	 * reloads it in place without calling put.
	 */
	public CCTexture2D addFile(String filename) {
		CCTexture2D tex = null;
		boolean smartUpdate = false;

		// might be already allocated it
		tex = textures_.get(filename);

		if (tex != null) {
			if (!tex.isDirty()) {
				return tex;
			} 
			smartUpdate = true;
		} else {
			tex = new CCTexture2D();
		}
		
		// is dirty --> reload texture
		tex.setIsDirty(false);
		
		Resources res = ResHandler.getResources();
		AssetManager am = res.getAssets();
		String fullpath = CCFileUtils.fullPathFromRelativePath(filename);
		InputStream inputStream;
		Bitmap image;
		try {
			inputStream = am.open(fullpath);
			try {
				// Decodes without BitmapFactory.Options, so no pixel format sets the Bitmap config
				// here.
				image = BitmapFactory.decodeStream(inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		} catch (IOException e) {
			CCMacros.CCLOGERROR("cocos2d: Couldn't add image:" + fullpath + "in CCTextureCache");
			return null;
		}
		
		tex.initWithImage(image);
		
		if (!smartUpdate) {
			textures_.put(filename, tex);
		}
		
		image.recycle();
		return tex;
	}
}
