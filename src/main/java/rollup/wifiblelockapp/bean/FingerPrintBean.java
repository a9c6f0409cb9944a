/*
 * Immutable record of one fingerprint user read from the lock: the constructor sets every field
 * and only getters follow.
 */
package rollup.wifiblelockapp.bean;

/**
 * A fingerprint user stored on the lock; times are "yyyy.MM.dd HH:mm:ss", null when isPermanent is 1.
 */
public class FingerPrintBean {
    private int id;
    private String name;
    private String startTime;
    private String endTime;
    /**
     * Kept as the lock's int flag rather than a boolean, so a reader compares it with 1.
     */
    private int isPermanent;

    public FingerPrintBean(int id, String name, String startTime, String endTime, int isPermanent) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isPermanent = isPermanent;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getIsPermanent() {
        return isPermanent;
    }
}
