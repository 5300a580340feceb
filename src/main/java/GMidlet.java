/*
 * Starts the MIDP application. On the first startApp it builds one GameCanvas, makes it the
 * current display and runs it on its own thread. The static fields let other code reach the
 * running midlet and canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GMidlet extends MIDlet {
    
    public static GMidlet instance;
    public static GameCanvas gameCanvas;
    
    public GMidlet() {
        instance = this;
    }
    
    public void pauseApp() { }
    
    public void startApp() throws MIDletStateChangeException {
        // The null check stops a resume after pauseApp from creating a second canvas and thread.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        }
    }
    
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameCanvas = null;
    }
}
