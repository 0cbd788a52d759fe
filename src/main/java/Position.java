/**
 * The result of one jump: distance in half metres past the takeoff, points in tenths.
 */
public class Position {
    public int distance;
    public int points;

    public Position() {
    }

    public Position(int distance, int points) {
        this.distance = distance;
        this.points = points;
    }
}
