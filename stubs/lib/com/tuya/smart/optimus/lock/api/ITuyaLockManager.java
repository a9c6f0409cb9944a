// Stands in for the Tuya lock SDK's lock manager.
package com.tuya.smart.optimus.lock.api;

public class ITuyaLockManager {
    public ITuyaVideoLockDevice newVideoLockManagerInstance(String devId) {
        return new ITuyaVideoLockDevice(devId);
    }
}
