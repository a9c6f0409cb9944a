/*
 * Public-field holder for a share request; isTuya and homeId default to false and 0.
 */
package rollup.wifiblelockapp.bean;

public class ShareReqBean {
    public int userId;
    public String sn;
    public String mobile;
    public String email;
    public boolean isTuya;
    public long homeId;
}
