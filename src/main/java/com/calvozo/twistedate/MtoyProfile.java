/*
 * Converts a profile map to bytes with Java serialization and back, for storage in a cloud
 * snapshot. Both directions swallow every exception and return null instead.
 */
package com.calvozo.twistedate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Turns the labelled progress map of LevelProgress.exportProfile into the bytes of a cloud
 * snapshot and back.
 */
public class MtoyProfile {

    public static byte[] serialize(HashMap<String, Object> profile) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(profile);
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for null, empty or unreadable bytes.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> deserialize(byte[] data) {
        if (data == null) return null;
        try {
            // Empty input fails while the stream header is read and lands in the catch.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            // The cast is unchecked, so a map holding other value types still returns here and
            // fails only when a value is used.
            return (HashMap<String, Object>) ois.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
