import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final public class AgeEffectMIDlet extends MIDlet
{
    private AgeEffectCanvas canvas;

    public void startApp()
    {
        if (canvas == null) {
            canvas = new AgeEffectCanvas(this);
            //the canvas loop takes the camera snapshot and blinks the arrows
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
