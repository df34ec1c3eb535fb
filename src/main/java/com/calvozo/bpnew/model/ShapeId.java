/*
 * Wraps a shape index with value equality; equal values give equal hash codes (value + 31), so
 * ShapeIds work as map and set keys. toString pads the number with spaces.
 */
package com.calvozo.bpnew.model;

import java.io.Serializable;

public class ShapeId implements Serializable {
    public final int value;

    public ShapeId(int value)
    {
        this.value = value;
    }

    @Override
    public int hashCode() {
        return (value + 31);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ShapeId other = (ShapeId) obj;
        if (value != other.value)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return " " + value + " ";
    }
}
