// Stands in for the Tuya camera SDK's P2P type (only its play modes are used).
package com.tuya.smart.camera.ipccamerasdk.p2p;

public interface ICameraP2P {
    enum PLAYMODE {
        LIVE
    }
}
