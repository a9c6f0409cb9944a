/*
 * Public-field holder for one media item; isSelected starts false, other fields null or 0.
 */
package rollup.wifiblelockapp.bean;

public class TuyaMediaBean {
  public int type;
  public String path;
  public long ts;
  public boolean isSelected = false;
  public String sn;
  public String tuyaDevId;
}
