/*
 * Starts the MIDlet on the file browser's list and, after a pause, restores the screen that was
 * current when it paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {

    private Display display;

    private FileBrowser browser;

    /**
     * Set by pauseApp and cleared by destroyApp; null makes startApp show the browser list.
     */
    private Displayable pausedScreen;

    public App() {
        super();

        this.display = Display.getDisplay(this);
        this.browser = new FileBrowser(this.display, this);
    }

    @Override
    public final void startApp() {
        if (this.pausedScreen != null) {
            this.display.setCurrent(this.pausedScreen);
        } else {
            this.display.setCurrent(this.browser.getScreen());
        }
    }

    @Override
    public final void pauseApp() {
        this.pausedScreen = this.display.getCurrent();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        this.pausedScreen = null;
        this.display.setCurrent(null);
    }

    /**
     * Called by the browser's Exit command; notifyDestroyed tells the platform the MIDlet has
     * ended.
     */
    public final void exit() {
        destroyApp(false);
        this.notifyDestroyed();
    }
}
