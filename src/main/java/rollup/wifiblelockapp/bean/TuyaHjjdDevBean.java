/*
 * Ties an sn to a Tuya device and home id; angle starts at -1.
 */
package rollup.wifiblelockapp.bean;

public class TuyaHjjdDevBean {
  public String sn;
  public String tuyaDevId;
  public long tuyaHomeId;
  public int angle = -1;

}
