import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldCupTest {
    Skoki3D game;
    GameScreen cup;

    // Game -> world cup, with the first players set to play in Settings -> players
    void startCup(int players) throws Exception {
        game = Handset.start();
        for (int i = 1; i < players; i++) {
            game.screen.nameLocked[i] = true;
        }
        cup = game.scores;
        Handset.keys(Handset.SELECT, Handset.DOWN, Handset.SELECT);
        Handset.waitFor(() -> Handset.current() == cup, 10000);
    }

    // Hands the result of the jump of the player whose turn it is to the cup, as the engine does
    // at the end of a jump on the hill it set up.
    void jumped(int distance, int points) throws Exception {
        cup.running = false;
        Thread.sleep(300);
        game.engine.setLevel(cup.stageData.level);
        cup.showScreen(new Position(distance, points));
    }

    StageRow row(String name) {
        for (StageRow row : cup.stageData.rows) {
            if (row.name.equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    int recorded() {
        int n = 0;
        for (StageRow row : cup.stageData.rows) {
            n += row.recorded ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aPlayersQualificationJumpIsListedWithTheComputerJumpers() throws Exception {
        startCup(1);
        assertEquals(1, cup.stageData.count);
        assertEquals(15, cup.stageData.rows.length);
        Handset.keys(Handset.FIRE);
        Handset.jump(game.engine, Handset.FIRE);
        Handset.keys(Handset.FIRE);
        Handset.waitFor(() -> Handset.current() == cup && cup.showInfo, 10000);
        StageRow player = row(game.screen.playerNames[0]);
        assertEquals(cup.currentPosition.distance, player.distance);
        assertEquals(cup.currentPosition.points, player.score);
        assertTrue(cup.currentPosition.points > 0);
        // the jump's info, then the list of the qualifications: 10 go on, 5 are cut and show NQ
        Handset.keys(Handset.FIRE);
        assertTrue(cup.showDistanceList);
        assertEquals(2, cup.stageData.mode);
        for (int i = 0; i < 15; i++) {
            StageRow row = cup.stageData.rows[i];
            assertEquals(i < 10, row.valid);
            assertEquals(i < 10, row.recorded);
            if (i > 0) {
                assertTrue(cup.stageData.rows[i - 1].score >= row.score);
            }
        }
        Handset.keys(Handset.FIRE);
        assertFalse(cup.showDistanceList);
    }

    @Test
    public void aCutPlayerIsOutAndFirePassesTheTurn() throws Exception {
        // the loops of the games of earlier tests
        java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        startCup(2);
        String second = game.screen.playerNames[1];
        jumped(200, 1600);
        Handset.keys(Handset.FIRE);
        assertEquals(1, cup.stageData.index);
        jumped(20, 0);
        assertEquals(10, recorded());
        assertFalse(row(second).valid);
        assertFalse(row(second).recorded);
        // the 1st round: the first player jumps, the second is out and fire passes the turn
        Handset.keys(Handset.FIRE, Handset.FIRE);
        jumped(200, 1600);
        Handset.keys(Handset.FIRE);
        assertFalse(cup.stageData.currentTakesPart());
        Handset.keys(Handset.FIRE);
        Handset.waitFor(() -> cup.showDistanceList, 5000);
        assertEquals(3, cup.stageData.mode);
        assertFalse(row(second).recorded);
        assertEquals(5, recorded());
        // the pass keeps the one update loop: each jumper is listed once, and the next key closes the
        // list to the 2nd round's first turn, no further
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof GameScreen.UpdateThread && !earlier.contains(t)).count());
        assertEquals(15, java.util.Arrays.stream(cup.stageData.rows).map(r -> r.name).distinct().count());
        Handset.keys(Handset.FIRE);
        assertFalse(cup.showDistanceList || cup.showInfo);
        assertEquals(0, cup.stageData.index);
        assertEquals(3, cup.stageData.mode);
        assertEquals(cup, Handset.current());
    }

    @Test
    public void theBestFiveOfAHillGetWorldCupPointsAndTheLastHillEndsTheCup() throws Exception {
        startCup(1);
        String player = game.screen.playerNames[0];
        jumped(200, 3000);
        jumped(200, 3000);
        jumped(200, 3000);
        // after the 2nd round: the distances, then the classification
        assertTrue(cup.showDistanceList && cup.showRankList);
        assertEquals(100, row(player).cupPoints);
        int[] points = new int[5];
        for (int i = 0; i < 5; i++) {
            points[i] = cup.stageData.rows[i].cupPoints;
        }
        assertEquals("[100, 80, 60, 50, 45]", java.util.Arrays.toString(points));
        assertEquals(1, cup.stageData.level);
        assertEquals(1, cup.stageData.mode);
        // the last hill ends the cup: "world cup" / "over!", then the game menu without continue
        cup.stageData.level = 8;
        jumped(200, 3000);
        jumped(200, 3000);
        jumped(200, 3000);
        assertTrue(cup.showEnd);
        assertEquals(200, row(player).cupPoints);
        Handset.keys(Handset.FIRE, Handset.FIRE, Handset.FIRE);
        assertTrue(cup.showEnd && !cup.showRankList);
        Handset.keys(Handset.FIRE);
        Handset.waitFor(() -> Handset.current() == game.screen, 5000);
        assertFalse(game.screen.gameMenuEnabled[0]);
    }

    @Test
    public void aCupUnderWayIsReadBackAtTheSameTurn() throws Exception {
        startCup(2);
        jumped(200, 1600);
        game.saveState(false);
        GameScreen read = new GameScreen(game);
        assertTrue(read.loadState());
        assertFalse(read.training);
        assertEquals(1, read.stageData.index);
        assertEquals(1, read.stageData.mode);
        assertEquals(2, read.stageData.count);
        assertEquals(cup.stageData.names[1], read.stageData.names[1]);
        for (int i = 0; i < 15; i++) {
            assertEquals(cup.stageData.rows[i].name, read.stageData.rows[i].name);
            assertEquals(cup.stageData.rows[i].score, read.stageData.rows[i].score);
            assertEquals(cup.stageData.rows[i].recorded, read.stageData.rows[i].recorded);
        }
        assertEquals(200, read.currentPosition.distance);
        assertNotEquals(0, read.currentPosition.points);
    }
}
