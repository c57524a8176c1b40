/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) API, with only what GameScreen calls.
 * It keeps no scene and draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Texture2D {
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;

    public Texture2D(Image2D image) {
    }

    public void setWrapping(int wrapS, int wrapT) {
    }

    public void setBlending(int func) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }
}
