/*
 * An immutable pair of an action code and a boxed reading; the Float may be null and is returned
 * unchanged.
 */
package record;

/**
 * One reading taken for a liveness action.
 */
public class ActionRecord {

    private final int action;
    private final Float value;

    public ActionRecord(int action, Float value) {
        this.action = action;
        this.value = value;
    }

    public int getAction() {
        return action;
    }

    public Float getValue() {
        return value;
    }

}
