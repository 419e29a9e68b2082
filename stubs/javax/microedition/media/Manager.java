/*
 * Stand-in for the phone's JSR-135 Manager, for the camera only: MicroEmulator's own Manager
 * returns no capture player and no JSR-135 jar is served. Its class comes before MicroEmulator's.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        // A null locator gives MediaException here; JSR-135 throws IllegalArgumentException.
        if (!"capture://video".equals(locator)) {
            throw new MediaException("No player for " + locator);
        }
        return new CameraPlayer();
    }
}
