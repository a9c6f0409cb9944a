/*
 * Public-field holder for one message record; unread uses the two values noted on it.
 */
package rollup.wifiblelockapp.bean;

public class MsgBean {
    public String devId;
    public String devName;
    public String devSn;
    public String content;
    public String time;
    public int type;
    public int unread;//0：已经读  1：未读
    public String user;
    public String date;
}
