package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;

import java.util.ArrayList;

/**
 * CCTMXObjectGroup represents the TMX object group.
 */
public class CCTMXObjectGroup extends NSObject {

	 // name of the group 
    protected String groupName_;
    // offset position of child objects 
    protected CGGeometry.CGPoint positionOffset_ = new CGGeometry.CGPoint();
    // array of the objects
    protected ArrayList<NSDictionary> objects_;
    // properties from the object group
    protected NSDictionary properties_;

    /**
     * name of the group
     */
    public String groupName(){
    	return groupName_;
    }
    public void setGroupName(String groupName) {
        this.groupName_ = groupName;
    }
    /**
     * offset position of child objects
     */
    public CGGeometry.CGPoint positionOffset(){
    	return positionOffset_;
    }
    public void setPositionOffset(CGGeometry.CGPoint positionOffset) {
       // Copies the coordinates, so later changes to the caller's point do not move the group.
       this.positionOffset_.set(positionOffset);
    }
    public void setPositionOffset(float x, float y) {
        this.positionOffset_.set(x, y);
     }

    /**
     * array of the objects
     */
    public ArrayList<NSDictionary> objects(){
    	return objects_;
    }
    public void setObjects(ArrayList<NSDictionary> objects) {
        this.objects_ = objects;
    }

    /**
     * properties from the object group
     */
    public NSDictionary properties(){
    	return properties_;
    }
    public void setProperties(NSDictionary properties) {
        this.properties_ = properties;
    }
  
    @Override
    public void init() {
    	super.init();
        setGroupName(null);
        setPositionOffset(CGGeometry.CGPointZero);
        // 10 is only the starting capacity; the list grows as objects are added.
        setObjects(new ArrayList<NSDictionary> (10));
        setProperties(new NSDictionary());
    }
    
    @Override
    public void dealloc() {
        // setObjects stores the list reference, so this also empties any list the caller passed
        // in.
        objects_.clear();
        super.dealloc();
    }
    
    /**
     * return the dictionary for the specific object name. It will return the 1st object found on the array for the given name.
     */
    public NSDictionary objectNamed(String objectName) {
        int cout = objects_.size();
        for( int i = 0; i < cout; i++){
           	NSDictionary dict = objects_.get(i);
           	// Matched with String.equals against each object's "name" entry in list order. A null
           	// objectName never matches.
           	String object = dict.getStringValue("name");
           	if (object.equals(objectName)) {
        	   dict = objects_.get(i);
               return dict;
           }
       }    
       return null;
    }

    /**
     * return the value for the specific property name
     */
    public Object propertyNamed(String propertyName) {
        return properties_.objectForKey(propertyName);
    }
}
