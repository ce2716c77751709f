/*
 * An integer id with a float value that defaults to 1.0.
 */
package com.pridatix.camera;

public class PhotoArgs {
    public int id = 0;
    public float val = 1.0f;
    public PhotoArgs(int i) {
        id = i;
    }
    public PhotoArgs(int i, float v) {
        id = i;
        val = v;
    }
}
