/*
 * Runs the game as a MIDlet: on first start it quits unless the device reports JSR-184 (M3G)
 * support, otherwise it shows and initializes one GameScreen canvas; every lifecycle exit pauses
 * that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CosmicGirl3D extends MIDlet {
    private final GameScreen canvas;
    
    public CosmicGirl3D() {
        canvas = new GameScreen(this);
    }
    
    public final void startApp() {
        Displayable d;
        // No current screen means a first launch; otherwise the app is returning from a pause.
        if ((d = Display.getDisplay(this).getCurrent()) == null) {
            // Check if device supports JSR-184
            boolean m3gSupported = System.getProperty("microedition.m3g.version") != null;
            
            if (!m3gSupported) {
                quit();
                return;
            }
            
            showGame();
        } else {
            // Only the game canvas needs resuming; any other screen is simply shown again.
            if (d == canvas) {
                canvas.resume();
            }
            Display.getDisplay(this).setCurrent(d);
        }
    }
    
    public final void pauseApp() {
        canvas.pause();
    }
    
    public final void destroyApp(boolean unconditional) {
        canvas.pause();
    }
    
    final void showGame() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.pause();
        canvas.initialize();
    }
    
    final void quit() {
        canvas.pause();
        // The platform does not call destroyApp after notifyDestroyed, so the canvas is paused
        // here first.
        notifyDestroyed();
    }
}
