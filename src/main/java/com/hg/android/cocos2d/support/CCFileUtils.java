package com.hg.android.cocos2d.support;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCMacros;
import com.hg.android.cocos2d.ccConfig;

import java.io.IOException;
import java.io.InputStream;

public class CCFileUtils {

	public static InputStream ccLoadFileIntoMemory(String filePath) {
		// Not implemented, always returns null
		return null;
	}
	
	
	/**
	 * Returns the HD variant's asset path when retina support is on and the content scale is not
	 * 1, and the path unchanged otherwise or when no HD asset opens. Example: "img/a.png" tries
	 * "img/a" + suffix + ".png".
	 */
	public static String getDoubleResolutionImage(String path) {
		String ret = path;
		
	    if (ccConfig.CC_RETINA_DISPLAY_SUPPORT) {
	    	float scaleFactor = CCMacros.CC_CONTENT_SCALE_FACTOR();            
	    
	        if (scaleFactor != 1.0f)
	        {
	            // Look for the HD variant in the assets
	        	String extension;
	        	String pathWithoutExtension =  CCFileUtils.stringByDeletingPathExtension(path);
	        	String fullName = pathWithoutExtension;
	        	String path2 =  CCFileUtils.lastPathComponent(pathWithoutExtension);
	        	
	        	// Does the filename already carry the HD suffix?
	        	if (path2.contains(ccConfig.CC_RETINA_DISPLAY_FILENAME_SUFFIX)) {
	        		// Log message and use the image with HD resolution
	        		CCMacros.CCLOG("cocos2d: WARNING Filename(" + path2 + ") already has the suffix " + ccConfig.CC_RETINA_DISPLAY_FILENAME_SUFFIX + ". Using it.");
	        		ret = path;
	        	} else {
	        		extension = CCFileUtils.pathExtension(path);
	        		
	        		if (extension.equals(".ccz") || extension.equals(".gz")) {
	        	            // All ccz / gz files should be in the format filename.xxx.ccz
	                        // so we need to pull off the .xxx part of the extension as well
	                        fullName = CCFileUtils.pathExtension(pathWithoutExtension);
	                        extension = fullName + extension;
	                        fullName = CCFileUtils.stringByDeletingPathExtension(pathWithoutExtension);
	        		}
	        		
	        		String fullName2 = fullName + ccConfig.CC_RETINA_DISPLAY_FILENAME_SUFFIX;
	        		String whole = fullName2 + extension;
	        		
	        		InputStream stream = null;
	        		try {
	        			// Opening the asset only checks that it exists. The stream is closed right
	        			// away and only the name is kept.
	        			stream = ResHandler.getResources().getAssets().open(whole);
	        			ret = whole;
	        		} catch (IOException e) {
	        			CCMacros.CCLOG("cocos2d: CCFileUtils: Warning HD file not found: " + (whole));
	        		} finally {
	        			try {
	        				stream.close();
	        			} catch (Exception e) {}
	        		}
	        	}
	        }
	    }
	    return ret;
	}
	
	/**
	 * The HD lookup runs on the path as given, and fixPath then normalises whichever name was
	 * chosen.
	 */
	public static String fullPathFromRelativePath(String relPath) {
		String ret = relPath;
		ret = CCFileUtils.getDoubleResolutionImage(ret);
		ret = CCFileUtils.fixPath(ret);
		return ret;
	}
	
	/**
	 * Removes every occurrence of the HD suffix from the last path component, and only when retina
	 * support is on and the scale is not 1.
	 */
	public static String ccRemoveHDSuffixFromFile(String path) {
	    String ret = path;
	    
	    if (ccConfig.CC_RETINA_DISPLAY_SUPPORT) {
	        float scaleFactor = CCMacros.CC_CONTENT_SCALE_FACTOR();

	        if ( scaleFactor != 1.0f) {
	            String filename = CCFileUtils.lastPathComponent(path);
	            if (filename.contains(ccConfig.CC_RETINA_DISPLAY_FILENAME_SUFFIX)) {
	                CCMacros.CCLOG("cocos2d: Filename(" + (path) + ") contains " + (ccConfig.CC_RETINA_DISPLAY_FILENAME_SUFFIX) + " suffix. Removing it. See cocos2d issue #1040");
	                String newFile = filename.replace(ccConfig.CC_RETINA_DISPLAY_FILENAME_SUFFIX, "");
	                String slash = "/";
	                String pathWithoutFilename = CCFileUtils.stringByDeletingLastPathComponent(path);
	                ret = pathWithoutFilename + (newFile.startsWith(slash) ? newFile.substring(1) : newFile);
	            }
	        }
	    }
	    return ret;	
	}
	
	// The returned component keeps its leading slash
	public static String lastPathComponent(String path) {
		// Backslashes are turned into slashes first so both count as separators. Example:
		// "a\b.png" gives "/b.png".
		path = path.replace("\\", "/");
		
		if (path.contains("/")) {
			int index = path.lastIndexOf("/");
			return path.substring(index, path.length());
		}
		return path;
	}

	/**
	 * Deletes the last path component from the given path, keeping the trailing slash.
	 * Returns an empty string if the path contains no slash.
	 */
	public static String stringByDeletingLastPathComponent(String path) {
		path = path.replace("\\", "/");
		
		if (path.contains("/")) {
			int index = path.lastIndexOf("/");
			return path.substring(0, index+1);
		}
		return "";
	}
	
	/**
	 * Cuts at the last dot anywhere in the path, so "dir.x/file" becomes "dir".
	 */
	public static String stringByDeletingPathExtension(String path) {
		if (path.contains(".")) {
			int index = path.lastIndexOf(".");
			return path.substring(0, index);
		}
		return path;
	}

	/**
	 * Returns the path’s extension including the leading dot, or an empty string if there is no extension.
	 */
	public static String pathExtension(String path) {
		if (path.contains(".")) {
			int index = path.lastIndexOf(".");
			// Example: "a.pvr.ccz" gives ".ccz".
			return path.substring(index, path.length());
		}
		return "";
	}
	
	/**
	 * With "..", the path is rebuilt from the last segment backwards: each ".." drops itself and
	 * the segment before it, and "." segments are dropped. Example: "a/b/../c.png" and
	 * "a/b//../c.png" become "a/c.png". Without "..", only "//" is collapsed.
	 */
	public static String fixPath(String path) {
		if (path.contains("..")) {
			String[] splitted = path.replace("//", "/").split("/");
			String ret = splitted[splitted.length-1]; 
			// Starts at the second-to-last segment because the last one seeds ret.
			int skip = 0;
			for (int i=splitted.length-1; --i >= 0; ) {
				if (splitted[i].equals("..")) {
					// skip the parent component as well
					skip++;
					continue;
				}
				if (!splitted[i].equals(".")) {
					if (skip > 0) {
						skip--;
					} else {
						ret = splitted[i] + "/" + ret;
					}
				}
			}
			return ret;
		} else {
			return path.replace("//", "/");
		}
	}
}
