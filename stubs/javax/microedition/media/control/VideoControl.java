/*
 * Stand-in for JSR-135's VideoControl, with the members that the app uses; CameraPlayer implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object container);

    void setDisplayLocation(int x, int y);

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
