/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) API, with only what GameScreen calls.
 * It keeps no scene and draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * render() only fills the bound Graphics clip with the World background colour (black when there
 * is none), so what the game draws over the 3D image reads cleanly.
 */
public class Graphics3D {
    private static Graphics3D instance;
    private static Hashtable properties;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public static Hashtable getProperties() {
        if (properties == null) {
            properties = new Hashtable();
            properties.put("supportPerspectiveCorrection", Boolean.TRUE);
        }
        return properties;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void render(World world) {
        Background background = world.getBackground();
        target.setColor(background == null ? 0x000000 : background.getColor() & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
    }
}
