/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) API, with only what GameScreen calls.
 * It keeps no scene and draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public abstract class Node {
    public void setTransform(Transform transform) {
    }

    public void setTranslation(float tx, float ty, float tz) {
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void setRenderingEnable(boolean enable) {
    }

    public void setAlphaFactor(float alphaFactor) {
    }
}
