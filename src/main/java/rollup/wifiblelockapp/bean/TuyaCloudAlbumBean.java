/*
 * Public-field holder for one cloud album entry: picture, video, keys, bucket, timestamp, event
 * type.
 */
package rollup.wifiblelockapp.bean;

public class TuyaCloudAlbumBean {
  public String picUrl;
  public String picKey;
  public String videoPath;
  public String videoKey;
  public String mediaBucket;
  public long ts;
  public int eventType;
  public int angel;//角度
}
