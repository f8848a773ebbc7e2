package com.hg.android.cocos2d;

/**
 * The old name of CCSpriteBatchNode, kept for the spriteSheet* factories and CCSprite's sprite
 * sheet methods.
 */
@Deprecated
public class CCSpriteSheet extends CCSpriteBatchNode {
}
