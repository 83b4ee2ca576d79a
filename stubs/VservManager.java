import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

// ============================================================================
// VservManager.java — stand-in for the Vserv ad SDK (not the SDK itself).
//
// Shows no ads: the start "ad" hands straight back to the MIDlet and the
// end "ad" ends it. The config (zone id, ad templates) is the SDK's own and
// goes unused here.
// ============================================================================
public class VservManager {

    // false until the start ad is over
    static boolean startMainApp = false;

    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((TowerOfHanoi) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
