/**
 * One jumper of the World Cup table.
 */
public class StageRow {
    public String name;
    // World Cup points.
    public short cupPoints;
    // Distance of the last jump, in half metres.
    public short distance;
    // Points on the current hill, in tenths.
    public short score;
    // Still takes part on the current hill.
    public boolean valid;
    // Has a result in the round being listed; the lists show NQ when false.
    public boolean recorded;

    public StageRow(String name, boolean valid) {
        this.name = name;
        this.valid = valid;
    }
}
