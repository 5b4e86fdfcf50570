/*
 * MIDlet entry point that shows a GameCanvas when started and lets other code end the app through
 * a static quit() using the stored instance.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    private GameCanvas screen = new GameCanvas(this);
    private static CatMID instance;

    public CatMID() {
        instance = this;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    /**
     * Needs the constructor to have run, and works once only, because it clears instance.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        if (screen == null) {
            screen = new GameCanvas(this);
        }

        Display.getDisplay(this).setCurrent(screen);
    }
}
