import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {

    static int distance(SkiJumpCanvas engine) {
        return Handset.get(Handset.field(engine, "distancePastLine"), engine);
    }

    // Game -> training -> Karpacz K85, then the status screen
    static Skoki3D openFirstHill() throws Exception {
        Skoki3D game = Handset.start();
        Handset.keys(Handset.SELECT, Handset.SELECT, Handset.SELECT);
        Handset.waitFor(() -> Handset.current() == game.scores, 10000);
        assertTrue(game.scores.training);
        assertEquals(0, game.scores.currentLevel);
        return game;
    }

    @Test
    public void aTrainingJumpLandsScoresAndReturnsToTheStatusScreen() throws Exception {
        Skoki3D game = openFirstHill();
        Handset.keys(Handset.FIRE);
        Handset.jump(game.engine, Handset.FIRE);
        assertFalse(game.engine.crashed);
        int landed = distance(game.engine);
        assertTrue("landed " + landed, landed > 100);
        // the first landing on a hill is its record
        assertEquals(landed, game.screen.scores[0]);
        assertEquals(game.screen.playerNames[0], game.screen.scoreNames[0]);
        Handset.keys(Handset.FIRE);
        Handset.waitFor(() -> Handset.current() == game.scores, 5000);
        // back leaves to the game menu, where continue opens the same hill
        Handset.keys(Handset.BACK);
        Handset.waitFor(() -> Handset.current() == game.screen, 5000);
        assertEquals(1, game.screen.currentScreen);
        assertEquals(0, game.screen.selectedIndex);
        Handset.keys(Handset.SELECT);
        Handset.waitFor(() -> Handset.current() == game.scores, 5000);
        assertEquals(0, game.scores.currentLevel);
    }

    @Test
    public void onlyALandingPreparedInTheAirCountsAndOnlyALongerOneIsARecord() throws Exception {
        Skoki3D game = openFirstHill();
        // no key before the ground: a crash, no record
        Handset.keys(Handset.FIRE);
        Handset.jump(game.engine, 0);
        assertTrue(game.engine.crashed);
        assertEquals(0, game.screen.scores[0]);
        // '0' lands without a telemark: a clean landing, a record
        Handset.keys(Handset.FIRE);
        Handset.waitFor(() -> Handset.current() == game.scores, 5000);
        Handset.keys(Handset.FIRE);
        Handset.jump(game.engine, '0');
        assertFalse(game.engine.crashed);
        int record = game.screen.scores[0];
        assertEquals(distance(game.engine), record);
        // a tie keeps the holder, a longer one takes the record
        assertFalse(game.screen.recordScore(record));
        assertTrue(game.screen.recordScore(record + 1));
        assertEquals(record + 1, game.screen.scores[0]);
    }
}
