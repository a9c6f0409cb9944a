// Stand-in for Espressif BluFi: the BluFi version a device reports.
package blufi.espressif.response;

public class BlufiVersionResponse {
    private final int major;
    private final int minor;

    public BlufiVersionResponse(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public String getVersionString() {
        return "V" + major + "." + minor;
    }
}
