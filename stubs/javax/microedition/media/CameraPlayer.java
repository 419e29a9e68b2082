/*
 * Stand-in for the phone camera (a device): a capture player that is its own video control. It shows
 * no viewfinder; a snapshot is the bytes of the picture file named by the setting camera.image.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl
{
    public void close()
    {
        setState(CLOSED);
    }

    public String getContentType()
    {
        return "video/raw";
    }

    public Control getControl(String controlType)
    {
        return "VideoControl".equals(controlType) ? this : null;
    }

    public Control[] getControls()
    {
        return new Control[]{this};
    }

    public Object initDisplayMode(int mode, Object container)
    {
        return null;
    }

    public void setDisplayLocation(int x, int y)
    {
    }

    public void setDisplayFullScreen(boolean fullScreen) throws MediaException
    {
    }

    public void setVisible(boolean visible)
    {
    }

    public byte[] getSnapshot(String imageType) throws MediaException
    {
        String file = System.getProperty("camera.image");
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                picture.write(buffer, 0, n);
            }
            in.close();
            return picture.toByteArray();
        } catch (IOException e) {
            throw new MediaException("No picture at camera.image: " + file);
        }
    }
}
