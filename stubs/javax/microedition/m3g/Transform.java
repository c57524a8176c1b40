/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) API, with only what GameScreen calls.
 * It keeps no scene and draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Transform {
    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void postScale(float sx, float sy, float sz) {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }
}
