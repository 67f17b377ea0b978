/*
 * Callback through which a Device signals that its info or calendar changed.
 */
package ba.bsmart.thermotec.Devices;

public interface IDeviceRefresh {
    void refreshDeviceInfo();
    void refreshDeviceCalendar();
}
