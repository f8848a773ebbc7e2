/*
 * Runs one enemy wave as an ordered list of spawn blobs, each of which spawns a set number of
 * units of one type at a spawn point, with delays between them. Blobs are added through
 * addSpawnBlob. A blob is skipped when the current level has no class for its unit type. prepare
 * applies the difficulty modifiers to every blob and resets progress. After that, update is called
 * each frame: it drives only the current blob and moves to the next one when that blob finishes. A
 * bitmask records which special enemy kinds the wave holds, and the state round-trips through
 * NSDictionary in save and load.
 */
package com.hg.gunsandglory2.wave;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.CoreTypes.NSObject;
import com.hg.gunsandglory2.collision.CollisionManager;
import com.hg.gunsandglory2.collision.CollisionObject;
import com.hg.gunsandglory2.level.Level;
import com.hg.gunsandglory2.objects.GameObjectSpawnpoint;
import com.hg.gunsandglory2.savegame.Annotation;
import com.hg.gunsandglory2.savegame.Util;
import com.hg.gunsandglory2.units.GameObjectUnit;
import com.hg.gunsandglory2.units.UnitManager;
import com.hg.gunsandglory2.units.UnitManagerCollection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The spawn plan lives in blobs_, and the running progress in blobIndex_ and spawnActive_. Util
 * writes and reads the fields marked Annotation.Save, while save and load store blobs_ by hand.
 */
public class Wave {
    // contains bitmask for enemy types
    @Annotation.Save
    private int containsSpecial_ = 0;

    @Annotation.Save
    private String name_;
    
    /**
     * Sum of unitCount over accepted blobs only; a blob rejected because the level lacks its unit
     * adds nothing.
     */
    @Annotation.Save
    private int enemyCount_;

    /**
     * These serve as bit indexes into containsSpecial_ and also as indexes into containSprites,
     * whose entries follow the same order, so a value from maxContainsSpecial indexes the array
     * directly.
     */
    public static final int CONTAINS_TANK = 0;
    public static final int CONTAINS_ELITE = 1;
    public static final int CONTAINS_BOSS = 2;
    public static final int CONTAINS_ELITE_TANK = 3;
    public static final int CONTAINS_BOSS_TANK = 4;
    public final static String[] containSprites = { "hud_wave_preview_tank.png", "hud_wave_preview_elite.png", "hud_wave_preview_boss.png", "hud_wave_preview_tank_elite.png", "hud_wave_preview_tank_boss.png" };
    
    public static final float BLOB_SPAWN_DELAY = 0.75f;
    
    // wave execution
    @Annotation.Save
    private int blobIndex_;
    
    @Annotation.Save
    private boolean spawnActive_;
    
    private ArrayList<SpawnBlob> blobs_;

    
    /**
     * One batch of a single unit type. The base modifiers are fixed when it is created, and
     * prepare turns them into the current, difficulty-adjusted values.
     */
    private static class SpawnBlob {
        // SpawnBlob struct
        @Annotation.Save private float currentDelay_; // wait time until the next spawn
        @Annotation.Save private int objectIndex_; // all object before this one have already spawned
        
        /**
         * Shared enemy manager, set in prepare and load and cleared by dispose.
         */
        private UnitManager enemyManager_;
        
        @Annotation.Save private float initialDelay_; // wait this much at the start of this blob
        @Annotation.Save private int unitCount_; // number of this type to spawn
        private WaveConfig.UnitTypes unitType_; // which unit types to spawn
        
        // modifiers for this single type
        @Annotation.Save private float hpModifier, speedModifier, scoreModifier, damageModifier, baseDamageModifier;
        /**
         * Ordinal of UnitTypeModifier, kept as an int so it can be saved; updateContainsSpecial
         * compares it against 1 and 2.
         */
        @Annotation.Save private int typeModifier;
        
        // Current modifiers, this already includes the difficulty level modifier
        @Annotation.Save private float currentHpModifier, currentSpeedModifier, currentScoreModifier, currentDamageModifier, currentBaseDamageModifier;
        @Annotation.Save private int currentTypeModifier;
        
        /**
         * Taken from the spawn point's wave data in prepare; saved element by element and read
         * back as three values in load.
         */
        private float[] currentBaseChance;
        
        // The current unit to spawn, kept if spawn is blocked by collision
        private GameObjectUnit currentUnit;
        
        /**
         * All percentages are 100 and the type is Normal, so only the difficulty modifiers change
         * the unit's stats.
         */
        public static SpawnBlob create(float initialDelay, int unitCount, WaveConfig.UnitTypes unitType)
        {
            return createWithModifiers(initialDelay, unitCount, unitType, 100, 100, 100, 100, 100, WaveConfig.UnitTypeModifier.Normal);
        }
        
        public static SpawnBlob createWithModifiers(float initialDelay, int unitCount, WaveConfig.UnitTypes unitType, int hp, int speed, int score, int damage, int baseDamage, WaveConfig.UnitTypeModifier typeModifier)
        {
            SpawnBlob object = new SpawnBlob();
            return object.initWithModifiers(initialDelay, unitCount, unitType, hp, speed, score, damage, baseDamage, typeModifier);
        }
        
        /**
         * Percentages become factors, for example hp 150 gives 1.5. Returns null when the level's
         * enemy fraction has no class for unitType, and every addSpawnBlob overload treats null as
         * "drop this blob".
         */
        public SpawnBlob initWithModifiers(float initialDelay, int unitCount, WaveConfig.UnitTypes unitType, int hp, int speed, int score, int damage, int baseDamage, WaveConfig.UnitTypeModifier typeModifier)
        {
            initialDelay_ = initialDelay;
            unitCount_ = unitCount;
            unitType_ = unitType;
            
            hpModifier = (float)hp / 100f;
            speedModifier = (float)speed / 100f;
            scoreModifier = (float)score / 100f;
            damageModifier = (float)damage / 100f;
            this.typeModifier = typeModifier.ordinal();
            baseDamageModifier = (float)baseDamage / 100f;
            
            // maybe the current level does not have this unit!
            if(Level.sharedInstance().enemyFraction.getUnitClass(unitType) == null) {
                return null;
            }

            return this;
        }
        
        /**
         * Each current modifier is blob factor times difficulty factor, for example 1.5 × 0.8 =
         * 1.2 for hitpoints. The map must hold all five keys, or get returns null and floatValue
         * throws.
         */
        public void prepare(GameObjectSpawnpoint.SpawnPointData spawnData, HashMap<WaveConfig.DifficultyProperties, Float> difficultyModifiers)
        {
            enemyManager_ = UnitManagerCollection.sharedInstance().getEnemyManager();
            
            currentHpModifier = hpModifier * difficultyModifiers.get(WaveConfig.DifficultyProperties.HitpointModifier).floatValue();
            currentSpeedModifier = speedModifier * difficultyModifiers.get(WaveConfig.DifficultyProperties.SpeedModifier).floatValue();
            currentScoreModifier = scoreModifier * difficultyModifiers.get(WaveConfig.DifficultyProperties.ScoreModifier).floatValue();
            currentDamageModifier = damageModifier * difficultyModifiers.get(WaveConfig.DifficultyProperties.DamageModifier).floatValue();
            currentTypeModifier = typeModifier;
            currentBaseDamageModifier = baseDamageModifier * difficultyModifiers.get(WaveConfig.DifficultyProperties.BaseDamageModifier).floatValue();
            
            currentBaseChance = spawnData.getWaveProperty(WaveConfig.WaveProperties.BaseChance);
            
            // initial blob state
            currentDelay_ = initialDelay_;
            objectIndex_ = 0;
        }
        
        /**
         * Counts the delay down by deltaTime, and once it reaches zero tries to place one unit.
         * Returns true only on the frame the blob's last unit is handed to the manager.
         */
        public boolean update(float deltaTime, GameObjectSpawnpoint spawnPoint)
        {
            currentDelay_ -= deltaTime;
            if(currentDelay_ <= 0) {     // we have to spawn the next object
                // A unit is built only when none is pending, so a unit blocked by collision is
                // kept and retried rather than built again.
                if(currentUnit == null) {
                    currentUnit = NSObject.alloc(Level.sharedInstance().enemyFraction.getUnitClass(unitType_));
                    currentUnit.initWithUnitManager(enemyManager_);
                    currentUnit.setPermanentModifiers(currentHpModifier, currentSpeedModifier, currentScoreModifier, currentDamageModifier, currentBaseDamageModifier, WaveConfig.UnitTypeModifier.values()[currentTypeModifier]);
                    currentUnit.setBaseChanceValues(currentBaseChance);
                    
                    currentUnit.setPosition(spawnPoint.spawnPointX, spawnPoint.spawnPointY);
                }

                CollisionObject collisionObject = currentUnit.collisionObj;
                // A collision at zero offset means the spawn position is occupied. The same unit
                // then waits its blobSpawnDelay and tries again, with objectIndex_ unchanged.
                if(collisionObject != null && CollisionManager.sharedInstance().checkCollision(collisionObject, 0f, 0f)) { // current position is blocked
                    currentDelay_ = currentUnit.blobSpawnDelay;
                } else {
                    enemyManager_.createUnit(currentUnit, spawnPoint);
                    
                    objectIndex_++;

                    // With unitCount_ 3, the third successful spawn makes objectIndex_ 3, and the
                    // blob reports that it is finished.
                    if (objectIndex_ >= unitCount_) // is that all?
                    {
                        dispose();
                        return true;
                    } else {
                        // The gap before the next unit comes from the unit just spawned, not from
                        // a fixed constant.
                        currentDelay_ = currentUnit.blobSpawnDelay;
                        currentUnit = null;
                    }
                }
            }
            
            return false;
        }
    
        public void dispose()
        {
            // our unit manager is the shared instance => don't own it!
            enemyManager_ = null;
        }
        
        /**
         * Copies the creation settings and the progress counters and shares the manager reference.
         * prepare on the copy sets its current modifiers, base chance, delay and index again.
         */
        public SpawnBlob copy()
        {
            SpawnBlob newBlob = new SpawnBlob();

            newBlob.currentDelay_ = currentDelay_;
            newBlob.objectIndex_ = objectIndex_;
            newBlob.enemyManager_ = enemyManager_;
            newBlob.initialDelay_ = initialDelay_;
            newBlob.unitCount_ = unitCount_;
            newBlob.unitType_ = unitType_;
            newBlob.hpModifier = hpModifier;
            newBlob.speedModifier = speedModifier;
            newBlob.scoreModifier = scoreModifier;
            newBlob.damageModifier = damageModifier;
            newBlob.typeModifier = typeModifier;
            newBlob.baseDamageModifier = baseDamageModifier;
            
            return newBlob;
        }
        
        /**
         * unitType_ is not annotated, so it is stored as its ordinal, and the base chances go
         * under keys currentBaseChance0, currentBaseChance1, and so on.
         */
        public void save(NSDictionary dict)
        {
            Util.saveClassData(this, dict);
            
            dict.setObject("unitType", unitType_.ordinal());
            
            for(int i = 0; i < currentBaseChance.length; i++) {
                dict.setObject("currentBaseChance" + i, currentBaseChance[i]);
            }
        }
        
        /**
         * The manager reference is not saved, so it is fetched again here. The unit type is
         * restored through values(), so the enum order must match the order used when saving.
         */
        public void load(NSDictionary dict)
        {
            Util.loadClassData(this, dict);
            
            enemyManager_ = UnitManagerCollection.sharedInstance().getEnemyManager();
            int unitType = dict.getIntValue("unitType");
            unitType_ = WaveConfig.UnitTypes.values()[unitType];
            
            currentBaseChance = new float[3];
            for(int i = 0; i < 3; i++) {
                currentBaseChance[i] = dict.getFloatValue("currentBaseChance" + i);
            }
        }
    }

    public String name() {
        return name_;
    }

    public int enemyCount() {
        return enemyCount_;
    }
    
    public boolean spawnActive() {
        return(spawnActive_);
    }

    /**
     * For example, with containsSpecial_ 5 and type 2, the test is 5 & 4 = 4, which is above 0, so
     * the result is true.
     */
    public boolean containsSpecial(int type) {
        return((containsSpecial_ & (1 << type)) > 0);
    }
    
    /**
     * Scans down from CONTAINS_BOSS_TANK (4) and returns the highest set index, or -1 when no bit
     * is set; a mask of 5 gives 2.
     */
    public int maxContainsSpecial() {
        for(int i = CONTAINS_BOSS_TANK; i >= 0; i--) {
            if(containsSpecial(i)) {
                return i;
            }
        }
        return -1;
    }

    public void setContainsSpecial(int type) {
        containsSpecial_ = containsSpecial_ | (1 << type);
    }
    
    /**
     * The wave starts with no blobs; addSpawnBlob fills it afterwards.
     */
    public static Wave createWithName(String name) {
        Wave object = new Wave();
        object.initWithName(name);
        return object;
    }
    
    public void initWithName(String name) {
        name_ = name;

        blobs_ = new ArrayList<SpawnBlob>(5);
    }
    
    /**
     * A blob the level cannot provide is dropped without notice, leaving enemyCount_ unchanged.
     */
    public void addSpawnBlob(float initialDelay, int unitCount, WaveConfig.UnitTypes unitType) {
        // normal modifiers
        SpawnBlob object = SpawnBlob.create(initialDelay, unitCount, unitType);
        if(object != null) {
            blobs_.add(object);
            enemyCount_ += unitCount;
        }
    }
    
    public void addSpawnBlob(float initialDelay, int unitCount, WaveConfig.UnitTypes unitType, int hp, int speed, int score, int damage, int baseDamage) {
        SpawnBlob object = SpawnBlob.createWithModifiers(initialDelay, unitCount, unitType, hp, speed, score, damage, baseDamage, WaveConfig.UnitTypeModifier.Normal);
        if(object != null) {
            blobs_.add(object);
            enemyCount_ += unitCount;
        }
    }
    
    public void addSpawnBlob(float initialDelay, int unitCount, WaveConfig.UnitTypes unitType, int hp, int speed, int score, int damage, int baseDamage, WaveConfig.UnitTypeModifier typeModifier)
    {
        SpawnBlob object = SpawnBlob.createWithModifiers(initialDelay, unitCount, unitType, hp, speed, score, damage, baseDamage, typeModifier);
        if(object != null) {
            blobs_.add(object);
            enemyCount_ += unitCount;
        }
    }
    
    /**
     * Restarts at the first blob and marks spawning active. spawnActive_ is always true at the
     * check below, so Level is told each time a wave is prepared.
     */
    public void prepare(GameObjectSpawnpoint spawnPoint, HashMap<WaveConfig.DifficultyProperties, Float> difficultyModifiers)
    {
        blobIndex_ = 0;
        spawnActive_ = true;
        
        for(int i = 0, count = blobs_.size(); i < count; i++) {
            blobs_.get(i).prepare(spawnPoint.spawnData, difficultyModifiers);
        }
        
        if(spawnActive_) {
            Level.sharedInstance().onWavePrepared(this);
        }
    }
    
    /**
     * Only the current blob is advanced, so a blob's initial delay starts counting only after the
     * previous blob has finished. Indexes blobs_ directly, so it needs at least one blob while
     * active. Returns true once, when the last blob finishes; later calls return false because
     * spawnActive_ is then false.
     */
    public boolean update(float deltaTime, GameObjectSpawnpoint spawnPoint)
    {
        if(!spawnActive_) {
            return false;
        }
        
        if(blobs_.get(blobIndex_).update(deltaTime, spawnPoint)) {
            // next blob
            blobIndex_++;
            
            if(blobIndex_ < blobs_.size()) { // next blob
            } else {
                spawnActive_ = false;
                return true;    // wave is complete!
            }
        }
        return false;
    }
    
    /**
     * The blobs are copied one by one, so the copy's progress moves independently of this wave.
     */
    public Wave copy()
    {
        Wave newWave = new Wave();
        
        newWave.name_ = name_;
        newWave.spawnActive_ = spawnActive_;
        newWave.blobIndex_ = blobIndex_;
        newWave.enemyCount_ = enemyCount_;
        newWave.containsSpecial_ = containsSpecial_;
            
        newWave.blobs_ = new ArrayList<SpawnBlob>(blobs_.size());
        for(int i = 0; i < blobs_.size(); i++) {
            newWave.blobs_.add(blobs_.get(i).copy());
        }

        return newWave;
    }
    
    /**
     * Only sets bits and never clears them. A boss tank blob sets the CONTAINS_BOSS_TANK,
     * CONTAINS_BOSS and CONTAINS_TANK bits, giving 16 + 4 + 1 = 21.
     */
    public void updateContainsSpecial() {
        // type modifier 2 is boss, 1 is elite
        for(int i=0; i < this.blobs_.size(); i++) {
            if(this.blobs_.get(i).unitType_ == WaveConfig.UnitTypes.Tank &&  this.blobs_.get(i).typeModifier == 2){
                this.setContainsSpecial(CONTAINS_BOSS_TANK);
            }
            if(this.blobs_.get(i).unitType_ == WaveConfig.UnitTypes.Tank &&  this.blobs_.get(i).typeModifier == 1){
                this.setContainsSpecial(CONTAINS_ELITE_TANK);
            }
            if(this.blobs_.get(i).typeModifier == 2){
                this.setContainsSpecial(CONTAINS_BOSS);
            }
            if(this.blobs_.get(i).typeModifier == 1){
                this.setContainsSpecial(CONTAINS_ELITE);
            }
            if(this.blobs_.get(i).unitType_ == WaveConfig.UnitTypes.Tank){
                this.setContainsSpecial(CONTAINS_TANK);
            }
        }
    }
    
    /**
     * Each blob gets its own dictionary under blob0, blob1, and so on, and blobCount tells load
     * how many to read.
     */
    public void save(NSDictionary dict)
    {
        Util.saveClassData(this, dict);
        
        dict.setObject("blobCount", blobs_.size());
        for(int i = 0; i < blobs_.size(); i++) {
            NSDictionary blobDict = new NSDictionary();
            blobs_.get(i).save(blobDict);
            dict.setObject("blob" + i, blobDict);
        }
    }
    
    /**
     * Rebuilds the blobs from their saved dictionaries through new SpawnBlob and load, so
     * initWithModifiers and its level check do not run here.
     */
    public void load(NSDictionary dict)
    {
        Util.loadClassData(this, dict);
        
        blobs_ = new ArrayList<SpawnBlob>(5);
        int count = dict.getIntValue("blobCount");
        for(int i = 0; i < count; i++) {
            SpawnBlob blob = new SpawnBlob();
            blob.load((NSDictionary)dict.objectForKey("blob" + i));
            blobs_.add(blob);
        }
        
    }
}
