// Stand-in for Espressif BluFi: the Wi-Fi settings a configure sends to the device.
package blufi.espressif.params;

import java.nio.charset.StandardCharsets;

/**
 * This stub holds only station-mode settings, while the BluFi library's params also carry soft-AP
 * settings.
 */
public class BlufiConfigureParams {
    private int opMode;
    private byte[] staSSIDBytes;
    private String staPassword;

    public int getOpMode() {
        return opMode;
    }

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public byte[] getStaSSIDBytes() {
        return staSSIDBytes;
    }

    public void setStaSSIDBytes(byte[] staSSIDBytes) {
        this.staSSIDBytes = staSSIDBytes;
    }

    public String getStaPassword() {
        return staPassword;
    }

    public void setStaPassword(String staPassword) {
        this.staPassword = staPassword;
    }

    @Override
    public String toString() {
        return "BlufiConfigureParams{opMode=" + opMode + ", staSSID="
                + (staSSIDBytes == null ? null : new String(staSSIDBytes, StandardCharsets.UTF_8)) + "}";
    }
}
