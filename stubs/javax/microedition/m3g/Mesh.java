/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) API, with only what GameScreen calls.
 * It keeps no scene and draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
    }

    public void setAppearance(int index, Appearance appearance) {
    }
}
