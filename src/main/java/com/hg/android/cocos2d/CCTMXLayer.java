package com.hg.android.cocos2d;

import android.opengl.GLES10;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * CCTMXLayer represents the TMX layer.
 *
 * It is a subclass of CCSpriteBatchNode.
 */
public class CCTMXLayer extends CCSpriteBatchNode {
    // name of the layer
    protected String layerName_;
    // TMX Layer supports opacity
    
    public int opacity_;

    // min and max GID rendered by the layer
    public int minGID_;
    public int maxGID_;

    // Size of the layer in tiles
    protected CGGeometry.CGSize layerSize_ = new CGGeometry.CGSize();
    // Size of the map's tile (could be different from the tile's size)
    protected CGGeometry.CGSize mapTileSize_ = new CGGeometry.CGSize();
    // pointer to the map of tiles
    protected int[] tiles_;
    // Tile set information for the layer
    protected CCTMXXMLParser.CCTMXTilesetInfo tileset_;
    // Layer orientation, which is the same as the map orientation
    protected int layerOrientation_;
    // properties from the layer. They can be added using Tiled
    protected NSDictionary properties_;

    // used for optimization

    protected CCSprite reusedTile_;
    // Optimization: sorted array of tiles
    protected TreeSet<Integer> atlasIndexArray_;
    protected boolean useAutomaticVertexZ_;
    
    protected int vertexZvalue_;
    protected float alphaFuncValue_;

    /**
     * name of the layer
     */
    public String layerName(){
    	return layerName_;
    }
    public void setLayerName(String layerName) {
        this.layerName_ = layerName;
    }

    /**
     * Size of the layer in tiles
     */
    public CGGeometry.CGSize layerSize(){
    	return layerSize_;
    }
    public void setLayerSize(CGGeometry.CGSize layerSize) {
        this.layerSize_.width = layerSize.width;
        this.layerSize_.height = layerSize.height;
    }
    public void setLayerSize(float width, float height) {
        this.layerSize_.width = width;
        this.layerSize_.height = height;
    }

    /**
     * Size of the map's tile (could be different from the tile's size)
     */
    public CGGeometry.CGSize mapTileSize(){
    	return mapTileSize_;
    }
    public void setMapTileSize(CGGeometry.CGSize mapTileSize) {
        this.mapTileSize_.width = mapTileSize.width;
        this.mapTileSize_.height = mapTileSize.height;
    }
    public void setMapTileSize(float width, float height) {
        this.mapTileSize_.width = width;
        this.mapTileSize_.height = height;
    }

    /**
     * pointer to the map of tiles
     */
    public int[] tiles(){
    	return tiles_;
    }
    public void setTiles(int[] tiles) {
        this.tiles_ = tiles;
    }

    /**
     * Tile set information for the layer
     */
    public CCTMXXMLParser.CCTMXTilesetInfo tileset(){
    	return tileset_;
    }
    public void setTileset(CCTMXXMLParser.CCTMXTilesetInfo tileset) {
        this.tileset_ = tileset;
    }

    /**
     * Layer orientation, which is the same as the map orientation
     */
    public int layerOrientation(){
    	return layerOrientation_;
    }
    public void setLayerOrientation(int layerOrientation) {
        this.layerOrientation_ = layerOrientation;
    }

    /**
     * properties from the layer. They can be added using Tiled
     */
    public NSDictionary properties(){
    	return properties_;
    }
    public void setProperties(NSDictionary properties) {
        this.properties_ = properties;
    }

    /**
     * creates a CCTMXLayer with an tileset info, a layer info and a map info
     */
    public static<T extends CCTMXLayer> T layerWithTilesetInfo(Class<T> cls, CCTMXXMLParser.CCTMXTilesetInfo tilesetInfo, CCTMXXMLParser.CCTMXLayerInfo layerInfo, CCTMXXMLParser.CCTMXMapInfo mapInfo)
    {
    	T o = NSObject.alloc(cls);
    	((CCTMXLayer)o).initWithTilesetInfo(tilesetInfo, layerInfo, mapInfo);
    	return o;
    }

    /**
     * initializes a CCTMXLayer with a tileset info, a layer info and a map info
     */
    public void initWithTilesetInfo(CCTMXXMLParser.CCTMXTilesetInfo tilesetInfo, CCTMXXMLParser.CCTMXLayerInfo layerInfo, CCTMXXMLParser.CCTMXMapInfo mapInfo) {
        // capacity estimate: 35% of the tiles plus one
        CGGeometry.CGSize size = layerInfo.layerSize();
        // A 10 x 10 layer asks for 100 * 0.35 + 1 = 36 quads; the int cast in the super call
        // truncates the fraction. The atlas has to grow past this when more tiles are added.
        float totalNumberOfTiles = size.width * size.height * 0.35f + 1;
        // With no tileset the batch node starts with a null texture, so setupTiles must not be
        // called in that case.
        CCTexture2D tex = (tilesetInfo != null) ? CCTextureCache.sharedTextureCache().addImage(tilesetInfo.sourceImage()) : null;
        
        super.initWithTexture(tex, (int)totalNumberOfTiles);

        setLayerName(layerInfo.name());
        layerSize_.set(layerInfo.layerSize());
        // The array is not copied here, so setTileGID and removeTileAt write into whatever array
        // tiles() returned.
        tiles_ = layerInfo.tiles();
        minGID_ = layerInfo.minGID();
        maxGID_ = layerInfo.maxGID();
        opacity_ = layerInfo.opacity();

        // Properties go into a new dictionary, so entries added to the layer later do not land in
        // the layerInfo dictionary.
        NSDictionary dict = new NSDictionary();
        dict.addEntriesFromDictionary(layerInfo.properties());
        setProperties(dict);

        setTileset(tilesetInfo);

        mapTileSize_.set(mapInfo.tileSize());
        layerOrientation_ = mapInfo.orientation();

        // offset (after layer orientation is set);
        CGGeometry.CGPoint offset = this.calculateLayerOffset(layerInfo.offset());
        this.setPositionInPixels(offset);

        // Holds the z (row-major tile index) of every tile that has a quad, in ascending order. A
        // z's rank in this set is its atlas index, and every insert or remove must keep the two in
        // step.
        atlasIndexArray_ = new TreeSet<Integer> ();

        // A 10 x 10 layer with 32 x 32 map tiles is 320 x 320 pixels.
        this.setContentSizeInPixels(layerSize_.width*mapTileSize_.width, layerSize_.height*mapTileSize_.height);
        useAutomaticVertexZ_=false;
        vertexZvalue_=0;
        alphaFuncValue_=0;
    }

    @Override
    public void dealloc() {
        super.dealloc();
    }

    /**
     * returns the tile (CCSprite) at a given a tile coordinate.
     * The returned CCSprite will be already added to the CCTMXLayer. Don't add it again.
     */
    public CCSprite tileAt(float x, float y) {
    	CCSprite tile = null;
        // Coordinates are truncated to ints, and a position outside the layer throws from the
        // array access.
        int gid = this.tileGIDAt(x, y);

        if (gid != 0) {
            // Row-major: x = 3, y = 2 in a layer 10 wide gives 23. This value is also the child's
            // tag.
            int indexForZ = (int)x + (int)y * (int)(layerSize_.width);
            // Optimization: quick return
            // if the tile is already created, then return it
            tile = (CCSprite)getChildByTag(indexForZ);
            if (tile == null) {
                CGGeometry.CGRect rect = tileset_.rectForGID(gid);

                tile = new CCSprite();
                tile.initWithBatchNodeInPixels(this, rect);

                tile.setPositionInPixels(this.positionAt(x, y));
                tile.setVertexZ(vertexZForPos(x, y));
                tile.setAnchorPoint(CGGeometry.CGPointZero);
                tile.setOpacity(opacity_);

                // The tile already has a quad at this rank, so the sprite takes over that quad
                // instead of adding one.
                int atlasIndex = this.atlasIndexForExistantZ(indexForZ);
                addSpriteWithoutQuad(tile, atlasIndex, indexForZ);
            }
        }

        return tile;
    }
    public final CCSprite tileAt(CGGeometry.CGPoint pos) {
        return tileAt(pos.x, pos.y);
    }
    
    public int tileGIDAt(float x, float y) {
        // A negative coordinate, or one past the layer's width or height, can fall outside the
        // array or land on another row.
        int idx = (int)x + (int)y * (int)layerSize_.width;
        return tiles_[idx];
    }
    public final int tileGIDAt(CGGeometry.CGPoint pos) {
        return tileGIDAt(pos.x, pos.y);
    }

    // inserts a tile at its sorted atlas position and shifts the atlas indices of the children behind it
    protected CCSprite insertTileForGID(int gid, float x, float y) {
        CGGeometry.CGRect rect = tileset_.rectForGID(gid);

        int z = (int)x + (int)y * (int)layerSize_.width;

        // A single sprite is shared by insert, update and append. The returned sprite is
        // re-initialised by the next such call, so callers must not keep it.
        if (reusedTile_ == null) {
            reusedTile_ = new CCSprite();
            reusedTile_.initWithBatchNodeInPixels(this, rect);
        } else {
            reusedTile_.initWithBatchNodeInPixels(this, rect);
        }

        reusedTile_.setPositionInPixels(this.positionAt(x, y));
        reusedTile_.setVertexZ(vertexZForPos(x, y));
        reusedTile_.setAnchorPoint(CGGeometry.CGPointZero);
        reusedTile_.setOpacity(opacity_);

        // This rank must be taken before z is added to the set below.
        int indexForZ = atlasIndexForNewZ(z);

        addQuadFromSprite(reusedTile_, indexForZ);

        // update possible children
        atlasIndexArray_.add(z);

        // The new quad pushes every later quad back one slot, so children at or after that slot
        // move up by one.
        int count = children_.size();
        for (int j = 0; j < count; ++j) {
            CCSprite object = (CCSprite)children_.get(j);

            int ai = object.atlasIndex();
            if (ai >= indexForZ) {
                object.setAtlasIndex(ai+1);
            }
        }

        tiles_[z] = gid;

        return reusedTile_;
    }
    
    protected final CCSprite insertTileForGID(int gid, CGGeometry.CGPoint pos) {
        return insertTileForGID(gid, pos.x, pos.y);
    }
    
    protected CCSprite updateTileForGID(int gid, float x, float y) {
        CGGeometry.CGRect rect = tileset_.rectForGID(gid);
        int z = (int)x + (int)y * (int)layerSize_.width;

        if (reusedTile_ == null) {
            reusedTile_ = new CCSprite();
            reusedTile_.initWithBatchNodeInPixels(this, rect);
        } else {
        	reusedTile_.initWithBatchNodeInPixels(this, rect);
        }

        reusedTile_.setPositionInPixels(positionAt(x, y));
        reusedTile_.setVertexZ(vertexZForPos(x, y));
        reusedTile_.setAnchorPoint(CGGeometry.CGPointZero);
        reusedTile_.setOpacity(opacity_);
        // the tile keeps its existing atlas index and its quad is rewritten in place
        int indexForZ = atlasIndexForExistantZ(z);
        reusedTile_.setAtlasIndex(indexForZ);
        reusedTile_.setDirty(true);
        reusedTile_.updateTransform();
        tiles_[z] = gid;

        return reusedTile_;
    }
    
    protected CCSprite updateTileForGID(int gid, CGGeometry.CGPoint pos) {
        return updateTileForGID(gid, pos.x, pos.y);
    }

    protected CCSprite appendTileForGID(int gid, float x, float y) {
        CGGeometry.CGRect rect = tileset_.rectForGID(gid);
        int z = (int)x + (int)y * (int)layerSize_.width;

        if (reusedTile_ == null) {
            reusedTile_ = new CCSprite();
            reusedTile_.initWithBatchNodeInPixels(this, rect);
        } else {
        	reusedTile_.initWithBatchNodeInPixels(this, rect);
        }

        reusedTile_.setPositionInPixels(this.positionAt(x, y));
        reusedTile_.setVertexZ(vertexZForPos(x, y));
        reusedTile_.setAnchorPoint(CGGeometry.CGPointZero);
        reusedTile_.setOpacity(opacity_);

        // optimization:
        // append is faster since it appends the tile at the end
        // of the texture atlas
        int indexForZ = atlasIndexArray_.size();
        
        // don't add it using the "standard" way.
        addQuadFromSprite(reusedTile_, indexForZ);
        
        // append should be after addQuadFromSprite since it modifies the quantity values
        atlasIndexArray_.add(z);


        return reusedTile_;
    }

    /**
     * atlasIndex and Z stuff
     */
    public int atlasIndexForExistantZ(int z) {
    	// Returns the rank of z: with {4, 9, 23} and z = 9 this gives 1. If z is absent it returns
    	// the set size.
    	int idx = 0;
    	Iterator<Integer> iter = atlasIndexArray_.iterator();
		while (iter.hasNext()) {
			int current = iter.next();
			if (z == current) {
				break;
			}
			idx++;
		}
        return idx;
    }
    
    public int atlasIndexForNewZ(int z) {
    	// Counts the entries not greater than z: with {4, 9, 23} and z = 12 this gives 2, the slot
    	// that keeps the set and the atlas in order.
    	int idx = 0;
    	Iterator<Integer> iter = atlasIndexArray_.iterator();
		while (iter.hasNext()) {
			int current = iter.next();
			if (z < current) {
				break;
			}
			idx++;
		}
        return idx;
    	
    }


    /**
     * sets the tile gid (gid = tile global id) at a given tile coordinate.
     * If a tile is already placed at that position, then it will be removed.
     */
    public void setTileGID(int gid, float x, float y) {
        int currentGID = tileGIDAt(x, y);

        // An unchanged gid does nothing. A gid of 0 removes the tile, a change from 0 inserts a
        // quad, and any other change rewrites the tile in place.
        if (currentGID != gid) {
            if (gid == 0) {
                removeTileAt(x, y);
            } else if (currentGID == 0) {
                insertTileForGID(gid, x, y);
            } else {
                int z = (int)x + (int)y * (int)layerSize_.width;
                // A tile that has a sprite child only gets its texture rect changed. Otherwise its
                // quad is rewritten through the reused sprite.
                CCSprite sprite = (CCSprite)getChildByTag(z);
                if (sprite != null) {
                    CGGeometry.CGRect rect = tileset_.rectForGID(gid);
                    sprite.setTextureRectInPixels(rect, false, rect.size);
                    tiles_[z] = gid;
                } else {
                    updateTileForGID(gid, x, y);                    
                }
            }
        }
    }
    public final void setTileGID(int gid, CGGeometry.CGPoint pos) {
        setTileGID(gid, pos.x, pos.y);
    }

    protected int compareInts(int a, int b) {
        return a - b;
    }

    @Override
    public void removeChild(CCNode node, boolean cleanup) {
        if (node == null)
            return;
    
        CCSprite sprite = (CCSprite)node;
    
        int atlasIndex = sprite.atlasIndex();
        // Finds the z whose rank equals the sprite's atlas index, which is the tile this sprite
        // draws.
        int zz = 0;
        int i=0;
        Iterator<Integer> iter = atlasIndexArray_.iterator();
		while (iter.hasNext()) {
			int current = iter.next();
			if (i == atlasIndex) {
				zz = current;
			}
			i++;
		}
		tiles_[zz] = 0;
    
		atlasIndexArray_.remove(zz);

    
        super.removeChild(sprite, cleanup);
    }

    /**
     * removes a tile at given tile coordinate
     */
    public void removeTileAt(float x, float y) {
        int gid = tileGIDAt(x, y);

        if (gid != 0) {
            int z = (int)x + (int)y * (int)layerSize_.width;
            // The rank depends on the set's contents, so it must be read before z is removed
            // below.
            int atlasIndex = atlasIndexForExistantZ(z);
            tiles_[z] = 0;
            
            //remove Z value from array
            atlasIndexArray_.remove(z);

            
            CCSprite sprite = (CCSprite)getChildByTag(z);
            if (sprite != null) {
            	// The super call bypasses the removeChild override here, which would otherwise
            	// clear tiles_ and the set a second time.
            	super.removeChild(sprite, true);
            } else {
                // With no sprite, only the quad is dropped. Children at or after its slot then
                // shift down by one.
                textureAtlas_.removeQuadAtIndex(atlasIndex);

                // update possible children
                int count = children_.size();
                for (int j = 0; j < count; ++j) {
                	CCNode child = children_.get(j);
                	CCSprite o = (CCSprite)child;
                    int ai = o.atlasIndex();
                    if ( ai >= atlasIndex ) {
                    	ai--;
                        o.setAtlasIndex( ai );
                    }
                }
            }
        }
    }
    public final void removeTileAt(CGGeometry.CGPoint pos) {
        removeTileAt(pos.x, pos.y);
    }

    /**
     * Creates the tiles
     */
    public void setupTiles() {
        // Optimization: quick hack that sets the image size on the tileset
    	if (tileset_ != null) {
    		// This runs before the tile loop, whose rectForGID calls go through this tileset.
    		tileset_.setImageSize(textureAtlas_.texture().contentSizeInPixels());
    	}

        // By default all the tiles are aliased
        if (textureAtlas_ != null && textureAtlas_.texture() != null) {
        	textureAtlas_.texture().setAliasTexParameters();
        }

        // Parse the properties
        parseInternalProperties();
    
        for( int y=0; y < layerSize_.height; y++ ) {
            for( int x=0; x < layerSize_.width; x++ ) {
                // Row-major order visits z in ascending order, which appendTileForGID relies on.
                int pos = (int)layerSize_.width * y + x;
                int gid = tiles_[pos];

                if( gid != 0 ) {
                    this.appendTileForGID(gid, (float)x, (float)y);

                    // Optimization: update min and max GID rendered by the layer
                    minGID_ = Math.min(gid, minGID_);
                    maxGID_ = Math.max(gid, maxGID_);
                }
            }
        }
    }

    // returns the value for the given property name
    public Object propertyNamed(String propertyName) {
        return properties_.objectForKey(propertyName);
    }

    // reads the cc_vertexz and cc_alpha_func properties
    public void parseInternalProperties() {
        // if cc_vertex=automatic, then tiles will be rendered using vertexz

        String vertexz = (String)propertyNamed("cc_vertexz");
        if (vertexz != null) {
            // "automatic" switches on per-tile depth. Any other value must parse as an int, or
            // parseInt throws NumberFormatException.
            if( vertexz.equals("automatic") ) {
                useAutomaticVertexZ_ = true;
            } else {
                vertexZvalue_ = Integer.parseInt(vertexz);
            }
        }
        String alphaFuncVal = (String)propertyNamed("cc_alpha_func");
        // Reset so that an absent property leaves 0, not a value from an earlier parse.
        alphaFuncValue_ = 0;
        if (alphaFuncVal != null) {
            alphaFuncValue_ = Float.parseFloat(alphaFuncVal);
        }
    }

    /**
     * Shared result object: positionAt and calculateLayerOffset return this same instance, and
     * each call overwrites it. Copy the value before the next call if it must be kept.
     */
    protected CGGeometry.CGPoint _pointCache = new CGGeometry.CGPoint();

    /**
     * Calculates layer offset for selected orientation
     */
    protected CGGeometry.CGPoint calculateLayerOffset(CGGeometry.CGPoint pos) {
    	_pointCache.set(CGGeometry.CGPointZero);
        // Orientation codes: 0 orthogonal, 1 hexagonal, 2 isometric. Any other value gives a zero
        // offset.
        switch(layerOrientation_) {
            case CCTMXTiledMap.CCTMXOrientationOrtho: // orthogonal
            	// An offset of (1, 2) with 32 x 32 map tiles gives (32, -64).
            	_pointCache.set( pos.x * mapTileSize_.width, -pos.y *mapTileSize_.height );
                break;
            case CCTMXTiledMap.CCTMXOrientationIso: // isometric
            	_pointCache.set( (mapTileSize_.width /2) * (pos.x - pos.y),
                    (mapTileSize_.height /2 ) * (-pos.x - pos.y) );
                break;
            case CCTMXTiledMap.CCTMXOrientationHex: // hexagonal: no offset
                break;
        }
        return _pointCache;
    }

    /**
     *  positionAt
     * - gets the position in Pixels of a given tile coordinate
     */
    public CGGeometry.CGPoint positionAt(float x, float y) {
    	_pointCache.set(CGGeometry.CGPointZero);
        switch(layerOrientation_) {
            case CCTMXTiledMap.CCTMXOrientationOrtho: // orthogonal
            	_pointCache.set(positionForOrthoAt(x, y));
                break;
            case CCTMXTiledMap.CCTMXOrientationIso: // isometric
            	_pointCache.set(positionForIsoAt(x, y));
                break;
            case CCTMXTiledMap.CCTMXOrientationHex: // hexagonal
            	_pointCache.set(positionForHexAt(x, y));
                break;
        }
        return _pointCache;
    }
    public final CGGeometry.CGPoint positionAt(CGGeometry.CGPoint pos) {
        return positionAt(pos.x, pos.y);
    }
    
    protected CGGeometry.CGPoint positionForOrthoAt(float x, float y) {
    	// Row 0 sits at the top: with a height of 10 and 32-pixel tiles, (0, 0) maps to (0, 288).
    	_pointCache.set(x * mapTileSize_.width, (layerSize_.height - y - 1) * mapTileSize_.height);
        return _pointCache;
    }

    protected CGGeometry.CGPoint positionForIsoAt(float x, float y) {
    	// With a 10 x 10 layer and 64 x 32 tiles, (0, 0) maps to (32 * 9, 16 * 18) = (288, 288).
    	_pointCache.set(mapTileSize_.width /2 * (layerSize_.width + x - y - 1),
                mapTileSize_.height /2 * ((layerSize_.height * 2 - x - y) - 2));
        return _pointCache;
    }

    protected CGGeometry.CGPoint positionForHexAt(float x, float y) {
        // Columns are spaced by three quarters of a tile width, and odd columns are lowered by
        // half a tile height.
        float diffY = ((int)x % 2 == 1) ? -mapTileSize_.height/2 : 0;
        _pointCache.set( x * mapTileSize_.width*3/4, (layerSize_.height - y - 1) * mapTileSize_.height + diffY );
        return _pointCache;
    }

    /**
     * Computes the vertex z value for tile position
     */
    public int vertexZForPos(float x, float y) {
        int ret = 0;
        int maxVal = 0;
        if (useAutomaticVertexZ_) {
            switch(layerOrientation_) {
                case CCTMXTiledMap.CCTMXOrientationIso: // isometric
                    // With a 10 x 10 layer, (3, 4) gives -(20 - 7) = -13. Tiles with a larger x +
                    // y get a higher z.
                    maxVal = (int)layerSize_.width + (int)layerSize_.height;
                    ret = -(maxVal - ((int)x + (int)y));
                    break;
                case CCTMXTiledMap.CCTMXOrientationOrtho: // orthogonal
                    // With a height of 10, row 0 gives -10 and row 9 gives -1, so lower rows get a
                    // higher z.
                    ret = -((int)layerSize_.height - (int) y);
                    break;
                case CCTMXTiledMap.CCTMXOrientationHex: // hexagonal
                    break;
            }
        } else {
            ret = vertexZvalue_;
        }
        return ret;
    }

    //
    // CCNode property overrides
    //
    @Override
    public void draw() {
        // alpha testing is only enabled when automatic vertex z is on
        if(useAutomaticVertexZ_) {
            GLES10.glEnable(GLES10.GL_ALPHA_TEST);
            // Fragments with alpha not greater than alphaFuncValue_ are discarded, which keeps
            // transparent tile edges from hiding tiles behind them.
            GLES10.glAlphaFunc(GLES10.GL_GREATER, alphaFuncValue_);            
        }
        
        super.draw();

        if (useAutomaticVertexZ_) {
            // Disabled again so that alpha testing does not carry over to nodes drawn after this
            // layer.
            GLES10.glDisable(GLES10.GL_ALPHA_TEST);
        }
    }

	@Override
	public CCNode addChild(CCNode child, int z, int tag) {
		// adding children is disabled
		return this;
	}
}
