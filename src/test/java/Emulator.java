/*
 * Starts AgeEffectMIDlet in MicroEmulator's headless host with a 360 by 640 device and the file
 * system implementation, then gives the tests keys, taps, waits and reflective reads of the
 * canvas's fields. key and tap send their events through the display and then settle, which waits
 * on callSerially so the events queued before it have been handled. await polls a condition every
 * 20 ms for up to 20 seconds, and the other waits build on it.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

//the real AgeEffectMIDlet started by MicroEmulator's headless host; keys and taps go through the display's event queue
final class Emulator
{
    static final File FILE_ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    final MIDlet midlet;
    final DisplayAccess display;
    final Display lcdui;
    final Canvas canvas;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    Emulator() throws Exception
    {
        // The display may have no current displayable yet when main returns, so the constructor
        // polls for one and takes it as the canvas; the cast fails if it is not a Canvas.
        Headless.main(new String[]{"--impl", "org.microemu.cldc.file.FileSystem", "--resizableDevice", "360", "640", "AgeEffectMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        lcdui = Display.getDisplay(midlet);
        await(() -> display.getCurrent() != null);
        canvas = (Canvas) display.getCurrent();
    }

    //a picture for the camera stand-in, its colours changing across it
    static BufferedImage cameraSees(int width, int height) throws Exception
    {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises with x and green with y, each from 0 towards 255, over a fixed low
                // byte; for example x 240 of 480 gives red 240 * 255 / 480 = 127.
                picture.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x60);
            }
        }
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        // CameraPlayer.getSnapshot reads the file this property names each time a snapshot is
        // taken.
        System.setProperty("camera.image", file.getPath());
        return picture;
    }

    void key(int keyCode) throws Exception
    {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    void tap(int x, int y) throws Exception
    {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        settle();
    }

    //from splash to the face box screen with the picture taken
    void takePhoto() throws Exception
    {
        key('0');
        key(Canvas.KEY_NUM6);
        key('0');
        awaitPhoto();
    }

    //the run loop has stored the picture and is done with the camera
    void awaitPhoto() throws Exception
    {
        // processing must also be false, so the run loop is done with the camera and has not just
        // stored the picture.
        await(() -> field("capturedImage") != null && !(Boolean) field("processing"));
    }

    int screen() throws Exception
    {
        return (Integer) field("screenState");
    }

    Object field(String name) throws Exception
    {
        // Looks only in the canvas's own class, not its superclasses; int and boolean fields come
        // back boxed.
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    boolean ended()
    {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    //waits until the events put before it have been handled
    void settle() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        lcdui.callSerially(done::countDown);
        // ended also ends the wait, since once the MIDlet has ended the queued callback may never
        // run.
        await(() -> done.getCount() == 0 || ended());
    }

    static void await(Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            // The condition is tested before any sleep, so one that already holds returns at once;
            // after 20 seconds the test fails with timed out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
