/*
 * Process-wide key-value store, persisted as one serialized HashMap in the private app file
 * "levd". getInstance creates the single instance lazily and loads the file on first use. Setters
 * change only memory, so save must be called to persist them. Getters return null or -1 for absent
 * keys. load and save ignore every exception, so a missing or unreadable file leaves the current
 * map in place, which is empty on first run.
 */
package com.calvozo.twistedate.model;

import android.content.Context;

import com.calvozo.twistedate.App;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class GameStore {
    
    private static GameStore instance;
    private Map<String, Object> values = new HashMap<String, Object>();
    
    public static GameStore getInstance() {
        if (instance == null) {
            instance = new GameStore();
            instance.load();
        }
        return instance;
    }

    public int[][] getLevelData() {
        return values.containsKey("levelData") ? (int[][]) values.get("levelData") : null;
    }
    
    public byte[][] getLevelSolution() {
        return values.containsKey("levelSol") ? (byte[][]) values.get("levelSol") : null;
    }
    
    public byte[][] getLayoutData() {
        return values.containsKey("layoutData") ? (byte[][]) values.get("layoutData") : null;
    }
    
    public int getProgress() {
        // A value of -1 means no progress value was stored.
        return values.containsKey("progress") ? (Integer) values.get("progress") : -1;
    }
    
    /**
     * Sets an inclusive range of level ids. getLevelSolutionAt maps id m to row 0 of the solution
     * array.
     */
    public void setRange(int m, int M) {
    	values.put("m", m);
    	values.put("M", M);
    }
    
    public int getRangeMin() {
        return values.containsKey("m") ? (Integer) values.get("m") : -1;
    }
    /**
     * Example: with a range minimum of 40, index 42 reads row 2. With no solutions stored,
     * getLevelSolution returns null and the array access throws.
     */
    public byte[] getLevelSolutionAt(int index) {
    	return getLevelSolution()[index - getRangeMin()]; 
    }
    /**
     * The range is inclusive at both ends. The method returns false while either bound has never
     * been set.
     */
    public boolean isInRange(int levelId) {
    	if (!(values.containsKey("m") && values.containsKey("M"))) return false;
    	int m = (Integer) values.get("m");
    	int M = (Integer) values.get("M");
    	if (levelId < m) return false;
    	if (levelId > M) return false;
    	return true;
    }
    
    public void setLevelData(int[][] levelData) {
    	values.put("levelData", levelData);
    }

    public void setLevelSolution(byte[][] sols) {
    	values.put("levelSol", sols);
    }

    public void setLayoutData(byte[][] layoutData) {
         values.put("layoutData", layoutData);
    }
    
    public void setProgress(int lastLevelId) {
        values.put("progress", lastLevelId);
    }
    
	/**
	 * Writes the whole map, replacing the file's previous contents. Every stored value must be
	 * Serializable, and any failure is dropped without a trace.
	 */
	public void save() {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = App.instance.openFileOutput("levd",Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(values);
            out.flush();
        } catch (Exception e) {  }
        finally {
            if (fos != null) {
                try { fos.close(); }
                catch (Exception e) {}
            }
            if (out != null) {
                try { out.close(); }
                catch (Exception e) {}
            }
        }
    }
    
    /**
     * Replaces the whole map with the file's contents. The cast is unchecked, so a wrongly typed
     * entry shows up only when a getter casts it.
     */
    @SuppressWarnings("unchecked")
	public void load() {
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = App.instance.openFileInput("levd");
            in = new ObjectInputStream(fis);
            values = (Map<String, Object>) in.readObject();
        } catch (Exception e) {  }
        finally {
            if (fis != null) {
                try { fis.close(); }
                catch (Exception e) {}
            }
            if (in != null) {
                try { in.close(); }
                catch (Exception e) {}
            }
        }
    }

}
