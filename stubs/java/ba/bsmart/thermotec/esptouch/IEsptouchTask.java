/*
 * Stand-in for IEsptouchTask of Espressif's ESP-Touch (SmartConfig) Android library, which no
 * package registry serves. Only what the app calls. See EsptouchTask for how the stand-in works.
 */
package ba.bsmart.thermotec.esptouch;

import java.util.List;

public interface IEsptouchTask {

    /**
     * Set before executeForResults; told of each device as it answers.
     */
    void setEsptouchListener(IEsptouchListener esptouchListener);

    /**
     * Blocks until expectTaskResultCount devices answered (0 or less: until the time-out), the
     * time-out passed, or the calling thread was interrupted (AsyncTask.cancel(true)). Returns
     * the devices found in the order they answered; never an empty list: when none answered it
     * holds one unsuccessful result whose getBssid() and getInetAddress() are null. Runs once
     * per task.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
