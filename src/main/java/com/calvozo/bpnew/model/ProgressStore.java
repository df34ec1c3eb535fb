/*
 * Lazily created single store of saved progress values. getInstance builds it once and loads a
 * serialized String-to-Object map from an app file opened with App.instance.openFileInput.
 * getProgress reads the "progress" entry as an Integer, or -1 when absent.
 */
package com.calvozo.bpnew.model;

import com.calvozo.twistedate.App;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class ProgressStore {
    private Map<String, Object> values;
    private static ProgressStore instance;
    public static ProgressStore getInstance() {
        if(instance == null) {
            instance = new ProgressStore();
            instance.load();
        }
        return instance;
    }

    public ProgressStore() {
        values   = new HashMap<String, Object>();
    }

    public int getProgress() {
        if(values.containsKey("progress")) {
            return (Integer)values.get("progress");
        } else {
            return -1;
        }
    }

    /**
     * Any failure while opening or deserializing is ignored, keeping whatever map was there
     * before, an empty one on first load.
     */
    public void load() {
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try
        {
            fis = App.instance.openFileInput("levd");
            in  = new ObjectInputStream(fis);
            values = (Map<String, Object>)in.readObject();
        }
        catch(Exception ex) {
        }
        finally
        {
            if(fis != null) {
                try {
                    fis.close();
                } catch(Exception ex) {

                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch(Exception ex) {

                }
            }
        }
    }
}
