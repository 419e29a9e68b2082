/*
 * Runs a camera photo flow: it takes a snapshot, lets the user fit a face box over it, blends a
 * mold face over the photo and warps pixels around fixed feature points, then previews the result
 * and saves it as a PNG file. The static screenState selects what paint draws and how every key
 * and pointer handler reacts: 0 splash, 1 help, 3 viewfinder, 4 face box, 5 gender, 6 preview, 7
 * save, 8 saved. A background run loop takes the snapshot once state 4 is entered with no captured
 * image, and sets processing so the input handlers ignore events meanwhile. The face origin is in
 * screen coordinates on screen 4 until placeFaceBoxOnImage moves faceY into image coordinates for
 * composeFaceImage, and every way back to screen 4 must add imageOffsetY again.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so a thread can run the blink, snapshot and repaint loop in run; every
 * layout value is computed for a fixed 360 by 640 full-screen canvas rather than the size the
 * device reports.
 */
final public class AgeEffectCanvas extends Canvas implements Runnable
{
    private boolean initialized = false;

    private boolean paused = false;

    private boolean ready = false;

	/**
	 * Passed to both agents that are built when the user exits.
	 */
	private MIDlet midlet;

	/**
	 * Rebuilt from scratch before each agent is constructed, so each agent receives its own
	 * freshly filled table.
	 */
	static Hashtable vservConfigHashTable; 
    /**
     * Fixed layout size used by every position below; the real canvas size is never queried.
     */
    private int screenWidth = 360, screenHeight = 640;

    /**
     * Top-left corner of the left eye rectangle: screen coordinates while on screen 4, image
     * coordinates (faceY less imageOffsetY) after placeFaceBoxOnImage.
     */
    private int faceX, faceY;
    /**
     * widthScale and heightScale are fixed in the constructor from zoomLevel 500, giving 90000 and
     * 103500; faceScale is later widthScale times the current zoomLevel over a million, so the
     * face box grows linearly with zoomLevel, for example 500 gives 45 pixels and 600 gives 54.
     */
    private int widthScale, scaledHeight, heightScale, zoomLevel;

    /**
     * Fixed-point unit: margins, eye and mouth sizes, scales and warp strengths are all in
     * thousandths.
     */
    private int scaleUnit = 1000;

    // height of the face box relative to its width, in thousandths
    private int heightFactor = 1150;

    /**
     * Read by paint and by every input handler; being static, its value is shared by all instances
     * of the canvas.
     */
    static private int screenState = 0;

    // reference points of the mold face (pupil start and end in x) used to scale and place it over the captured face
    private int startX = 65, startY = 149, endX = 166, spareY = 149, altStartX = 65, altStartY = 149, altEndX = 166, altEndY = 149, oldFaceStartX = 0, oldFaceStartY = 0, oldFaceEndX = 0; 
    /**
     * Selects which set of mold reference points composeFaceImage uses; set on release in state 5
     * and cleared when leaving the preview through the touch back button.
     */
    private boolean maleFace = true;

    /**
     * Distance in pixels from the left eye to the right eye at the current zoom; recomputed by
     * paint, both bounds checks and placeFaceBoxOnImage, and read by composeFaceImage for the mold
     * scale, so the last computed value is the one that counts.
     */
    private int faceScale;

    /**
     * A null capturedImage on screen 4 is the signal for run to take a new snapshot.
     */
    private Image capturedImage, resultImage;

    /**
     * True while run is taking and scaling a snapshot; all key and pointer handlers do nothing
     * while it is set.
     */
    private boolean processing;

    /**
     * Captured and preview images are drawn this far down, 128 pixels, so touch and face
     * coordinates on screen 4 include this offset.
     */
    private int imageOffsetY = (screenHeight / 5);

    /**
     * Capture player built in the constructor and reused for every new photo; the exit path drops
     * the reference.
     */
    private Player p;

    /**
     * Fetched from the player on the first startCamera call and then reused; shown for the
     * viewfinder and hidden once a snapshot exists.
     */
    private VideoControl vc;

    /**
     * Working pixel buffer in 0xAARRGGBB form, filled by run and rebuilt by composeFaceImage,
     * which sets it to null when done.
     */
    private int[] rgb;
    /**
     * Feature points as x,y pairs in units where the face box is 46 wide; each row pairs with the
     * same row of targetPoint, and composeFaceImage pushes the pixels near each source point
     * toward its target.
     */
    private int [][] sourcePoint = new int[][]{ {36,16},{9,17} ,{28,50},{16,51},{6,49},{39,48},{3,39},{41,39},{34,9},{8,9},{25,16},{21,16},{21,64},{26,64}};
    /**
     * Same order as sourcePoint; the row difference sets the displacement, e.g. row 0 moves 2
     * units right and 2 down, about 4 pixels each way for a box 88 wide.
     */
    private int [][] targetPoint = new int[][]{{38,18},{7,19},{30,52},{14,53},{9,54},{36,52},{5,42},{39,43},{36,7},{6,7},{27,18},{19,18},{20,65},{27,65}};


    /**
     * Number of warp passes; it may not exceed the 14 rows held by sourcePoint and targetPoint.
     */
    private int sampleCount = 14;

    //left and right margin for eyes
    private int leftMargin = 250, topMargin = 1100, bottomMargin = 800;

    // for eyes
    private int width_eye = 600, height_eye = 400;

    // for mouth
    private int width_mouth = 700, height_mouth = 400;

    //Image and button variable
    private Image splashImage;
    private Image backgroundImage, cameraOffImage, cameraOnImage, topImage, topBarImage, bottomBarImage, titleImage, outlineImage;
    private Image helpImage;
    private Image nextOffImage, backOffImage, nextOnImage, backOnImage, okOffImage, okOnImage, zoomInOnImage, zoomInOffImage, zoomOutOnImage, zoomOutOffImage;
    private Image saveOffImage, saveOnImage;

    private Image topExitOffImage, topExitOnImage;
    private Image arrowLeftImage, arrowRightImage, maleOffImage, femaleOffImage, maleOnImage, femaleOnImage, loadingImage, loadingImage2;
    private Image moldFaceImage;

    // toggled by the run loop to make the arrows blink
    private boolean blinkPhase = false;

    //button locations
    private int nextButtonX, backButtonX, nextButtonY, backButtonY, zoomInY, zoomInX, zoomOutY, zoomOutX, okY, okX;
    /**
     * Set during paint by drawMaleButton and drawFemaleButton, so the screen 5 hit test in
     * pointerPressed relies on screen 5 having been painted at least once.
     */
    private int maleX, maleY, femaleX, femaleY;

    //button presses variables
    private boolean nextPressed, backPressed, zoomInPressed, zoomOutPressed, okPressed, exitPressed, savePressed, cameraPressed, maleSelected, femaleSelected;
    /**
     * Fixed in the constructor, unlike the ok and zoom buttons, which are placed again on every
     * paint.
     */
    private int exitX, exitY, saveX, saveY, cameraX, cameraY;

    //Box dimension for face
    private int boxLeft = 0, boxRight = 0, boxTop = 0, boxBottom = 0;

    private int executeCount = 0;

    //image for preview purpose
    private Image previewImage;

    private boolean spareFlag = false;

    //for saving file
    private String saveLocation = "", fileName = "";

    private int repeatFlag = 0; 

    /**
     * Flipped on every paint of screen 5 by drawFemaleButton to alternate the two loading images.
     */
    private boolean loadingPhase = false;

    /**
     * A held key calls keyPressed again, so the move and zoom keys keep stepping while held.
     */
    public void keyRepeated(int i)
    {
        repeatFlag = 0;
        keyPressed(i);
    }

    /**
     * Creates the capture player and loads every image up front, then derives the fixed button
     * positions from the image sizes.
     */
    public AgeEffectCanvas(MIDlet midlet)
    {
        processing = false;
        // Realizing the player here lets startCamera fetch its VideoControl later; a failure is
        // discarded, and startCamera catches the errors that follow from it.
        try {
            p = Manager.createPlayer("capture://video");
            p.realize();
        } catch (IOException ioe) {
        } catch (MediaException me) {
        }
        this.midlet = midlet;
        setFullScreenMode(true);
        zoomLevel = 500;
        // Initial face box: 360*500/2 = 90000, heightScale = 90000*1150/1000 = 103500, origin at
        // (120, 213).
        widthScale = screenWidth * zoomLevel / 2;
        heightScale = widthScale * heightFactor / scaleUnit;
        faceX = screenWidth / 3;
        faceY = screenHeight / 3;

        zoomLevel = 500;

        // Any image that fails to load throws and skips the remaining loads and the button layout
        // below, leaving those fields null or zero.
        try {

            splashImage = Image.createImage("/SplashScreen.png");
            backgroundImage = Image.createImage("/Background.png");
            bottomBarImage = Image.createImage("/Bottombar.png");
            titleImage = Image.createImage("/title.png");
            outlineImage = Image.createImage("/OutlineImages.png");

            System.out.println("MARKO -1");

            topImage = Image.createImage("/top_Images.png");
            topBarImage = Image.createImage("/top_Bar.png");
            helpImage = Image.createImage("/help_image.png");
            System.out.println("MARKO -2");
            nextOffImage = Image.createImage("/NextOff.png");
            backOffImage = Image.createImage("/BackOff.png");

            nextOnImage = Image.createImage("/NextOn.png");

            backOnImage = Image.createImage("/BackOn.png");

            okOffImage = Image.createImage("/OkOff.png");
            okOnImage = Image.createImage("/OkOn.png");

            topExitOffImage = Image.createImage("/TopExitOff.png");
            topExitOnImage = Image.createImage("/TopExitOn.png");

            cameraOffImage = Image.createImage("/CamraButtonOff.png");
            cameraOnImage = Image.createImage("/CamraButtonOn.png");

            System.out.println("MARKO1");
            maleOffImage = Image.createImage("/M_iconOff.png");
            maleOnImage = Image.createImage("/M_iconOn.png");
            femaleOffImage = Image.createImage("/F_iconOff.png");
            femaleOnImage = Image.createImage("/F_iconOn.png");

            loadingImage = Image.createImage("/loading.png");
            loadingImage2 = Image.createImage("/loading1.png");

            System.out.println("MARKO2");
            saveOffImage = Image.createImage("/SaveOff.png");
            saveOnImage = Image.createImage("/SaveOn.png");
            
            arrowLeftImage = Image.createImage("/arrow11.png");
            arrowRightImage = Image.createImage("/arrow22.png");

            zoomOutOnImage = Image.createImage("/ZoomOutOn.png");
            zoomInOnImage = Image.createImage("/ZoomInOn.png");
            zoomOutOffImage = Image.createImage("/ZoomOutOff.png");
            zoomInOffImage = Image.createImage("/ZoomInOff.png");
            System.out.println("MARKO3");
            // The bottom bar is centered horizontally, and the same side gap is reused as the
            // bottom margin for the buttons.
            int offset = (screenWidth - bottomBarImage.getWidth()) / 2;

            // Next sits at the bottom right and back at the bottom left, both inset by the bar gap
            // plus 2; back uses next's height so both share one row.
            nextButtonX = screenWidth - offset - 2 - nextOffImage.getWidth();
            nextButtonY = screenHeight - offset - 2 - nextOffImage.getHeight();
            System.out.println("startNextX  " + nextButtonX + "  startNextY " + nextButtonY);

            backButtonX = offset + 2;
            backButtonY = screenHeight - offset - 2 - nextOffImage.getHeight();
            saveX = (screenWidth - saveOffImage.getWidth()) / 2;
            offset = (screenWidth - bottomBarImage.getWidth()) / 2;
            // Save and camera are centered above the bottom bar, one zoom-button height plus 5
            // pixels higher; the exit button is pinned to the top right.
            saveY = screenHeight - offset - zoomOutOnImage.getHeight() - bottomBarImage.getHeight() - 5;
            cameraX = (screenWidth - cameraOffImage.getWidth()) / 2;
            cameraY = screenHeight - offset - cameraOffImage.getHeight() - bottomBarImage.getHeight() - 5;
            exitX = screenWidth - topExitOffImage.getWidth();
            exitY = 0;
        } catch (Exception exception) {
            System.out.println("FUNNY2");
        }
    }

    /**
     * Draws the shared frame in layering order: background, top images, the title bar 40 pixels
     * down (scaled from a 640 height), the bottom bar anchored one side gap above the screen edge,
     * the outline at the bottom and the title centered in the title bar. Screens draw their own
     * content after this call so it lies on top.
     */
    private void drawHeader(Graphics g)
    {
        int YPos = screenHeight * 40 / 640;
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP |
                Graphics.LEFT);

        g.drawImage(topImage, 0, 0, Graphics.TOP |
                Graphics.LEFT);

        g.drawImage(topBarImage, (screenWidth - topBarImage.getWidth()) / 2,
                YPos, Graphics.TOP | Graphics.LEFT);

        int XPos = (screenWidth - bottomBarImage.getWidth()) / 2;

        g.drawImage(bottomBarImage, XPos, screenHeight - XPos, Graphics.BOTTOM | Graphics.LEFT);

        g.drawImage(outlineImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2,
                YPos + (topBarImage.getHeight() - titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * The pressed image comes from backPressed, which pointerPressed sets and the release handlers
     * clear.
     */
    private void drawBackButton(Graphics g)
    {
        if (backPressed) {
            g.drawImage(backOnImage, backButtonX, backButtonY, Graphics.TOP |
                    Graphics.LEFT);

        } else {
            g.drawImage(backOffImage, backButtonX, backButtonY, Graphics.TOP |
                    Graphics.LEFT);

        }
    }

    private void drawNextButton(Graphics g)
    {
        if (nextPressed) {
            g.drawImage(nextOnImage, nextButtonX, nextButtonY, Graphics.TOP |
                    Graphics.LEFT);

        } else {
            g.drawImage(nextOffImage, nextButtonX, nextButtonY, Graphics.TOP |
                    Graphics.LEFT);

        }
    }

    /**
     * Every screen but the splash draws the header first, and the exit button is drawn after the
     * screen content so it stays on top. State 3 has no case here: the viewfinder is the camera's
     * direct video placed by startCamera.
     */
    public void paint(Graphics g)
    {
        switch (screenState) {
            case 0:
                //splash screen
                g.drawImage(splashImage, 0, 0, Graphics.TOP |
                        Graphics.LEFT);

                break;

            case 1:
                //help screen
                splashImage = null;
                drawHeader(g);
                drawNextButton(g);
                g.drawImage(helpImage, (screenWidth - helpImage.getWidth()) / 2, screenHeight / 3, Graphics.TOP |
                        Graphics.LEFT);
                break;
            case 4:
                //captured image with the face box
                g.setColor(255, 0, 0);

                drawHeader(g);
                if (capturedImage != null) {
                    g.drawImage(capturedImage, 0, imageOffsetY, 0);
                }

                drawZoomOutButton(g);
                drawZoomInButton(g);
                drawOkButton(g);
                drawBackButton(g);
                // At zoomLevel 500, faceScale = 90000*500/1000000 = 45 and scaledHeight =
                // 103500*500/1000000 = 51, so each eye box is 27 by 18 and the second one starts
                // 45 pixels to the right.
                faceScale = widthScale * zoomLevel / (scaleUnit * scaleUnit);
                scaledHeight = heightScale * zoomLevel / (scaleUnit * scaleUnit);
                g.drawRect(faceX, faceY, faceScale * width_eye / scaleUnit, faceScale * height_eye / scaleUnit);
                g.drawRect(faceX + faceScale, faceY, faceScale * width_eye / scaleUnit, faceScale * height_eye / scaleUnit);
                // The mouth box is centered under the span of both eyes and placed scaledHeight
                // below them; with faceScale 45 it starts at faceX+21, 31 wide and 18 tall, at
                // faceY+51.
                g.drawRect(faceX + (faceScale + faceScale * width_eye / scaleUnit) / 2 - faceScale * width_mouth / scaleUnit / 2, faceY + scaledHeight, faceScale * width_mouth / scaleUnit, faceScale * height_mouth / scaleUnit);
                // Outer face box from the margins, the same formula as isPositionValid and
                // placeFaceBoxOnImage; at faceScale 45 it spans faceX-8 to faceX+80 and faceY-49
                // to faceY+87, 88 by 136 pixels.
                boxLeft = faceX - faceScale * leftMargin / scaleUnit + 3;
                boxRight = faceX + faceScale + faceScale * width_eye / scaleUnit + faceScale * leftMargin / scaleUnit - 3;
                boxTop = faceY - faceScale * topMargin / scaleUnit;
                boxBottom = faceY + scaledHeight + faceScale * bottomMargin / scaleUnit;
                g.drawRect(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
                if (capturedImage != null) {
                    // The arrow image alternates with blinkPhase on each run-loop repaint; both
                    // are centered using the left arrow's height.
                    if (!blinkPhase) {
                        g.drawImage(arrowLeftImage, 0, imageOffsetY + (capturedImage.getHeight() - arrowLeftImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(arrowRightImage, 0, imageOffsetY + (capturedImage.getHeight() - arrowLeftImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 5:
                //gender selection screen

                drawHeader(g);
                drawMaleButton(g);
                drawFemaleButton(g);
                break;

            case 6:
                //preview screen
                drawHeader(g);

                if (previewImage != null) {
                    g.drawImage(previewImage, (screenWidth - previewImage.getWidth()) / 2, imageOffsetY, 0);
                }
                drawNextButton(g);
                drawBackButton(g);

                break;

            case 7:
                //save screen
                drawHeader(g);
                if (previewImage != null) {
                    g.drawImage(previewImage, (screenWidth - previewImage.getWidth()) / 2, imageOffsetY, 0);
                }
                drawSaveButton(g);
                drawBackButton(g);
                break;

            case 8:
                //saved file screen

                drawHeader(g);
                // White text for the save location and file name, which hold either the saved path
                // parts or the failure text set when saving threw.
                g.setColor(255, 255, 255);
                // The pressed save icon is drawn two button heights above its usual spot, with the
                // two text lines above it.
                g.drawImage(saveOnImage, saveX, saveY - (saveOffImage.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                g.drawString("Loc: " + saveLocation, 5, saveY - (saveOffImage.getHeight()) - (saveOffImage.getHeight()) * 3, 0);
                g.drawString("File: " + fileName, 5, saveY - (saveOffImage.getHeight()) - (saveOffImage.getHeight()) * 3 + 25, 0);
                drawCameraButton(g);
                break;

            default:
        }

        // No exit button on the splash or the viewfinder.
        if (screenState != 0 && screenState != 3) {
            drawExitButton(g);
        }

    }

    private void drawExitButton(Graphics g)
    {
        if (exitPressed) {
            g.drawImage(topExitOnImage, exitX, exitY, Graphics.TOP |
                    Graphics.LEFT);

        } else {
            g.drawImage(topExitOffImage, exitX, exitY, Graphics.TOP |
                    Graphics.LEFT);

        }
    }

    private void drawSaveButton(Graphics g)
    {
        if (savePressed) {
            g.drawImage(saveOnImage, saveX, saveY, Graphics.TOP |
                    Graphics.LEFT);

        } else {
            g.drawImage(saveOffImage, saveX, saveY, Graphics.TOP |
                    Graphics.LEFT);

        }
    }

    private void drawCameraButton(Graphics g)
    {
        if (cameraPressed) {
            g.drawImage(cameraOnImage, cameraX, cameraY, Graphics.TOP |
                    Graphics.LEFT);

        } else {
            g.drawImage(cameraOffImage, cameraX, cameraY, Graphics.TOP |
                    Graphics.LEFT);

        }
    }

    /**
     * Also fixes maleX and maleY for the hit test; while male is pressed, the loading image and
     * the wait text are shown at the bottom until the release runs composeFaceImage.
     */
    private void drawMaleButton(Graphics g)
    {
        int margin = (screenWidth - maleOffImage.getWidth()) / 2;
        maleY = screenHeight / 2;
        maleX = margin;
        if (maleSelected) {
            g.drawImage(maleOnImage, maleX, maleY, Graphics.TOP | Graphics.LEFT);
            // Reads loadingPhase before drawFemaleButton flips it in the same paint, so the
            // alternation follows the female button's toggling.
            if (loadingPhase) {
                g.drawImage(loadingImage2, 0, screenHeight - loadingImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(loadingImage, 0, screenHeight - loadingImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("Please Wait...", 50, screenHeight - loadingImage.getHeight(), 0);
        } else {
            g.drawImage(maleOffImage, maleX, maleY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Placed using the male icon's size for both its margin and the two-icon-height gap below the
     * male icon.
     */
    private void drawFemaleButton(Graphics g)
    {
        int margin = (screenWidth - maleOffImage.getWidth()) / 2;
        femaleY = screenHeight / 2 + (maleOffImage.getHeight() << 1);
        femaleX = margin;
        // Flipping here on every paint of screen 5 alternates loadingImage and loadingImage2 for
        // whichever gender is selected.
        if (loadingPhase) {
            loadingPhase = false;
        } else {
            loadingPhase = true;
        }

        if (femaleSelected) {
            g.drawImage(femaleOnImage, femaleX, femaleY, Graphics.TOP | Graphics.LEFT);
            if (loadingPhase) {
                g.drawImage(loadingImage, 0, screenHeight - loadingImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(loadingImage2, 0, screenHeight - loadingImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("Please Wait...", 50, screenHeight - loadingImage.getHeight(), 0);
        } else {
            g.drawImage(femaleOffImage, femaleX, femaleY, Graphics.TOP | Graphics.LEFT);
        }


    }

    /**
     * Centers ok between the zoom-in button at x 15 and the zoom-out button at the right, and
     * vertically on the zoom row; recomputed on every paint so the hit test matches what was
     * drawn.
     */
    private void drawOkButton(Graphics g)
    {
        int offset = (screenWidth - bottomBarImage.getWidth()) / 2;
        okY = screenHeight - offset - zoomOutOnImage.getHeight() - bottomBarImage.getHeight() - 5;
        okY += (zoomOutOnImage.getHeight() - okOffImage.getHeight()) / 2;
        okX = 15 + zoomInOnImage.getWidth() + (screenWidth - zoomInOnImage.getWidth() - offset - (15 + zoomInOnImage.getWidth()) - okOffImage.getWidth()) / 2;
        if (!okPressed) {
            g.drawImage(okOffImage, okX, okY, Graphics.TOP | Graphics.LEFT);

        } else {
            g.drawImage(okOnImage, okX, okY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Zoom-in sits at x 15 on the same row as the save and camera buttons; its press lowers
     * zoomLevel, which shrinks the face box.
     */
    private void drawZoomInButton(Graphics g)
    {

        int offset = (screenWidth - bottomBarImage.getWidth()) / 2;
        zoomInY = screenHeight - offset - zoomInOnImage.getHeight() - bottomBarImage.getHeight() - 5;
        zoomInX = 15;

        if (zoomInPressed) {
            g.drawImage(zoomInOnImage, zoomInX, zoomInY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(zoomInOffImage, zoomInX, zoomInY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Zoom-out is inset from the right by the zoom-in width plus the bar gap; its press raises
     * zoomLevel, which enlarges the face box, and the step is undone if the box would leave the
     * image.
     */
    private void drawZoomOutButton(Graphics g)
    {
        int offset = (screenWidth - bottomBarImage.getWidth()) / 2;
        zoomOutY = screenHeight - offset - zoomOutOnImage.getHeight() - bottomBarImage.getHeight() - 5;
        zoomOutX = screenWidth - zoomInOnImage.getWidth() - offset;
        if (zoomOutPressed) {
            g.drawImage(zoomOutOnImage, zoomOutX, zoomOutY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(zoomOutOffImage, zoomOutX, zoomOutY, Graphics.TOP | Graphics.LEFT);


        }
    }

    /**
     * Release commits what pointerPressed prepared: the pressed flags record which button was hit,
     * and the state change happens here so the pressed image stays visible until the finger lifts.
     */
    public void pointerReleased(int x, int y)
    {
        if (!processing) {
            // Exit overrides every screen: the video is hidden, the player and control references
            // are dropped, and two agents are built from separate settings tables before showAtEnd
            // is called on each.
            if (exitPressed) {
                if (vc != null) {
                    vc.setVisible(false);
                }
				vc=null;
				p=null;
				vservConfigHashTable = new Hashtable(); 
			    vservConfigHashTable.put("propId", "YOUR_PROP_ID"); 
			    vservConfigHashTable.put("analyticsName", "AGEEFFECT_OVI");
				VservAgent vsAgt1 = new VservAgent(this.midlet,vservConfigHashTable); 
				vsAgt1.showAtEnd();	
				vservConfigHashTable = new Hashtable();
				vservConfigHashTable.put("showAt", "both");
				vservConfigHashTable.put("startAfterCount_end", "3");
				vservConfigHashTable.put("appId_end", "YOUR_APP_ID");
				vservConfigHashTable.put("viewMandatory_end", "true");
				VSERV_BCI_CLASS_000 vsAgt2 = new VSERV_BCI_CLASS_000(this.midlet,vservConfigHashTable);
				vsAgt2.showAtEnd();

                return;
            }
            switch (screenState) {
                case 1:
                    if (nextPressed) {

                        nextPressed = false;
                        screenState = 3;
                    }

                    break;

                case 4:
                    nextPressed = false;

                    // Each release adds one more step of 10; raising zoomLevel is reverted when
                    // the larger box would leave the image.
                    if (zoomOutPressed) {
                        zoomLevel += 10;
                        if (!isFaceInBounds()) {
                            zoomLevel -= 10;
                        }
                        zoomOutPressed = false;
                    }
                    if (zoomInPressed) {
                        zoomLevel -= 10;

                        zoomInPressed = false;
                    }
                    // OK moves faceY into image coordinates and fixes the box fields before gender
                    // selection.
                    if (okPressed) {
                        placeFaceBoxOnImage();
                        screenState = 5;
                        okPressed = false;
                    }
                    // Back is tested against the release position rather than backPressed, and
                    // returns to the live viewfinder so that the next tap takes a new photo.
                    if (backButtonX < x && (backButtonX + backOffImage.getWidth()) > x && backButtonY < (y) && (backButtonY + backOffImage.getHeight()) > (y)) {
                        startCamera();
                        screenState = 3;
                        backPressed = false;
                    }
                    break;

                case 5:

                    // Release anywhere on screen 5 starts composing even if neither icon was hit,
                    // in which case maleFace keeps its earlier value.
                    if (maleSelected) {
                        maleFace = true;
                    }
                    if (femaleSelected) {
                        maleFace = false;
                    }
                    maleSelected = false;
                    femaleSelected = false;
                    composeFaceImage();
                    screenState = 6;
                    break;

                case 6:

                    if (backPressed) {
                        // Undoes the imageOffsetY subtraction made by placeFaceBoxOnImage so the
                        // box is back in screen coordinates on screen 4.
                        faceY += imageOffsetY;
                        maleFace = false;
                        maleSelected = false;
                        femaleSelected = false;

                        backPressed = false;
                        screenState = 4;

                    }
                    if (nextPressed) {
                        nextPressed = false;
                        screenState = 7;
                    }
                    break;

                case 7:

                    if (backPressed) {
                        backPressed = false;
                        screenState = 6;
                    }
                    if (savePressed) {

                        // nextElement throws when there are no file roots, which lands in the
                        // catch and reports the handset as not supported. The directory comes from
                        // the JSR-75 property fileconn.dir.photos; a null value is handled inside
                        // saveImage.
                        try {
                            String insertOrVirtual;
                            Enumeration e = FileSystemRegistry.listRoots();
                            e.nextElement().toString();
                            insertOrVirtual = System.getProperty("fileconn.dir.photos");

                            Random random = new Random();

                            saveLocation = insertOrVirtual;
                            // The random int may be negative; it is turned into text by
                            // NumberUtil.toText.
                            fileName = "AGE_EFFECT_" + NumberUtil.toText(random.nextInt());

                            saveImage(insertOrVirtual, fileName);
                        } catch (Exception e) {
                            saveLocation = "Handset Not Supported";
                            fileName = "Null";
                        }
                        screenState = 8;
                        savePressed = false;
                    }
                    break;

                case 8:
                    if (cameraPressed) {

                        // A new photo resets the face box to its starting origin and size before
                        // returning to the viewfinder.
                        faceX = screenWidth / 3;
                        faceY = screenHeight / 3;

                        zoomLevel = 500;
                        startCamera();
                        screenState = 3;
                        cameraPressed = false;
                    }
                    break;

                default:
            }
        }

    }

    /**
     * Drag events repeat screen 4 press actions: each event nudges the box one pixel when the
     * touch is on an image edge band and repeats a held zoom step, so moving a finger on a zoom
     * button keeps zooming.
     */
    public void pointerDragged(int x, int y)
    {
        if (!processing) {
            switch (screenState) {
                case 1:
                    // Sliding onto next on the help screen marks it pressed, so the release acts
                    // on it.
                    if (x > nextButtonX && x < (nextButtonX + nextOffImage.getWidth()) && y > nextButtonY && y < (nextButtonY + nextOffImage.getHeight())) {
                        nextPressed = true;

                    }
                    break;
                case 4:
                    dragFace(x, y);


                    if (zoomOutPressed) {
                        zoomLevel += 10;
                        if (!isFaceInBounds()) {
                            zoomLevel -= 10;
                        }

                        repaint();
                    }
                    if (zoomInPressed) {
                        zoomLevel -= 10;
                        repaint();
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Press mostly records which button lies under the touch; screens 0, 1 and 3 change state
     * right away.
     */
    public void pointerPressed(int x, int y)
    {
        if (!processing) {

            //exit button is checked on all screens
            if (exitX < x && (exitX + topExitOffImage.getWidth()) > x && y > exitY && (exitY + topExitOffImage.getHeight()) > y) {
                exitPressed = true;

            }

            switch (screenState) {
                case 0:
                    screenState = 1;
                    break;

                case 1:
                    if (x > nextButtonX && x < (nextButtonX + nextOffImage.getWidth()) && y > nextButtonY && y < (nextButtonY + nextOffImage.getHeight())) {
                        nextPressed = true;

                    }

                    // Any tap on the help screen starts the camera and moves to the viewfinder,
                    // whether or not it hit next.
                    startCamera();

                    screenState = 3;
                    break;

                case 3:
                    // Taps below a line one button height above the next-button row are ignored; a
                    // tap above it enters state 4 with capturedImage null, which makes run take
                    // the snapshot.
                    if (y < nextButtonY - nextOnImage.getHeight()) {

                        screenState = 4;
                        capturedImage = null;
                    }
                    break;

                case 4:

                    // A press on screen 4 first moves the box one pixel if it lands on an image
                    // edge band, then checks each button.
                    dragFace(x, y);
                    if (zoomOutX < x && (zoomOutX + zoomOutOnImage.getWidth()) > x && zoomOutY < y && (zoomOutY + zoomOutOnImage.getHeight()) > y) {
                        zoomOutPressed = true;
                    }

                    if (zoomInX < x && (zoomInX + zoomInOnImage.getWidth()) > x && zoomInY < y && (zoomInY + zoomInOnImage.getHeight()) > y) {
                        zoomInPressed = true;
                    }
                    if (okX < x && (okX + okOffImage.getWidth()) > x && okY < y && (okY + okOffImage.getHeight()) > y) {
                        okPressed = true;
                    }
                    if (backButtonX < x && (backButtonX + backOffImage.getWidth()) > x && backButtonY < y && (backButtonY + backOffImage.getHeight()) > y) {
                        backPressed = true;
                    }

                    break;

                case 5:
                    // [Male/Female] selection screen     
                    if (maleX < x && (maleX + maleOffImage.getWidth()) > x && maleY < y && (maleY + maleOffImage.getHeight()) > y) {
                        maleSelected = true;
                    }
                    // The female hit box uses the male icon's width and height.
                    if (femaleX < x && (femaleX + maleOffImage.getWidth()) > x && femaleY < y && (femaleY + maleOffImage.getHeight()) > y) {
                        femaleSelected = true;
                    }
                    break;

                case 6:
                    // preview screen
                    if (backButtonX < x && (backButtonX + backOffImage.getWidth()) > x && backButtonY < y && (backButtonY + backOffImage.getHeight()) > y) {
                        backPressed = true;
                    }
                    if (x > nextButtonX && x < (nextButtonX + nextOffImage.getWidth()) && y > nextButtonY && y < (nextButtonY + nextOffImage.getHeight())) {
                        nextPressed = true;
                    }
                    break;

                case 7:
                    // final result screen
                    if (backButtonX < x && (backButtonX + backOffImage.getWidth()) > x && backButtonY < y && (backButtonY + backOffImage.getHeight()) > y) {
                        backPressed = true;
                    }

                    if (saveX < x && (saveX + saveOffImage.getWidth()) > x && saveY < y && (saveY + saveOffImage.getHeight()) > y) {
                        savePressed = true;
                    }
                    break;
                case 8:
                    // saved file screen
                    if (cameraX < x && (cameraX + cameraOffImage.getWidth()) > x && cameraY < y && (cameraY + cameraOffImage.getHeight()) > y) {
                        cameraPressed = true;
                    }
                    break;
                default:
            }
        }

    }

    /**
     * Moves the face box one pixel toward whichever edge band of the captured image was touched,
     * each band being the outer fifth, so a corner touch moves it both ways. The move is undone if
     * the box would leave the image. Example: with a 320 high image drawn at offset 128, touches
     * with y from 129 to 191 move the box up.
     */
    private void dragFace(int x, int y)
    {
        int tempY = faceY;
        int tempX = faceX;

        if (x > 0 && x < (0 + capturedImage.getWidth()) && y > imageOffsetY && y < (imageOffsetY + (capturedImage.getHeight() / 5))) {
            //touch in the top fifth of the image moves the face box up
            faceY--;
        }
        if (x > 0 && x < (0 + capturedImage.getWidth()) && y > (imageOffsetY + capturedImage.getHeight() - (capturedImage.getHeight() / 5)) && y < (imageOffsetY + capturedImage.getHeight())) {
            //touch in the bottom fifth moves it down
            faceY++;
        }

        if (x > 0 && x < (0 + capturedImage.getWidth() / 5) && y > imageOffsetY && y < (imageOffsetY + capturedImage.getHeight())) {
            //touch in the left fifth moves it left
            faceX--;
        }
        if (x > 0 + capturedImage.getWidth() - capturedImage.getWidth() / 5 && x < (0 + capturedImage.getWidth()) && y > imageOffsetY && y < (imageOffsetY + capturedImage.getHeight())) {

            //touch in the right fifth moves it right
            faceX++;
        }

        if (!isPositionValid(faceX, faceY)) {
            faceX = tempX;
            faceY = tempY;
        }
    }

    /**
     * Tests whether the outer face box for origin (x, y) at the current zoom lies strictly inside
     * the captured image as drawn, from x 0 and y imageOffsetY; it also refreshes faceScale and
     * scaledHeight. Example at faceScale 45: origin (120, 213) gives a box from 112 to 200 across
     * and 164 to 300 down, inside a 360 by 270 image drawn from y 128 to 398.
     */
    private boolean isPositionValid(int x, int y)
    {
        faceScale = widthScale * zoomLevel / (scaleUnit * scaleUnit);
        scaledHeight = heightScale * zoomLevel / (scaleUnit * scaleUnit);
        //face box left
        int tempBoxLeft = x - faceScale * leftMargin / scaleUnit + 3;
        //face box right
        int tempBoxRight = x + faceScale + faceScale * width_eye / scaleUnit + faceScale * leftMargin / scaleUnit - 3;
        //face box top
        int tempBoxTop = y - faceScale * topMargin / scaleUnit;
        //face box bottom
        int tempBoxBottom = y + scaledHeight + faceScale * bottomMargin / scaleUnit;
        if (tempBoxLeft > 0 && tempBoxRight < (0 + capturedImage.getWidth()) && tempBoxTop > imageOffsetY && tempBoxBottom < (imageOffsetY + capturedImage.getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isPositionValid for the current faceX and faceY, used right after a zoom step
     * to decide whether to revert it.
     */
    private boolean isFaceInBounds()
    {
        faceScale = widthScale * zoomLevel / (scaleUnit * scaleUnit);
        scaledHeight = heightScale * zoomLevel / (scaleUnit * scaleUnit);
        //face box left
        int tempBoxLeft = faceX - faceScale * leftMargin / scaleUnit + 3;
        //face box right
        int tempBoxRight = faceX + faceScale + faceScale * width_eye / scaleUnit + faceScale * leftMargin / scaleUnit - 3;
        //face box top
        int tempBoxTop = faceY - faceScale * topMargin / scaleUnit;
        //face box bottom
        int tempBoxBottom = faceY + scaledHeight + faceScale * bottomMargin / scaleUnit;
        if (tempBoxLeft > 0 && tempBoxRight < (0 + capturedImage.getWidth()) && tempBoxTop > imageOffsetY && tempBoxBottom < (imageOffsetY + capturedImage.getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Moves the face origin from screen into image coordinates by removing imageOffsetY (x is
     * unchanged since the image is drawn at x 0) and fixes the box fields that composeFaceImage
     * warps inside. Calling it twice subtracts the offset twice, so every way back to screen 4
     * adds imageOffsetY again.
     */
    private void placeFaceBoxOnImage()
    {
        faceY -= imageOffsetY;
        faceScale = widthScale * zoomLevel / (scaleUnit * scaleUnit);
        scaledHeight = heightScale * zoomLevel / (scaleUnit * scaleUnit);
        //face box left
        boxLeft = faceX - faceScale * leftMargin / scaleUnit + 3;
        //face box right
        boxRight = faceX + faceScale + faceScale * width_eye / scaleUnit + faceScale * leftMargin / scaleUnit - 3;
        //face box top
        boxTop = faceY - faceScale * topMargin / scaleUnit;
        //face box bottom
        boxBottom = faceY + scaledHeight + faceScale * bottomMargin / scaleUnit;
    }

    /**
     * Keypad version of the touch flow: 2, 8, 4 and 6 move the box, 7 and 9 zoom, 5 or fire
     * composes, star retakes the photo, and pound runs the same exit agents as the exit button.
     */
    public void keyPressed(int keyCode)
    {
        if (!processing) {
            int gameAction = getGameAction(keyCode);
					boolean digitMap=false;
					// keypads without game actions on the digit keys: map letter keys to keypad keys
					if((getGameAction('0') == 0) && (getGameAction('1') == 0) && (getGameAction('2') == 0) && (getGameAction('3') == 0) && (getGameAction('4') == 0) && (getGameAction('5') == 0) && (getGameAction('6') == 0) && (getGameAction('7') == 0) && (getGameAction('8') == 0) && (getGameAction('9') == 0))
					{				
						if(keyCode == 'j') {keyCode = KEY_POUND; digitMap=true;}
						if(keyCode == 'u') {keyCode = KEY_STAR; digitMap=true;}
						if(keyCode == 'm') {keyCode = KEY_NUM0; digitMap=true;}
						if(keyCode == 'r') {keyCode = KEY_NUM1; digitMap=true;}
						if(keyCode == 't') {keyCode = KEY_NUM2; digitMap=true;}
						// From here each check also requires digitMap to be false, so only one
						// mapping applies to a key.
						if((keyCode == 'y') && (digitMap==false)) {keyCode = KEY_NUM3; digitMap=true;}
						if((keyCode == 'f') && (digitMap==false)) {keyCode = KEY_NUM4; digitMap=true;}
						if((keyCode == 'g') && (digitMap==false)) {keyCode = KEY_NUM5; digitMap=true;}
						if((keyCode == 'h') && (digitMap==false)) {keyCode = KEY_NUM6; digitMap=true;}
						if((keyCode == 'v') && (digitMap==false)) {keyCode = KEY_NUM7; digitMap=true;}
						if((keyCode == 'b') && (digitMap==false)) {keyCode = KEY_NUM8; digitMap=true;}
						if((keyCode == 'n') && (digitMap==false)) {keyCode = KEY_NUM9; digitMap=true;}
					}
					
    		// Pound, pressed or mapped from j, builds the same two agents as the exit button and
    		// returns without changing the screen.
    		if(keyCode==KEY_POUND)
			{				
				vservConfigHashTable = new Hashtable(); 
			    vservConfigHashTable.put("propId", "YOUR_PROP_ID"); 
			    vservConfigHashTable.put("analyticsName", "AGEEFFECT_OVI");
				VservAgent vsAgt1 = new VservAgent(this.midlet,vservConfigHashTable); 
				vsAgt1.showAtEnd();	
				vservConfigHashTable = new Hashtable();
				vservConfigHashTable.put("showAt", "both");
				vservConfigHashTable.put("startAfterCount_end", "3");
				vservConfigHashTable.put("appId_end", "YOUR_APP_ID");
				vservConfigHashTable.put("viewMandatory_end", "true");
				VSERV_BCI_CLASS_000 vsAgt2 = new VSERV_BCI_CLASS_000(this.midlet,vservConfigHashTable);
				vsAgt2.showAtEnd();
				return;
			}
            System.out.println("KEY   " + keyCode);

            switch (screenState) {
                case 0:
                    screenState = 1;
                    break;

                case 1:
                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        startCamera();
                        screenState = 3;
                    }
                    break;
                case 3:
                    // Any key on the viewfinder makes run take a snapshot.
                    capturedImage = null;
                    screenState = 4;
                    break;

                case 4:
                    //zoom keys work in reverse of the face scaling, so each change is checked and undone if the box leaves the image
                    if (keyCode == KEY_STAR) {
                        faceX = screenWidth / 3;
                        faceY = screenHeight / 3;

                        zoomLevel = 500;
                        startCamera();
                        screenState = 3;
                    }
                    // 7 lowers zoomLevel and 9 raises it; either step is reverted when the
                    // resulting box would leave the image.
                    if (keyCode == KEY_NUM7) {
                        zoomLevel -= 10;
                        if (!isFaceInBounds()) {
                            zoomLevel += 10;
                        }
                    }
                    if (keyCode == KEY_NUM9) {
                        zoomLevel += 10;
                        if (!isFaceInBounds()) {
                            zoomLevel -= 10;
                        }
                    }

                    // Each move is tested on the candidate origin first, so the box never steps
                    // outside the image.
                    if (keyCode == KEY_NUM2 || gameAction == UP) {
                        if (isPositionValid(faceX, faceY - 1)) {
                            faceY--;
                        }
                    }
                    if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                        if (isPositionValid(faceX, faceY + 1)) {
                            faceY++;
                        }
                    }
                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                        if (isPositionValid(faceX - 1, faceY)) {
                            faceX--;
                        }
                    }
                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        if (isPositionValid(faceX + 1, faceY)) {
                            faceX++;
                        }
                    }

                    // Fire composes straight from screen 4, skipping gender selection, so maleFace
                    // keeps whatever value it already had.
                    if (gameAction == FIRE || keyCode == KEY_NUM5) {
                        placeFaceBoxOnImage();

                        composeFaceImage();
                        screenState = 6;
                        break;
                    }
                    break;

                case 6:
                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        screenState = 7;
                    }
                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {

                        // Adds back the offset removed by placeFaceBoxOnImage, as the touch back
                        // path does.
                        faceY += imageOffsetY;
                        screenState = 4;
                        break;
                    }
                    break;

                case 7:
                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                        screenState = 6;
                    }

                    // Same save steps as the touch path, except that saveLocation is set only
                    // inside saveImage or by the catch.
                    if (keyCode == 8 || keyCode == KEY_NUM5) {

                        try {
                            String insertOrVirtual;
                            Enumeration e = FileSystemRegistry.listRoots();
                            e.nextElement().toString();
                            insertOrVirtual = System.getProperty("fileconn.dir.photos");

                            Random random = new Random();

                            fileName = "AGE_EFFECT_" + NumberUtil.toText(random.nextInt());

                            saveImage(insertOrVirtual, fileName);
                        } catch (Exception e) {
                            saveLocation = "Handset Not Supported";
                            fileName = "Null";
                        }
                        screenState = 8;

                    }
                    break;

                case 8:
                    // Fire or 5 resets the face box and returns to the viewfinder for a new photo.
                    if (gameAction == FIRE || keyCode == KEY_NUM5) {

                        faceX = (screenWidth / 3);
                        faceY = (screenHeight / 3);

                        zoomLevel = 500;
                        startCamera();
                        screenState = 3;

                    }
                    break;

                default:
            }
        }
    }

    /**
     * Builds the result in three stages on the rgb buffer: blend a mold face, scaled and aligned
     * to the eyes, over the photo; warp pixels around the 14 feature points inside the face box;
     * then wrap the pixels as resultImage and set previewImage. placeFaceBoxOnImage must run
     * first, since faceX, faceY and the box fields must be in image coordinates.
     */
    private void composeFaceImage()
    {
        int faceBoxWidth = boxRight - boxLeft;

        int capturedWidth = capturedImage.getWidth(); 

        int capturedHeight = capturedImage.getHeight();

        // the feature points are given for a face box 46 units wide
        int feature_scale = (faceBoxWidth * scaleUnit) / (46);

        // feature_scale is pixels per feature unit in thousandths: a box 88 wide gives 88000/46 =
        // 1913, so feature x 36 maps to boxLeft + 68.
        rgb = new int[capturedImage.getWidth() * capturedImage.getHeight()];
        capturedImage.getRGB(rgb, 0, capturedImage.getWidth(), 0, 0, capturedImage.getWidth(), capturedImage.getHeight());
        // Zero in blendedRGB, and later in warpedRGB, marks a pixel not yet written; pixels read
        // from the opaque captured image carry alpha 0xFF and blend keeps that alpha, so written
        // pixels are nonzero.
        int[] blendedRGB = new int[capturedHeight * capturedWidth];

        //mold Face 2-Dimensional array
        int moldWidth, moldHeight;
        int[] moldFaceRGB;

        try {
            moldFaceImage = Image.createImage("/moldface1.png");
        } catch (Exception e) {
        }
         
        // maleFace picks the alt reference set, otherwise the start set; both sets hold the same
        // numbers, (65, 149) to x 166.
        if (maleFace) {
            oldFaceStartX = altStartX;
            oldFaceStartY = altStartY;
            oldFaceEndX = altEndX;
        } else {
            oldFaceStartX = startX;
            oldFaceStartY = startY;
            oldFaceEndX = endX;
        }
        System.out.println("oldface_startX  " + oldFaceStartX +"   "+oldFaceStartY);
        int oldFaceWidth = oldFaceEndX - oldFaceStartX;

        // moldScale maps the mold's 101 pixel reference span onto the face's eye span (faceScale
        // plus one eye width), in thousandths: with faceScale 45, (45+27)*1000/101 = 712.
        int moldScale = ((faceScale + faceScale * width_eye / scaleUnit) * scaleUnit / oldFaceWidth);

        moldWidth = moldFaceImage.getWidth();
        moldHeight = moldFaceImage.getHeight();
        // The mold is scaled by the same factor on both axes; a 200 by 300 mold at 712 becomes 142
        // by 213.
        int scaledWidth = moldWidth * moldScale / scaleUnit;
        int scaledHeight = moldHeight * moldScale / scaleUnit;

        moldFaceRGB = new int[moldWidth * moldHeight];
        moldFaceImage.getRGB(moldFaceRGB, 0, moldWidth, 0, 0, moldWidth, moldHeight);

        //scale Mold Face as per extracted face  
        int[] moldFaceRGBScaled = scaleArray(moldFaceRGB, moldWidth, moldHeight, scaledWidth, scaledHeight);
        // The offsets put the mold's start reference point on the face origin: at scale 712, (65,
        // 149) lands on (faceX, faceY) after subtracting 46 and 106.
        int offsetX = faceX - (oldFaceStartX * moldScale / scaleUnit);
        int offsetY = faceY - (oldFaceStartY * moldScale / scaleUnit);

        //mold Face to over lay on captured Face
        for (int y = 7; y < capturedHeight - 7; y++) {
            for (int x = 7; x < capturedWidth - 7; x++) {
                int moldX = x - offsetX, moldY = y - offsetY;
                if (moldY > 0 && moldY < scaledHeight && moldX > 0 && moldX < scaledWidth) {
                    if (blendedRGB[y * capturedWidth + x] == 0) {
                        blendedRGB[y * capturedWidth + x] = blend(rgb[y * capturedWidth + x], moldFaceRGBScaled[(moldY) * scaledWidth + (moldX)]);
                    } else {
                        blendedRGB[y * capturedWidth + x] = blend(blendedRGB[y * capturedWidth + x], moldFaceRGBScaled[(moldY) * scaledWidth + (moldX)]);
                    }
                }
            }
        }

        // Pixels outside the mold keep the original photo.
        for (int y = 0; y < capturedHeight; y++) {
            for (int x = 0; x < capturedWidth; x++) {
                if (blendedRGB[y * capturedWidth + x] == 0) {
                    blendedRGB[y * capturedWidth + x] = rgb[y * capturedWidth + x];
                }
            }
        }

        // The blended photo becomes the source for the warp passes.
        for (int y = 0; y < capturedHeight; y++) {
            for (int x = 0; x < capturedWidth; x++) {
                rgb[y * capturedWidth + x] = blendedRGB[y * capturedWidth + x];
            }
        }
        int[] warpedRGB = new int[capturedHeight * capturedWidth];
        moldFaceImage = null;
        System.gc();


        // displacement strength (per thousand) by distance from a feature point, in steps of 3 pixels
        int[] strength = new int[6];
        strength[0] = 1000;
        strength[1] = 800;
        strength[2] = 600;
        strength[3] = 400;
        strength[4] = 200;
        strength[5] = 0;
        

        // warp the face around each feature point
        for (int cnt = 0; cnt < sampleCount; cnt++) {
            // Each pass scans the face box minus a one pixel border and writes moved copies into
            // warpedRGB; passes run in order, each starting from the result of the previous one.
            for (int y = boxTop + 1; y < boxBottom - 1; y++) {
                for (int x = boxLeft + 1; x < boxRight - 1; x++) {
                    int targetX = boxLeft + targetPoint[cnt][0] * feature_scale / scaleUnit;
                    int targetY = boxTop + targetPoint[cnt][1] * feature_scale / scaleUnit;
                    int sourceX = boxLeft + sourcePoint[cnt][0] * feature_scale / scaleUnit;
                    int sourceY = boxTop + sourcePoint[cnt][1] * feature_scale / scaleUnit;
                    int dx = sourceX - x;
                    int dy = sourceY - y;
                    // shiftX is the horizontal move at full strength, and the vertical move comes
                    // from slope, the source-to-target direction in thousandths. Example row 0 at
                    // scale 1913: source (boxLeft+68, boxTop+30), target (boxLeft+72, boxTop+34),
                    // giving shiftX 4 and slope 1000.
                    int shiftX = targetX - sourceX;

                    // The distance from the current pixel to the source point selects the falloff
                    // entry below.
                    int distance = NumberUtil.sqrt(dy * dy + dx * dx);

                    // When source and target share an x the slope stays 1, but shiftX is then 0 as
                    // well, so nothing moves.
                    int slope = 1;
                    if (targetX - sourceX != 0) {
                        slope = (targetY - sourceY) * scaleUnit / (targetX - sourceX);

                    } 

                    int intensity_ratio = 0;
                    try {
                        // Linear interpolation between falloff entries: distance 4 gives index 1,
                        // step -200 and fraction 1333-1000 = 333, so 800 - 66 = 734. Index 5
                        // (distance 15 to 17) and anything farther give 0, so each point affects
                        // only pixels within 15 of it.
                        if (distance/3 < strength.length) {
                            
                            if (distance/3 < strength.length-1){
                                intensity_ratio = strength[distance / 3+1] - strength[distance / 3];
                                int temp = ((distance * scaleUnit/3 - distance / 3 * scaleUnit) * intensity_ratio) / scaleUnit;
                                intensity_ratio = strength[distance / 3] + temp;
                                if(x==100&&y==100)
                                System.out.println((distance*scaleUnit/3)+"   "+intensity_ratio+ "   "+strength[distance/3+1]+"   "+strength[distance / 3]+"   "+(strength[distance / 3+1] - strength[distance / 3])+"   "+temp );
                                
                            }
                            else {
                                intensity_ratio = 0;
                            }
                        } 
                    } 
                    catch (Exception e) {
                        intensity_ratio = 0;
                        e.printStackTrace();
                    }

                    // At full strength a pixel moves by shiftX across and slope times shiftX down,
                    // e.g. (4, 4) for row 0; at 734 it moves (2, 2), since 4*734/1000 truncates to
                    // 2.
                    int newx = x + (shiftX * intensity_ratio) / scaleUnit;
                    int newy = y + (slope * shiftX / scaleUnit * intensity_ratio) / scaleUnit;
                    // A moved pixel is kept only if both coordinates changed and it lands more
                    // than 5 pixels from the image edge; later writes to the same target overwrite
                    // earlier ones.
                    if (newx > 5 && newx < capturedWidth - 5 && newy > 5 && newy < (capturedHeight - 5) && newy != y && newx != x) {
                        warpedRGB[newy * capturedWidth + newx] = rgb[y * capturedWidth + x];
                    }
                }
            }

            // fill gaps left by the displacement
            for (int y = 2; y < capturedHeight - 2; y++) {
                for (int x = 2; x < capturedWidth - 2; x++) {
                    if (warpedRGB[y * capturedWidth + x] != 0) {
                        for (int i = y - 1; i < y + 1; i++) {
                            for (int j = x - 1; j < x + 1; j++) {
                                if (warpedRGB[i * capturedWidth + j] == 0) {
                                    warpedRGB[i * capturedWidth + j] = warpedRGB[y * capturedWidth + x];
                                }
                            }
                        }
                    }
                }
            }

            // Only written pixels inside the box replace the working image, so pixels that nothing
            // moved onto keep their value.
            for (int y = boxTop; y < boxBottom; y++) {
                for (int x = boxLeft; x < boxRight; x++) {
                    if (warpedRGB[y * capturedWidth + x] != 0) {
                        rgb[y * capturedWidth + x] = warpedRGB[y * capturedWidth + x];
                    }
                }
            }


            // Cleared so the next feature point starts from an empty map.
            warpedRGB = new int[capturedHeight * capturedWidth];
        }
        for (int y = boxTop; y < boxBottom; y++) {
            for (int x = boxLeft; x < boxRight; x++) {
                if (warpedRGB[y * capturedWidth + x] != 0) {
                    rgb[y * capturedWidth + x] = warpedRGB[y * capturedWidth + x];
                }
            }
        }

        for (int y = 0; y < capturedHeight; y++) {
            for (int x = 0; x < capturedWidth; x++) {
                if (warpedRGB[y * capturedWidth + x] == 0) {
                    warpedRGB[y * capturedWidth + x] = rgb[y * capturedWidth + x];
                }
            }
        }

        // Alpha is not processed, so the result image is fully opaque.
        resultImage = Image.createRGBImage(rgb, capturedImage.getWidth(), capturedImage.getHeight(), false);
        //side by side crop of the original and the result around the face box
        int wantedLeft = boxLeft - ((screenWidth / 2 - (boxRight - boxLeft)) / 2);
        // The wanted crop pads the box equally to half the screen, 180 by 320: a box of 88 by 136
        // gains 46 on the left and right and 92 above and below; a box larger than that gets
        // negative padding and a smaller crop.
        int wantedTop = boxTop - ((screenHeight / 2 - (boxBottom - boxTop)) / 2);
        int wantedRight = boxRight + ((screenWidth / 2 - (boxRight - boxLeft)) / 2);
        int wantedBottom = boxBottom + ((screenHeight / 2 - (boxBottom - boxTop)) / 2);
        int cropLeft, cropTop, cropRight, cropBottom;
        // The crop is clamped to the captured image.
        if (wantedLeft < 0) {
            cropLeft = 0;
        } else {
            cropLeft = wantedLeft;
        }

        if (wantedTop < 0) {
            cropTop = 0;
        } else {
            cropTop = wantedTop;
        }
        if (wantedRight > capturedImage.getWidth()) {
            cropRight = capturedImage.getWidth() - 1;
        } else {
            cropRight = wantedRight;
        }

        if (wantedBottom > capturedImage.getHeight()) {
            cropBottom = capturedImage.getHeight() - 1;
        } else {
            cropBottom = wantedBottom;
        }
        // The preview canvas is twice the crop width, with the original crop drawn on the left and
        // the result crop on the right.
        previewImage = Image.createImage((cropRight - cropLeft) << 1, (cropBottom - cropTop));
        Graphics g = previewImage.getGraphics();
        g.drawImage(Image.createImage(capturedImage, cropLeft, cropTop, cropRight - cropLeft, cropBottom - cropTop, Sprite.TRANS_NONE), 0, 0, 0);
        g.drawImage(Image.createImage(resultImage, cropLeft, cropTop, cropRight - cropLeft, cropBottom - cropTop, Sprite.TRANS_NONE), cropRight - cropLeft, 0, 0);

        // previewImage then holds the full result image, which screens 6 and 7 draw and saveImage
        // encodes.
        previewImage = resultImage;

        // The working buffers are released before collecting, since previewImage now holds the
        // result.
        rgb = null;
        resultImage = null;
        repaint();
        System.gc();
    }

    /**
     * Loops forever, flipping blinkPhase and repainting about every 80 ms; when screen 4 has no
     * captured image it takes a snapshot, scales it, hides the video and stops the player. An
     * exception during capture sends the user back to the viewfinder, and the outer loop then
     * restarts the inner one.
     */
    public void run()
    {

        while (true) {

            try {

                while (true) {
                    if (blinkPhase) {
                        blinkPhase = false;
                    } else {
                        blinkPhase = true;
                    }


                    if (4 == screenState && capturedImage == null) {
                        int wid, height;
                        processing = true;
                        // getSnapshot with null uses the device's default format; it blocks this
                        // loop, and processing keeps the input handlers idle meanwhile.
                        byte[] snapshot = vc.getSnapshot(null);

                        Image image = Image.createImage(snapshot, 0, snapshot.length);
                        if (snapshot == null) {
                            snapshot = vc.getSnapshot("encoding=jpeg&width=480&height=640");
                            image = Image.createImage(snapshot, 0, snapshot.length);
                        }
                        //scale to the screen width, at most half the screen height
                        wid = image.getWidth();
                        height = image.getHeight();
                        // Fits the snapshot to the screen width with its height capped at half the
                        // screen: 640 by 480 becomes 360 by 270, and 480 by 640 becomes 240 by
                        // 320.
                        int widMod = screenWidth, heightMod = screenWidth * height / wid;
                        if (heightMod > screenHeight / 2) {
                            heightMod = screenHeight / 2;
                            widMod = heightMod * wid / height;
                        }
                        int[] original = new int[wid * height];
                        image.getRGB(original, 0, wid, 0, 0, wid, height);
                        // The scaled pixels stay in rgb, and the image built from them is the one
                        // composeFaceImage later reads back.
                        rgb = scaleArray(original, wid, height, widMod, heightMod);
                        capturedImage = Image.createRGBImage(rgb, widMod, heightMod, false);
                        // Once the still exists the viewfinder is hidden and the player stopped;
                        // startCamera restarts both.
                        vc.setVisible(false);
                        p.stop();
                        System.gc();
                        processing = false;
                    }

                    Thread.sleep(80);
                    repaint();
                }

            } catch (Exception ex) {
                System.out.println("MARKO_____________________1");
                // Only a failure while capturing changes the screen; any other error just restarts
                // the loop.
                if (processing) {
                    //the photo was not taken: back to the viewfinder
                    processing = false;
                    screenState = 3;
                }
            }
        }
    }

    //nearest neighbour scaling of a w1 x h1 pixel array to w2 x h2
    private static int[] scaleArray(int[] colorArray, int w1, int h1, int w2, int h2)
    {
        // Each destination pixel takes the source at (i*w1/w2, j*h1/h2), which stays inside the
        // source since i < w2 and j < h2; halving 480 to 240, for example, reads every second
        // column.
        int[] dest2 = new int[w2 * h2];

        for (int j = 0; j < h2; j++) {
            int ys = j * h1 / h2;
            for (int i = 0; i < w2; i++) {
                dest2[w2 * j + i] = colorArray[w1 * ys + i * w1 / w2];
            }
        }
        return dest2;
    }

    /**
     * Encodes previewImage with PngEncoder.encode and writes it to dirName followed by the name
     * and .png, so dirName must be a file URL ending in a separator; a null, "null" or empty
     * dirName falls back to the first file system root. On success saveLocation holds the
     * directory; on any error it and fileName become the failure text. Returns false on both
     * paths.
     */
    private boolean saveImage(java.lang.String dirName, String fileName1)
    {
        OutputStream os = null;
        FileConnection fc = null;
        byte[] pngData = null;
        Image image = previewImage;
        try {

            int[] imageRGB5 = new int[image.getHeight() * image.getWidth()];
            image.getRGB(imageRGB5, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            pngData = PngEncoder.encode(image.getWidth(), image.getHeight(), imageRGB5);

            System.out.println("" + dirName + fileName1 + ".png");
            String insertOrVirtual = dirName;
            if (dirName == null || dirName.equals("null") || dirName.equals("")) {
                Enumeration e = FileSystemRegistry.listRoots();
                String firstRoot = (String) e.nextElement();
                insertOrVirtual = "file:///" + firstRoot;
            }

            saveLocation = insertOrVirtual;

            // create throws if a file of that name already exists, which ends in the failure text.
            fc = (FileConnection) Connector.open(insertOrVirtual + fileName1 + ".png", Connector.READ_WRITE);
            fc.create();
            os = fc.openOutputStream();
            os.write(pngData);
            os.close();
            fc.close();

        } catch (Exception e) {
            saveLocation = "Handset Not Supported";
            fileName = "Null";
            // The stream and connection are closed on failure too, and an error while closing is
            // ignored.
            try {
                if (os != null) {
                    os.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException ioe) {
            }
        }
        return false;
    }

    /**
     * Blends a mold pixel over a photo pixel per channel in percent steps: result = p% * (p + 2s%
     * * (255 - p) / 100) / 100, where p% = p*100/255 and 2s% = s*200/255. Example p = s = 128: 50
     * * (128 + 127) / 100 = 127; a black mold pixel gives p times p% over 100, darkening 200 to
     * 156. Alpha comes from the photo, and each channel is clamped to 0..255.
     */
    private static int blend(int picture, int sketch)
    {

        int alpha = picture >>> 24;
        int pRed = (picture >> 16) & 0xFF;
        int pGreen = (picture >> 8) & 0xFF;
        int pBlue = picture & 0xFF;
        int sRed = (sketch >> 16) & 0xFF;
        int sGreen = (sketch >> 8) & 0xFF;
        int sBlue = sketch & 0xFF;
        pRed = (pRed * 100 / 255) * (pRed + (sRed * 2 * 100 / 255) * (255 - pRed) / 100) / 100;
        pGreen = (pGreen * 100 / 255) * (pGreen + (sGreen * 2 * 100 / 255) * (255 - pGreen) / 100) / 100;
        pBlue = (pBlue * 100 / 255) * (pBlue + (sBlue * 2 * 100 / 255) * (255 - pBlue) / 100) / 100;
        pRed = pRed > 255 ? 255 : pRed < 0 ? 0 : pRed;
        pGreen = pGreen > 255 ? 255 : pGreen < 0 ? 0 : pGreen;
        pBlue = pBlue > 255 ? 255 : pBlue < 0 ? 0 : pBlue;
        return (alpha << 24) | (pRed << 16) | (pGreen << 8) | pBlue;
    }

    /**
     * Gets and sets up the VideoControl once, showing video directly on this canvas from y 160, or
     * full screen if that placement fails; every call then starts the player and shows the video.
     * Errors are printed and swallowed, so callers switch to the viewfinder state regardless.
     */
    private void startCamera()
    {
        try {
            if (vc == null) {
                vc = (VideoControl) p.getControl("VideoControl");
                vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                try {
                    vc.setDisplayLocation(0, screenHeight / 4);
                } catch (Exception e) {
                    try {
                        vc.setDisplayFullScreen(true);
                    } catch (MediaException me) {
                        System.out.println("FUNNY1");
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("DENO1");
        }
        try {
            p.start();
            vc.setVisible(true);
        } catch (Exception e) {
            System.out.println("DENO2");
        }
    }
}
