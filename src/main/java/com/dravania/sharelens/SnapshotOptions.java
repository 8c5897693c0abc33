package com.dravania.sharelens;

/**
 * This class holds the options for taking a shot
 */
public class SnapshotOptions {
    /**
     * Plain mutable holder; fields start as null and false until set.
     */
    public String shotmode;
    
    public boolean flash;
}
