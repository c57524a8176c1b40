/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) API, with only what GameScreen calls.
 * It keeps no scene and draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }
}
