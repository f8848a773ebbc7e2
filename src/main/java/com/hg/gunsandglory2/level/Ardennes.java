package com.hg.gunsandglory2.level;

/**
 * The level of the Ardennes packs; its data comes from LevelConfig by level name.
 */
public class Ardennes extends Level {
}
