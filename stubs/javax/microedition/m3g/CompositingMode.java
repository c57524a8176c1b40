/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) API, with only what GameScreen calls.
 * It keeps no scene and draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;

    public void setBlending(int mode) {
    }
}
