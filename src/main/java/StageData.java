/**
 * The World Cup table: the jumpers, whose turn it is, the round and the hill.
 */
public class StageData {

    // Jumpers in the table; GameScreen saves it and reads it back.
    public static int ROW_COUNT = 15;
    public static final int MODE_NONE = 0;
    // World Cup points for places 1 to 5 on a hill.
    static final int CUP_POINTS[] = {100, 80, 60, 50, 45};

    // Whose turn it is, as an index into names.
    public int index;
    // The hill, an index into trackNames and setLevel.
    public int level;
    // 1 qualifications, 2 1st round, 3 2nd round.
    public int mode;
    // How many players are in names.
    public int count;
    // Hills in the cup.
    public int total;
    // The players' names in pool order; the other rows jump by computer.
    public String names[];
    public StageRow rows[];

    public StageData() {
    }

    // The first capacity names of the pool enter the cup, those whose flag is set as players; more
    // computer jumpers fill the table up to ROW_COUNT.
    public StageData(boolean[] cpuFlags, int capacity, String[] namePool, Skoki3D game) {
        this.names = new String[capacity];
        this.rows = new StageRow[ROW_COUNT];
        for (int i = 0; i < ROW_COUNT; ++i) {
            String name;
            if (i < capacity) {
                name = namePool[i];
                if (cpuFlags[i]) {
                    this.names[this.count++] = name;
                }
            } else {
                name = (new StringBuffer()).append(GameUtil.getText(24)).append("_").append(i).toString();
            }
            this.rows[i] = new StageRow(name, true);
        }
        this.index = 0;
        this.level = 0;
        this.mode = 1;
        this.total = 9;
    }

    // The row of the player whose turn it is.
    StageRow currentRow() {
        int i = 0;
        while (!this.rows[i].name.equals(this.names[this.index])) {
            ++i;
        }
        return this.rows[i];
    }

    boolean isPlayer(StageRow row) {
        for (int i = 0; i < this.count; ++i) {
            if (this.names[i].equals(row.name)) {
                return true;
            }
        }
        return false;
    }

    // Whether the player whose turn it is still takes part on this hill.
    public boolean currentTakesPart() {
        return this.currentRow().valid;
    }

    // A round starts with no results; qualifications start the hill's points from 0.
    public void reset() {
        for (int i = 0; i < ROW_COUNT; ++i) {
            this.rows[i].recorded = false;
            if (this.mode == 1) {
                this.rows[i].score = 0;
            }
        }
    }

    // Gives each computer jumper still taking part its result for this round.
    public void load(Position[] table) {
        for (int i = 0; i < ROW_COUNT; ++i) {
            if (this.rows[i].valid && !this.isPlayer(this.rows[i])) {
                this.rows[i].distance = (short) table[i].distance;
                this.rows[i].score += table[i].points;
                this.rows[i].recorded = true;
            }
        }
    }

    // Records the result of the player whose turn it is and passes the turn on. Returns the next
    // turn, or after the last player -3, -2 or -1 for the round just ended, -5 for the last one.
    public int process(Position result) {
        StageRow row = this.currentRow();
        if (row.valid) {
            row.distance = (short) result.distance;
            row.score += result.points;
            row.recorded = true;
        }
        if (++this.index < this.count) {
            return this.index;
        }
        this.index = 0;
        if (this.mode == 1) {
            return -3;
        } else if (this.mode == 2) {
            return -2;
        }
        return this.level == this.total - 1 ? -5 : -1;
    }

    public void prepare() {
        ++this.mode;
    }

    // Sorts rows 0 to n - 1 best first, by World Cup points or by points on this hill.
    public void sort(int n, boolean byRank) {
        for (int i = 1; i < n; ++i) {
            StageRow row = this.rows[i];
            int j = i;
            while (j > 0 && (byRank ? this.rows[j - 1].cupPoints < row.cupPoints : this.rows[j - 1].score < row.score)) {
                this.rows[j] = this.rows[j - 1];
                --j;
            }
            this.rows[j] = row;
        }
    }

    // The last cut rows of the sorted table no longer take part on this hill.
    public void dropLast(int cut) {
        for (int i = ROW_COUNT - cut; i < ROW_COUNT; ++i) {
            this.rows[i].valid = false;
            this.rows[i].recorded = false;
        }
    }

    // Gives World Cup points to the jumpers of the 2nd round by place, then moves to the next hill.
    public void finish() {
        int place = 0;
        for (int i = 0; i < ROW_COUNT; ++i) {
            if (this.rows[i].valid && place < CUP_POINTS.length) {
                this.rows[i].cupPoints += CUP_POINTS[place++];
            }
            this.rows[i].valid = true;
        }
        if (this.level < this.total - 1) {
            ++this.level;
        }
        this.mode = 1;
    }
}
