import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the GameCanvas once, shows it and runs its game loop on a thread of its
 * own.
 */
public final class FootballMania extends MIDlet
{
    /**
     * Set before the canvas is created, because GameCanvas's error path shows an Alert on it.
     */
    public Display display;
    private GameCanvas canvas;

    /**
     * The first call starts the game; a later one, after a pause, only shows the canvas again.
     */
    public void startApp()
    {
        if (canvas == null)
        {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else
        {
            display.setCurrent(canvas);
        }
    }

    public void pauseApp()
    {
    }

    /**
     * Ends the game loop. GameCanvas.run then stops the music and calls notifyDestroyed itself.
     */
    public void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.exitRequested = true;
        }
    }
}
