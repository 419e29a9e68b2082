/*
 * Drives the real MIDlet through each job of the app with key presses and taps, then reads the
 * canvas's private fields by reflection to check the screen state, the face box, the camera player
 * and the pictures. Each test builds a fresh Emulator, and most of them reach the photo through
 * takePhoto, which waits for the run loop to store capturedImage. Screens are checked as the
 * numbers screenState holds, so any change to that numbering in the canvas must be matched here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

//one test a job of the app, each through the MIDlet as MicroEmulator runs it
public class AgeEffectJobsTest
{
    /**
     * The picture the camera returns in every test; the pixel checks compare against it.
     */
    private BufferedImage picture;

    /**
     * Runs before each test, writing a new 480 by 640 picture and pointing camera.image at it, so
     * the missing.png setting one test makes does not carry into the next.
     */
    @Before
    public void camera() throws Exception
    {
        picture = Emulator.cameraSees(480, 640);
    }

    @Test
    public void startShowsSplashThenAnyKeyOpensHelp() throws Exception
    {
        Emulator phone = new Emulator();
        assertEquals("AgeEffectCanvas", phone.canvas.getClass().getName());
        assertEquals(0, phone.screen());
        phone.key('0');
        assertEquals(1, phone.screen());
    }

    @Test
    public void nextOnHelpStartsTheCamera() throws Exception
    {
        Emulator phone = new Emulator();
        phone.key('0');
        phone.tap(300, 600);
        assertEquals(3, phone.screen());
        // The camera player is read from the field p, and it must be STARTED once screenState is
        // 3.
        assertEquals(Player.STARTED, ((Player) phone.field("p")).getState());
    }

    @Test
    public void photoIsScaledToScreenWidthAtMostHalfTheScreenHigh() throws Exception
    {
        // Worked sizes: the 480 by 640 picture scaled to the 360 screen width would be 480 high,
        // which is over half of 640, so the 320 height cap rules, giving factor 1/2 and width 240.
        Emulator phone = new Emulator();
        phone.key('0');
        phone.key(Canvas.KEY_NUM6);
        phone.key('0');
        //the face box screen painted before the picture is there
        phone.canvas.getClass().getMethod("paint", Graphics.class).invoke(phone.canvas, Image.createImage(360, 640).getGraphics());
        // The paint call above runs while capturedImage may still be unset, and it fails the test
        // through the invocation if paint throws; awaitPhoto then waits for the stored picture.
        phone.awaitPhoto();
        assertEquals(4, phone.screen());
        Image captured = (Image) phone.field("capturedImage");
        assertEquals(240, captured.getWidth());
        assertEquals(320, captured.getHeight());
        int[] pixels = new int[240 * 320];
        captured.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            // Each stored pixel must equal the picture pixel at twice its coordinates, so the
            // scaling keeps every second pixel of every second row, with no blending.
            assertEquals(picture.getRGB(i % 240 * 2, i / 240 * 2), pixels[i]);
        }

        //no picture from the camera: back to the viewfinder, where keys work again
        System.setProperty("camera.image", "missing.png");
        // With camera.image naming a missing file, getSnapshot throws MediaException; the test
        // expects screenState to go back to 3 and polls for it rather than reading it once.
        phone.key(Canvas.KEY_STAR);
        phone.key('0');
        Emulator.await(() -> phone.screen() == 3);
        phone.key(Canvas.KEY_POUND);
        // Pound ending the MIDlet shows that keys are handled again after the failed snapshot.
        assertTrue(phone.ended());
    }

    @Test
    public void faceBoxMovesAndZoomsWithinThePicture() throws Exception
    {
        Emulator phone = new Emulator();
        phone.takePhoto();
        int faceX = (Integer) phone.field("faceX"), faceY = (Integer) phone.field("faceY"), zoom = (Integer) phone.field("zoomLevel");
        // Key 8, key 7 and a drag each take one step: faceY grows by 1, zoomLevel falls by 10, and
        // faceX grows by 1, with the drag to (230, 300) sent with no press first.
        phone.key(Canvas.KEY_NUM8);
        phone.key(Canvas.KEY_NUM7);
        phone.display.pointerDragged(230, 300);
        phone.settle();
        assertEquals(faceY + 1, phone.field("faceY"));
        assertEquals(zoom - 10, phone.field("zoomLevel"));
        assertEquals(faceX + 1, phone.field("faceX"));

        //held key 4: the box stops where its left edge meets the picture's
        for (int i = 0; i < 150; i++) {
            // keyRepeated acts as a held key; settle lets all 150 repeats be handled before
            // boxLeft is polled.
            phone.display.keyRepeated(Canvas.KEY_NUM4);
        }
        phone.settle();
        // The box must come to rest at boxLeft 1 with faceX 9, so left moves stop at the picture's
        // edge instead of going past it.
        Emulator.await(() -> (Integer) phone.field("boxLeft") == 1);
        assertEquals(9, phone.field("faceX"));

        phone.key(Canvas.KEY_STAR);
        assertEquals(3, phone.screen());
    }

    @Test
    public void maleOnGenderScreenAgesTheFace() throws Exception
    {
        Emulator phone = new Emulator();
        phone.takePhoto();
        // The tap at (180, 530) leads from screenState 4 to 5, and the test waits until maleY is
        // set before the tap at (180, 350), which must lead to 6.
        phone.tap(180, 530);
        assertEquals(5, phone.screen());
        Emulator.await(() -> (Integer) phone.field("maleY") != 0);
        phone.tap(180, 350);
        assertEquals(6, phone.screen());

        Image captured = (Image) phone.field("capturedImage"), preview = (Image) phone.field("previewImage");
        int left = (Integer) phone.field("boxLeft"), top = (Integer) phone.field("boxTop");
        // boxRight and boxBottom are taken as exclusive ends, so width and height count the pixels
        // from boxLeft and boxTop.
        int width = (Integer) phone.field("boxRight") - left, height = (Integer) phone.field("boxBottom") - top;
        int[] before = new int[width * height], after = new int[width * height];
        captured.getRGB(before, 0, width, left, top, width, height);
        preview.getRGB(after, 0, width, left, top, width, height);
        int changed = 0;
        for (int i = 0; i < before.length; i++) {
            changed += before[i] != after[i] ? 1 : 0;
        }
        // More than half the face box pixels must differ between photo and preview; pixels outside
        // the box are not checked.
        assertTrue("aged pixels in the face box: " + changed, changed > before.length / 2);
    }

    @Test
    public void previewGoesOnToSaveAndBackToTheSameBox() throws Exception
    {
        Emulator phone = new Emulator();
        phone.takePhoto();
        // faceX and faceY are kept boxed and compared with equals, so the check is on their values
        // after the round trip through screenStates 6, 7, 6 and 4.
        Object faceX = phone.field("faceX"), faceY = phone.field("faceY");
        phone.key(Canvas.KEY_NUM5);
        assertEquals(6, phone.screen());
        phone.tap(300, 600);
        assertEquals(7, phone.screen());
        phone.tap(50, 600);
        assertEquals(6, phone.screen());
        phone.tap(50, 600);
        assertEquals(4, phone.screen());
        assertEquals(faceX, phone.field("faceX"));
        assertEquals(faceY, phone.field("faceY"));
    }

    @Test
    public void saveWritesTheAgedPictureAsPng() throws Exception
    {
        Emulator phone = new Emulator();
        phone.takePhoto();
        phone.key(Canvas.KEY_NUM5);
        phone.key(Canvas.KEY_NUM6);
        phone.key(Canvas.KEY_NUM5);
        assertEquals(8, phone.screen());
        assertEquals("file:///c/", phone.field("saveLocation"));
        String name = (String) phone.field("fileName");
        // The name is AGE_EFFECT_ and then an integer that may be negative, with no extension; the
        // file on disk gets .png added.
        assertTrue(name, name.matches("AGE_EFFECT_-?[0-9]+"));

        BufferedImage saved = ImageIO.read(new File(Emulator.FILE_ROOT, name + ".png"));
        Image preview = (Image) phone.field("previewImage");
        assertEquals(240, saved.getWidth());
        assertEquals(320, saved.getHeight());
        int[] aged = new int[240 * 320];
        preview.getRGB(aged, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < aged.length; i++) {
            // The PNG must match the preview pixel for pixel, alpha included, since both getRGB
            // calls give ARGB values.
            assertEquals(aged[i], saved.getRGB(i % 240, i / 240));
        }
    }

    @Test
    public void cameraOnSavedScreenResetsTheBoxForANewPhoto() throws Exception
    {
        Emulator phone = new Emulator();
        phone.takePhoto();
        Object firstPhoto = phone.field("capturedImage");
        phone.key(Canvas.KEY_NUM6);
        phone.key(Canvas.KEY_NUM5);
        phone.key(Canvas.KEY_NUM6);
        phone.key(Canvas.KEY_NUM5);
        phone.tap(180, 530);
        assertEquals(3, phone.screen());
        // After the save, the tap at (180, 530) on screenState 8 goes back to 3 with the box reset
        // to faceX 120, faceY 213 and zoomLevel 500.
        assertEquals(120, phone.field("faceX"));
        assertEquals(213, phone.field("faceY"));
        assertEquals(500, phone.field("zoomLevel"));

        phone.tap(180, 300);
        // The new photo is told from the first by identity, since both hold the same camera
        // picture.
        Emulator.await(() -> phone.field("capturedImage") != null && phone.field("capturedImage") != firstPhoto);
        assertEquals(4, phone.screen());
    }

    @Test
    public void exitButtonAndPoundKeyEndTheMidlet() throws Exception
    {
        Emulator phone = new Emulator();
        phone.takePhoto();
        // The tap at (340, 20) ends the MIDlet from the face box screen and, below, from the
        // splash; ended checks that the MIDlet's context is gone.
        phone.tap(340, 20);
        assertTrue(phone.ended());

        Emulator again = new Emulator();
        again.key(Canvas.KEY_POUND);
        assertTrue(again.ended());

        //the exit corner on the splash, before the camera is started
        Emulator onSplash = new Emulator();
        onSplash.tap(340, 20);
        assertTrue(onSplash.ended());
    }
}
