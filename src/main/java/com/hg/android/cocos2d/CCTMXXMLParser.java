/*
 * Reads a TMX tile map from the Android assets with a SAX parser and turns it into plain data
 * holders: tileset info, layer info, object groups, and map and tile property dictionaries.
 * CCTMXMapInfo.initWithTMXFile creates empty collections and parser state, then parseXMLFile feeds
 * the asset to an inner handler whose startElement, endElement and characters callbacks fill those
 * collections. The callbacks share state kept in the map info: parentElement decides which
 * container a "property" element goes to, and layerAttribs with storingCharacters decide whether
 * text is gathered into currentString and decoded as layer tiles. Tile, image, property and object
 * elements attach to whichever tileset, layer, group or object was added last. An external tileset
 * is parsed by a nested parseXMLFile call that writes into the same map info.
 * CCTMXTilesetInfo.rectForGID maps a global tile id to its pixel rectangle in the tileset image.
 */
package com.hg.android.cocos2d;

import static com.hg.android.CoreGraphics.CGGeometry.CGPointZero;

import android.content.Context;
import android.content.res.AssetManager;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGRect;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.Base64;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.support.CCFileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CCTMXXMLParser
{
	/**
	 * Geometry of one tileset image; firstGid_ is the global id of its first tile, so every tile
	 * id in a layer is matched against it.
	 */
	public static class CCTMXTilesetInfo extends NSObject {
        protected String name_;
        protected int firstGid_;
        protected CGSize tileSize_ = new CGSize();
        protected int spacing_;
        protected int margin_;
        // filename containing the tiles (should be spritesheet / texture atlas)
        protected String sourceImage_;
        // size in pixels of the image
        protected CGSize imageSize_ = new CGSize();
        
        /**
         * Reused by each rectForGID call and returned directly, so a later call overwrites the
         * rectangle an earlier caller got; copy it if it must be kept.
         */
        protected CGRect _rect = new CGRect();
        
        public String name(){ return name_; }
        
        public void setName(String v){ name_ = v;}
        
        public int firstGid(){ return firstGid_; }
        
        public void setFirstGid(int v){ firstGid_ = v;}
        
        public CGSize tileSize(){ return tileSize_; }
        
        public void setTileSize(CGSize v){ tileSize_.set(v);}
        
        public void setTileSize(float width, float height){ tileSize_.set(width, height);}
        
        public int spacing(){ return spacing_; }
        
        public void setSpacing(int v){ spacing_ = v;}
        
        public int margin(){ return margin_; }
        
        public void setMargin(int v){ margin_ = v;}
                
        public String sourceImage(){ return sourceImage_; }
        
        public void setSourceImage(String v){ sourceImage_ = v;}
        
        public CGSize imageSize(){ return imageSize_; }
        
        public void setImageSize(CGSize v){ imageSize_.set(v);}
                
        public void setImageSize(float width, float height){ imageSize_.set(width, height);}
                
        @Override
        public void dealloc()
        {
            super.dealloc();
        }
        
        /**
         * Tiles are numbered row by row, starting at the top left and skipping the margin.
         * Example: image width 100, margin 2, spacing 1, tile 32x32 gives max_x = (100-4+1)/33 =
         * 2; gid firstGid+3 gives x = (3%2)*33+2 = 35 and y = (3/2)*33+2 = 35. imageSize must be
         * set first: if it is zero, max_x is 0 and the integer division throws
         * ArithmeticException.
         */
        public CGRect rectForGID (int gid)
        {
            // The size is copied from tileSize_ on each call because _rect is shared.
            _rect.size.set(tileSize_);
            // Converts the global id into an index within this tileset, starting at 0.
            gid = gid - firstGid_;
            // number of tiles per row in the tileset image
            int max_x = ((int) imageSize_.width - margin_*2 + spacing_) / ((int) tileSize_.width + spacing_);
            _rect.origin.x = (gid % max_x) * (tileSize_.width + spacing_) + margin_;
            _rect.origin.y = (gid / max_x) * (tileSize_.height + spacing_) + margin_;
            return _rect;
        }
                
    }
	
	/**
	 * Data for one tile layer; after its base64 data element is decoded, tiles_ holds one int gid
	 * per cell, read four little-endian bytes at a time.
	 */
	public static class CCTMXLayerInfo extends NSObject {
        protected String name_;
        protected CGSize layerSize_ = new CGSize();
        /**
         * Stays null until endElement decodes a base64 data element for this layer; other
         * encodings never fill it.
         */
        protected int[] tiles_;
        protected boolean visible_;
        /**
         * Range 0 to 255, scaled by the handler from the file's 0.0 to 1.0 value.
         */
        protected int opacity_;
        protected boolean ownTiles_;
        /**
         * Not updated by this parser; init sets it to 100000 and maxGID_ to 0.
         */
        protected int minGID_;
        protected int maxGID_;
        protected NSDictionary properties_;
        protected CGPoint offset_ = new CGPoint();
        
        public String name(){ return name_; }
        
        public void setName(String v){ name_ = v;}
        
        public CGSize layerSize(){ return layerSize_; }
        
        public void setLayerSize(CGSize v){ layerSize_.set(v);}
        
        public void setLayerSize(float width, float height){ layerSize_.set(width, height); }
        
        public int[] tiles(){ return tiles_; }
        
        public void setTiles(int[] v){ tiles_ = v;}
        
        public boolean visible(){ return visible_; }
        
        public void setVisible(boolean v){ visible_ = v;}
        
        public int opacity(){ return opacity_; }
        
        public void setOpacity(int v){ opacity_ = v;}
        
        public boolean ownTiles(){ return ownTiles_; }
        
        public void setOwnTiles(boolean v){ ownTiles_ = v;}
        
        public int minGID(){ return minGID_; }
        
        public void setMinGID(int v){ minGID_ = v;}
        
        public int maxGID(){ return maxGID_; }
        
        public void setMaxGID(int v){ maxGID_ = v;}
        
        public NSDictionary properties(){ return properties_; }
        
        public void setProperties(NSDictionary v){ properties_ = v;}
        
        public CGPoint offset(){ return offset_; }
        
        public void setOffset(CGPoint v){ offset_.set(v);}
        
        public void setOffset(float x, float y){ offset_.set(x, y);}
        
        /**
         * Must run before the layer is used, because it creates the properties dictionary that
         * property elements write into; the handler calls it right after construction.
         */
        @Override
        public void init()
        {
            super.init();
            ownTiles_ = true;
            // Starts with minGID above maxGID, so the range is empty until something sets it.
            minGID_ = 100000;
            maxGID_ = 0;
            setName(null);
            tiles_ = null;
            setOffset(CGPointZero);
            setProperties(new NSDictionary());
        }

        @Override
        public void dealloc()
        {
            super.dealloc();
        }
    }
	
	/**
	 * Both the parse result and the SAX state: the counters and flags below are read and written
	 * across separate callbacks, including those of nested external-tileset parses.
	 */
	public static class CCTMXMapInfo extends NSObject {
        // map orientation
        protected int orientation_;
        // map width & height
        protected CGSize mapSize_ = new CGSize();
        
        // tiles width & height
        protected CGSize tileSize_ = new CGSize();
        
        // Layers
        ArrayList<CCTMXLayerInfo> layers_;
        
        // tilesets
        ArrayList<CCTMXTilesetInfo> tilesets_;
        // tiles properties
        NSDictionary tileProperties_;
        // tmx filename
        protected String filename_;
        // object groups
        ArrayList<CCTMXObjectGroup> objectGroups_;
        
        // the layer attribs
        protected int layerAttribs;
        // element that currently receives parsed properties
        protected int parentElement;
        // if it is storing characters now
        protected boolean storingCharacters;
        // gid of the current tile (used when Tile Properties)
        protected int parentGID_;
        // first gid given by the map for an external tileset file
        private int externalFirstGid_;
        // Map properties
        NSDictionary properties_;
        
        /**
         * Collects base64 text while storingCharacters is true; emptied after each data element is
         * decoded.
         */
        protected StringBuffer currentString;
        
        public int orientation(){ return orientation_; }
        
        public void setOrientation(int v){ orientation_ = v;}
                
        public CGSize mapSize(){ return mapSize_; }
        
        public void setMapSize(CGSize v){ mapSize_.set(v);}
        
        public void setMapSize(float width, float height){ mapSize_.set(width, height);}
        
        public CGSize tileSize(){ return tileSize_; }
        
        public void setTileSize(CGSize v){ tileSize_.set(v);}
        
        public void setTileSize(float width, float height){ tileSize_.set(width, height);}
                
        public ArrayList<CCTMXLayerInfo> layers(){ return layers_; }
        
        public void setLayers(ArrayList<CCTMXLayerInfo> v){ layers_ = v;}
                
        public ArrayList<CCTMXTilesetInfo> tilesets(){ return tilesets_; }
        
        public void setTilesets(ArrayList<CCTMXTilesetInfo> v){ tilesets_ = v;}
        
        public String fileName(){ return filename_; }
        
        public void setFileName(String v){ filename_ = v; }
        
        public ArrayList<CCTMXObjectGroup> objectGroups(){ return objectGroups_; }
        
        public void setObjectGroups(ArrayList<CCTMXObjectGroup> v){ objectGroups_ = v; }
        
        public NSDictionary properties(){ return properties_; }
        
        public void setProperties(NSDictionary v){ properties_ = v; }
        
        public NSDictionary tileProperties(){ return tileProperties_; }
        
        public void setTileProperties(NSDictionary v){ tileProperties_ = v; }
                
        /**
         * Allocates through NSObject.alloc so the returned object has the subclass type, then
         * parses at once; the whole file has been read by the time this returns.
         */
        public static <T extends CCTMXMapInfo> T formatWithTMXFile(Class<T> cls, String tmxFile)
        {
        	T ret = NSObject.alloc(cls);
            ret.initWithTMXFile(tmxFile);
            return ret;
        }
        
        /**
         * The order matters: the collections and parser state must exist before parseXMLFile,
         * because the callbacks write into them. layerAttribs starts at 1, the value of
         * TMXLayerAttribNone.
         */
        public void initWithTMXFile(String tmxFile)
        {
            super.init();
            setTilesets(new ArrayList<CCTMXTilesetInfo>(4));
            setLayers(new ArrayList<CCTMXLayerInfo>(4));
            setFileName(tmxFile);
            setObjectGroups(new ArrayList<CCTMXObjectGroup>(4));
            setProperties(new NSDictionary());
            setTileProperties(new NSDictionary());
            currentString = new StringBuffer(1024);
            storingCharacters = false;
            layerAttribs = 1;
            parentElement = TMXPropertyNone;
            
            // Parsing is synchronous; if it fails, the error is logged and the collections keep
            // whatever was added before the failure.
            parseXMLFile(filename_);
        }

        /**
         * Empties the three lists before the base class teardown.
         */
        @Override
        public void dealloc()
        {
            tilesets_.clear();
            layers_.clear();
            objectGroups_.clear();
            super.dealloc();
        }
                
        /**
         * Opens the file from the app's assets in buffered mode and parses it with a new SAX
         * parser and handler. Any exception, such as a missing asset, bad XML or a
         * NumberFormatException from a required attribute, goes to parseErrorOccurred and is not
         * rethrown. This method is also re-entered from startElement for external tilesets.
         */
        protected void parseXMLFile(String filename)
        {
        	InputStream inStream = null;
           	SAXParser saxParser = null;
        	
        	try {
           		Context context = ResHandler.getContext();
        		// Collapses doubled slashes, as can arise from joining a directory with "/" and a
        		// name, before the asset lookup.
        		filename = filename.replace("//", "/");
				inStream = context.getAssets().open(filename, AssetManager.ACCESS_BUFFER);
            	 SAXParserFactory saxPF = SAXParserFactory.newInstance();
                 saxParser = saxPF.newSAXParser();
                 saxParser.parse(inStream, new SAXDefaultHandler());
			} catch (Exception e) {
				parseErrorOccurred(saxParser, e);
			}finally{
				// If the asset could not be opened, inStream is null and the resulting
				// NullPointerException is swallowed here.
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
        }

        /**
         * Overridable error hook; parser is null when the failure came before the parser was
         * created.
         */
        public void parseErrorOccurred(SAXParser parser, Exception parseError)
        {
            CCMacros.CCLOG( "cocos2d: Error on XML Parse: " + parseError.getMessage());
            parseError.printStackTrace();
        }
           
        /**
         * A non-static inner class, so it writes straight into the enclosing map info; a nested
         * parse uses a new handler but keeps all state in that same object.
         */
        private class SAXDefaultHandler extends DefaultHandler
        {
            @Override
			public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                // Matching uses the lower-cased qName; localName is empty here.
                name = name.toLowerCase();
                // A version other than "1.0" is only logged; parsing goes on.
                if( "map".equals(name) ) {
                    String version = attributes.getValue("version");
                    if( !"1.0".equals(version) )
                    	CCMacros.CCLOG( "cocos2d: TMXFormat: Unsupported TMX version: " + version);
                    
                    // An unknown orientation leaves orientation_ unchanged and the log prints that
                    // unchanged int value.
                    String orientationStr = attributes.getValue("orientation");
                    if( "orthogonal".equals(orientationStr) )
                        orientation_ = CCTMXTiledMap.CCTMXOrientationOrtho;
                    else if ("isometric".equals(orientationStr))
                        orientation_ = CCTMXTiledMap.CCTMXOrientationIso;
                    else if ("hexagonal".equals(orientationStr))
                        orientation_ = CCTMXTiledMap.CCTMXOrientationHex;
                    else
                    	CCMacros.CCLOG( "cocos2d: TMXFomat: Unsupported orientation: " + orientation_);
                    
                    // These four attributes are required: Integer.parseInt(null) throws
                    // NumberFormatException, which ends the parse through parseErrorOccurred.
                    mapSize_.width = Integer.parseInt(attributes.getValue("width"));
                    mapSize_.height = Integer.parseInt(attributes.getValue("height"));
                    tileSize_.width = Integer.parseInt(attributes.getValue("tilewidth"));
                    tileSize_.height = Integer.parseInt(attributes.getValue("tileheight"));
                    
                    // The parent element is now "map"
                    parentElement = TMXPropertyMap;
                    
                }else if ("tileset".equals(name)){
                    // A "source" attribute marks an external tileset file whose path is resolved
                    // against the map file's directory.
                    String externalTilesetFilename = attributes.getValue("source");
                    if (externalTilesetFilename != null){
                        // Tileset file is relative to the map file, so prepend the map file's directory
                        String dir = CCFileUtils.stringByDeletingLastPathComponent(filename_);  // Directory of map file
                        externalTilesetFilename = dir + "/" + externalTilesetFilename;  // Relative to map file
                        // Remembered so that the nested parse can fall back on it when the
                        // external file's tileset element has no firstgid attribute.
                        externalFirstGid_ = Integer.parseInt(attributes.getValue("firstgid"));
                        
                        // Tileset File
                        parseXMLFile(externalTilesetFilename);
                    }else{
                        // Inline tileset, or the root tileset element of an external file during
                        // the nested parse.
                        CCTMXTilesetInfo tileset = new CCTMXTilesetInfo();
                        tileset.setName( attributes.getValue("name"));
                        String tilesetFirstGid = attributes.getValue("firstgid");
                        // Example: the map has source="t.tsx" firstgid="17" and t.tsx's tileset
                        // has no firstgid, so the tileset gets firstGid 17.
                        tileset.setFirstGid( tilesetFirstGid != null ? Integer.parseInt(tilesetFirstGid) : externalFirstGid_);
                        String tilesetSpacing = attributes.getValue("spacing");
                        if( tilesetSpacing != null)
                            tileset.setSpacing( Integer.parseInt(tilesetSpacing));
                        String tilesetMargin = attributes.getValue("margin");
                        if( tilesetMargin != null)
                            tileset.setMargin( Integer.parseInt(tilesetMargin));
                        // Per-tileset tile size, separate from the map's tileSize_.
                        CGSize s = new CGSize();
                        s.width = Integer.parseInt(attributes.getValue("tilewidth"));
                        s.height = Integer.parseInt(attributes.getValue("tileheight"));
                        tileset.setTileSize(s);
                        
                        // Later tile and image elements attach to the last tileset added here.
                        tilesets_.add(tileset);                    
                    }
                }else if ("tile".equals(name)){
                    // Attaches to the last tileset; throws IndexOutOfBoundsException if no tileset
                    // has been added yet.
                    CCTMXTilesetInfo info = tilesets_.get(tilesets_.size() - 1);
                    NSDictionary<String, String> dict = new NSDictionary<String, String>();
                    // Converts the tileset-local id to a global one: firstGid 17 and id 3 give 20,
                    // stored under key "20".
                    parentGID_ = info.firstGid() + Integer.parseInt(attributes.getValue("id"));
                    // The empty dictionary is registered now so that the property elements that
                    // follow can fill it by the same key.
                    tileProperties_.setObject(String.valueOf(parentGID_), dict);
                    parentElement = TMXPropertyTile;
                }else if ("layer".equals(name)){	
                    // init is required so that the layer has a properties dictionary and a zero
                    // offset.
                    CCTMXLayerInfo layer = new CCTMXLayerInfo();
                    layer.init();
                    layer.setName( attributes.getValue("name"));
                    
                    CGSize s = new CGSize();
                    s.width = Integer.parseInt( attributes.getValue("width"));
                    s.height = Integer.parseInt( attributes.getValue("height"));
                    layer.setLayerSize(s);
                    
                    // Visible unless the attribute is exactly "0"; a missing attribute means
                    // visible.
                    layer.setVisible(!"0".equals(attributes.getValue("visible")));
                    
                    // Truncated when scaled: "0.5" gives (int)127.5 = 127; no attribute gives 255.
                    if( attributes.getValue("opacity") != null)
                        layer.setOpacity((int)(255 * Float.parseFloat(attributes.getValue("opacity"))));
                    else
                        layer.setOpacity(255);
                    
                    
                    // Raw integer offsets taken as given, with 0 when absent.
                    int x = 0;
                    String xStr = attributes.getValue("x");
                    if( xStr != null)
                        x = Integer.parseInt(xStr);
                    
                    int y = 0;
                    String yStr = attributes.getValue("y");
                    if( yStr != null)
                        y = Integer.parseInt(yStr);
                    layer.setOffset( x, y);
                    
                    // Later data and property elements go to the last layer added here.
                    layers_.add(layer);
                    
                    // The parent element is now "layer"
                    parentElement = TMXPropertyLayer;
                }else if ("objectgroup".equals(name)){
                    // init is required so that the group's properties and objects collections
                    // exist.
                    CCTMXObjectGroup objectGroup = new CCTMXObjectGroup();
                    objectGroup.init();
                    objectGroup.setGroupName( attributes.getValue("name"));
                    
                    // Group offsets are given in tiles and stored in pixels: x="2" with tile width
                    // 32 gives 64.
                    float x = 0;
                    String xStr = attributes.getValue("x");
                    if( xStr != null)
                        x = Integer.parseInt(xStr) * tileSize_.width;
                    
                    float y = 0;
                    String yStr = attributes.getValue("y");
                    if( yStr != null)
                        y = Integer.parseInt(yStr) * tileSize_.height;
                    // Each object in the group adds this pixel offset to its x and y.
                    objectGroup.setPositionOffset(x, y);
                    
                    objectGroups_.add(objectGroup);
                    
                    // The parent element is now "objectgroup"
                    parentElement = TMXPropertyObjectGroup;
                    
                }else if ("image".equals(name)){
                    // Sets the image of the last tileset added; throws IndexOutOfBoundsException
                    // if there is none.
                    CCTMXTilesetInfo tileset = tilesets_.get(tilesets_.size() - 1);
                    
                    // build full path
                    String imagename = attributes.getValue("source");
                    // The directory comes from filename_, the map file, even while a nested
                    // external tileset file is being parsed.
                    String dir = CCFileUtils.stringByDeletingLastPathComponent(filename_);  // Directory of map file
                    imagename = dir + "/" + imagename;  //Relative to map file
                    
                    // Only the path is recorded; imageSize is not set by this element.
                    tileset.setSourceImage( CCFileUtils.fixPath(imagename) );
                }else if ("data".equals(name)){
                    // Only base64 turns on text capture; data in other encodings is ignored here,
                    // so tiles_ stays null.
                    String encoding = attributes.getValue("encoding");
                    String compression = attributes.getValue("compression");
                    
                    if( "base64".equals(encoding) ) {
                        layerAttribs |= TMXLayerAttribBase64;
                        storingCharacters = true;
                        
                        // Any compression value other than "gzip" sets no flag, so the decoded
                        // bytes are read as raw gids.
                        if( "gzip".equals(compression) )
                            layerAttribs |= TMXLayerAttribGzip;
                    }
                }else if ("object".equals(name)){
                    // Attaches to the last object group; throws IndexOutOfBoundsException if there
                    // is none.
                    CCTMXObjectGroup objectGroup = objectGroups_.get (objectGroups_.size() - 1);
                    
                    NSDictionary<String, Object> dict = new NSDictionary<String, Object>();
                    
                    // Add the name to the dictionary
                    String objectName = attributes.getValue("name");
                    if (objectName != null) {
						dict.setObject("name", objectName);
					}
                    
                    // Add the type to the dictionary
                    String objectType = attributes.getValue("type");
                    if (objectType != null) {
						dict.setObject("type", objectType);
					}
                    
                    // Add the x and y to the dictionary
                    dict.setObject("x", Integer.parseInt(attributes.getValue("x")) + (int) objectGroup.positionOffset().x);
                    // x and y are required integers (NumberFormatException otherwise); the group's
                    // pixel offset is added to each.
                    int objectY = Integer.parseInt(attributes.getValue("y")) + (int) objectGroup.positionOffset().y;
                    // A missing height counts as 0, so the object reduces to a point for the flip
                    // below.
                    String heightStr = attributes.getValue("height");
                    int objectHeight = 0;
                    if( heightStr != null)
                    	objectHeight = Integer.parseInt(heightStr);
                    // translate tiled objects to cocos2d coordinate system
                    objectY = (int) mapSize_.height * (int) tileSize_.height - objectY - objectHeight;
                    dict.setObject("y", objectY);
                    
                    // Add the width and height to the dictionary
                    String widthStr = attributes.getValue("width");
                    // A missing width is stored as 0, like height.
                    int objectWidth = 0;
                    if( widthStr != null)
                    	objectWidth = Integer.parseInt(widthStr);
                    dict.setObject("width", objectWidth);
                    dict.setObject("height", objectHeight);
                    
                    
                    
                    // Add the object to the objectGroup
                    objectGroup.objects().add(dict);
                    
                    // The parent element is now "object"
                    parentElement = TMXPropertyObject;
                }else if ("property".equals(name)){
                    
                	// Chooses the target container from parentElement, which the last opened map,
                	// layer, objectgroup, object or tile element set.
                	if ( parentElement == TMXPropertyNone ){
                        
                        CCMacros.CCLOG("TMX tile map: Parent element is unsupported. Cannot add property named '" +attributes.getValue("name") + "' with value '" + attributes.getValue("value") + "'");
                        
                    } else if ( parentElement == TMXPropertyMap ) {
                        
                        // The parent element is the map
                        properties_.setObject( attributes.getValue("name"), (Object)attributes.getValue("value"));
                        
                    } else if ( parentElement == TMXPropertyLayer ) {
                        
                        // The parent element is the last layer
                        CCTMXLayerInfo layer = layers_.get(layers_.size()-1);
                        // Add the property to the layer
                        layer.properties().setObject( attributes.getValue("name"), attributes.getValue("value"));
                        
                    } else if ( parentElement == TMXPropertyObjectGroup ) {
                        
                        // The parent element is the last object group
                        CCTMXObjectGroup objectGroup = objectGroups_.get(objectGroups_.size()-1);
                        // Stored with the group's properties, not with any object's dictionary.
                        objectGroup.properties().setObject( attributes.getValue("name"), attributes.getValue("value"));
                        
                    } else if ( parentElement == TMXPropertyObject ) {
                        
                        // The parent element is the last object
                    	CCTMXObjectGroup objectGroup = objectGroups_.get(objectGroups_.size()-1);
                        // Objects are stored as dictionaries, so the last one is cast back to hold
                        // the property.
                        @SuppressWarnings("unchecked")
						NSDictionary<Object, Object> dict = (NSDictionary<Object, Object>)objectGroup.objects().get(objectGroup.objects().size()-1);
                        
                        // Add the property to the object
                        dict.setObject( attributes.getValue("name"), attributes.getValue("value"));
                        
                    } else if ( parentElement == TMXPropertyTile ) {  
                        
                        // Found by the string key that the "tile" branch registered for
                        // parentGID_.
                        @SuppressWarnings("unchecked")
						NSDictionary<Object, Object> dict = (NSDictionary<Object, Object>) tileProperties_.objectForKey(String.valueOf(parentGID_));
                        dict.setObject(attributes.getValue("name"), attributes.getValue("value"));
                    }
                }
            }
            
            /**
             * Only the end of data does real work; the other branches reset parentElement so that
             * later properties are not attached to a closed element.
             */
            @Override
			public void endElement(String uri, String localName, String name) throws SAXException {
                
                name = name.toLowerCase();
                
                // Runs only when the data was base64, so currentString holds the layer text; the
                // gids go to the last layer added.
                if ("data".equals(name) && (layerAttribs & TMXLayerAttribBase64) != 0){	
                    storingCharacters = false;
                    
                    CCTMXLayerInfo layer = layers_.get (layers_.size() - 1);
                    
                    // Decoded with flags 0; a null result is logged and the layer keeps null
                    // tiles.
                    byte[] buffer = Base64.decode(currentString.toString(), 0);
                    // Cleared before the checks so that a failed decode leaves no text for the
                    // next data element.
                    currentString.delete(0, currentString.length());
                    
                    if( buffer == null ) {
                        CCMacros.CCLOG( "cocos2d: TiledMap: decode data error");
                        return;
                    }
                    
                    // The gzip flag comes from the data element's compression attribute.
                    if( (layerAttribs & TMXLayerAttribGzip) != 0 ) {
                    	
                    	GZIPInputStream gzipStream = null;
                        ByteArrayOutputStream byteArrayOS = null;
                        byte[] deflated = null;
                        try {
                            // Inflates byte by byte into a growable buffer; any IOException leaves
                            // deflated null, which is logged below.
                            gzipStream = new GZIPInputStream(new ByteArrayInputStream(buffer));

                            byteArrayOS = new ByteArrayOutputStream(1024);
                            try {
								while (gzipStream.available() != 0) {
								    byteArrayOS.write(gzipStream.read());
								}
								deflated = byteArrayOS.toByteArray();
							} catch (IOException e) {
							}
                        } catch (IOException e) {
                        }finally{
                        	// Either stream may be null if construction failed; the resulting
                        	// exceptions are swallowed.
                        	try {
								gzipStream.close();
							} catch (Exception e) {
							}
                        	try {
								byteArrayOS.close();
							} catch (Exception e) {
							}
                        }
                        
                        if( deflated == null ) {
                            CCMacros.CCLOGERROR( "cocos2d: TiledMap: inflate data error");
                            return;
                        }
                        
                        // Each gid takes four little-endian bytes: 05 00 00 00 is 5 and 01 02 00
                        // 00 is 0x0201 = 513; the array length is bytes/4.
                        int len = deflated.length;
                        int t[] = new int[len / 4];
                        for( int i=0; i < deflated.length; i+=4 ){
                            int loc = i/4;
                            
                            // The sign adjustment and the 0xff mask both give the unsigned value
                            // of the lowest byte.
                            int a = deflated[i];
                            if( a < 0 )
                                a += 256;
                            
                            t[loc] = a & 0xff;
                            t[loc] |= (deflated[i+1] & 0xff) << 8;
                            t[loc] |= (deflated[i+2] & 0xff) << 16;
                            t[loc] |= (deflated[i+3] & 0xff) << 24;
                        }
                        
                        layer.setTiles( t);
                        
                    } else {
                        
                        // Uncompressed base64 data uses the same little-endian packing of four
                        // bytes per gid.
                        int        len = buffer.length;
                        int t[] = new int[len / 4];
                        for( int i=0; i < len; i+=4 ){
                            int loc = i/4;
                            
                            int a = buffer[i];
                            if( a < 0 )
                                a += 256;
                            
                            t[loc] = a & 0xff;
                            t[loc] |= (buffer[i+1] & 0xff) << 8;
                            t[loc] |= (buffer[i+2] & 0xff) << 16;
                            t[loc] |= (buffer[i+3] & 0xff) << 24;

                        }
                        
                        layer.setTiles( t);
                    }

                    // Clears the buffer again on the success path, so it is empty for the next
                    // layer.
                    currentString.delete(0, currentString.length());
                    
                } else if ("map".equals(name)) {
                    // The map element has ended
                    parentElement = TMXPropertyNone;
                } else if ("layer".equals(name)) {
                    // The layer element has ended
                    parentElement = TMXPropertyNone;
                } else if ("objectgroup".equals(name)) {
                    // The objectgroup element has ended
                    parentElement = TMXPropertyNone;
                } else if ("object".equals(name)) {
                    // The object element has ended
                    parentElement = TMXPropertyNone;
                }
                
            }
            
            /**
             * SAX may deliver one text node over several calls, so the pieces are appended, and
             * only while a base64 data element is open.
             */
            @Override
			public void characters(char[] ch, int start, int len) throws SAXException {
                
                if (storingCharacters){
                    currentString.append(ch, start, len);
                }
            }
        }
    }

	/** TMX parse attributes */
	public static final int TMXPropertyNone = 0;
    /**
     * Values of parentElement; each names the kind of element that receives the next property.
     */
    public static final int TMXPropertyMap = 1;
    public static final int TMXPropertyLayer = 2;
    public static final int TMXPropertyObjectGroup = 3;
    public static final int TMXPropertyObject = 4;
    public static final int TMXPropertyTile = 5;

    
	/** TMX parse layer attributes */
    public static final int TMXLayerAttribNone  = 1 << 0;
	/**
	 * Bit flags OR-ed into layerAttribs, whose starting value is TMXLayerAttribNone (bit 0).
	 */
	public static final int TMXLayerAttribBase64  = 1 << 1;
	public static final int TMXLayerAttribGzip   =  1 << 2;
}
