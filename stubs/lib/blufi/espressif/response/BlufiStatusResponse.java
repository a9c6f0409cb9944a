// Stand-in for Espressif BluFi: the status a device reports (operation mode, station link).
package blufi.espressif.response;

import blufi.espressif.params.BlufiParameter;

/**
 * This stub is immutable and built from three values, while the BluFi library's response also
 * carries soft-AP fields.
 */
public class BlufiStatusResponse {
    /** Station link states. */
    public static final int STA_CONNECTED = 0, STA_DISCONNECTED = 1;

    private final int opMode;
    private final int staConnectionStatus;
    private final String staSSID;

    public BlufiStatusResponse(int opMode, int staConnectionStatus, String staSSID) {
        this.opMode = opMode;
        this.staConnectionStatus = staConnectionStatus;
        this.staSSID = staSSID;
    }

    public int getOpMode() {
        return opMode;
    }

    public String getStaSSID() {
        return staSSID;
    }

    private boolean isStaConnectWifi() {
        return staConnectionStatus == STA_CONNECTED;
    }

    public String generateValidInfo() {
        StringBuilder info = new StringBuilder("OpMode: ").append(opMode == BlufiParameter.OP_MODE_STA ? "Station" : opMode);
        if (opMode == BlufiParameter.OP_MODE_STA) {
            info.append("\nStation ").append(isStaConnectWifi() ? "connect" : "disconnect").append(" Wi-Fi now");
            if (staSSID != null) {
                info.append("\nStation connect Wi-Fi ssid: ").append(staSSID);
            }
        }
        return info.toString();
    }
}
