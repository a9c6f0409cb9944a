/*
 * Public-field holder for one media file record; isVideo uses the two values noted on it.
 */
package rollup.wifiblelockapp.bean;

public class MediaBean {
    public String path;//文件路径
    public String time;
    public String date;
    public int isVideo;//0:图片 1：视频
    public int userId;
    public String devName;
    public String downloadFileName;
    public boolean isSelected;
}
