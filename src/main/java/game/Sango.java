/*
 * MIDlet entry point. On first start it builds the canvas and battle thread, links them to each
 * other, shows screen 0 and starts the thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sango extends MIDlet {
    public final void startApp() {
        Display display = Display.getDisplay(this);
        // Skipped when a screen is already set, so a restart after a pause does not create a
        // second canvas and thread.
        if (display.getCurrent() == null) {
        	BattleCanvas battleCanvas = new BattleCanvas(this);
            BattleThread battleThread = new BattleThread();
            battleThread.setListener(battleCanvas);
            battleCanvas.battle = battleThread;
            battleCanvas.setScreen((byte) 0);
            display.setCurrent(battleCanvas);
            battleThread.start();
        }
    }

    public final void pauseApp() {

    }

    public final void destroyApp(boolean unconditional) {

    }

    public final void exit() {
        notifyDestroyed();
    }
}
