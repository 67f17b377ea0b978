/*
 * Static hook called on each device map parsed from server JSON.
 */
package ba.bsmart.thermotec;

import ba.bsmart.thermotec.Devices.Device;

import java.util.HashMap;

public class TestClass {
    public static void createTestDevices(HashMap<String, Device> userAccount){
    }
}
