/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) API, with only what GameScreen calls.
 * It keeps no scene and draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Appearance {
    public void setLayer(int layer) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }
}
