/*
 * Public-field holder for one operation message: user, content, time and type.
 */
package rollup.wifiblelockapp.bean;

public class OptMsgBean {
    public String user;
    public String content;
    public String time;
    public int type;
}
