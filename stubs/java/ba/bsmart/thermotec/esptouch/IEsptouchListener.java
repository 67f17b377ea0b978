/*
 * Stand-in for IEsptouchListener of Espressif's ESP-Touch (SmartConfig) Android library, which no
 * package registry serves. Only what the app calls. See EsptouchTask for how the stand-in works.
 */
package ba.bsmart.thermotec.esptouch;

public interface IEsptouchListener {

    /**
     * Called once for each device that answered, on the thread that runs
     * {@link IEsptouchTask#executeForResults(int)}, not on the UI thread.
     */
    void onEsptouchResultAdded(IEsptouchResult result);
}
