/*
 * Mutable record of one lock log entry, filled field by field through its setters after the
 * no-argument constructor.
 */
package rollup.wifiblelockapp.bean;

/**
 * One lock record: recordType 0 unlock / 1 operation / 2 warning, time "yyyy.MM.dd HH:mm:ss".
 */
public class RecordBean {
    private int recordType;
    private int type;
    private int id;
    private String time;
    private String name;

    /**
     * Leaves ints at 0 and strings null until the setters run, so recordType reads as an unlock
     * record until it is set.
     */
    public RecordBean() {
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
