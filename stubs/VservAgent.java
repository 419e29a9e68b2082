/*
 * Stand-in for the Vserv ad SDK's agent (an ad service): it shows no ad. showAtEnd is the SDK's
 * end-of-app ad, after which the app ends: here it ends the MIDlet at once.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservAgent
{
    private MIDlet midlet;

    public VservAgent(MIDlet midlet, Hashtable config)
    {
        this.midlet = midlet;
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
