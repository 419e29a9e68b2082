/*
 * Stand-in for the Vserv ad SDK's second agent (an ad service); it acts as VservAgent.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VSERV_BCI_CLASS_000 extends VservAgent
{
    public VSERV_BCI_CLASS_000(MIDlet midlet, Hashtable config)
    {
        super(midlet, config);
    }
}
