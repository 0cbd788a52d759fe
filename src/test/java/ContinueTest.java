/*
 * Checks that the continue entry of the game menu, gameMenuEnabled[0], is offered after a restart
 * only when a game was under way when the player exited. restart exits from the main menu and
 * waits for the menu loop to stop. It then starts a new instance without clearing the record
 * files, so the new game reads back whatever the exited one saved. The first test exits with no
 * game started; the second exits during training on hill index 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    // main menu -> exit, then start again
    static Skoki3D restart(Skoki3D game) throws Exception {
        Handset.waitFor(() -> Handset.current() == game.screen && game.screen.currentScreen == 0, 5000);
        Handset.keys(Handset.UP, Handset.SELECT);
        Handset.waitFor(() -> !game.screen.running, 5000);
        Thread.sleep(1000);
        // fresh is false, so the record files under the test home folder survive and are read by
        // the new game.
        return Handset.start(false, null);
    }

    @Test
    public void anExitWithNoGameUnderWayOffersNoContinue() throws Exception {
        Skoki3D game = restart(Handset.start());
        assertFalse(game.screen.gameMenuEnabled[0]);
        Handset.keys(Handset.SELECT, Handset.UP);
        assertEquals(4, game.screen.selectedIndex);
    }

    @Test
    public void anExitDuringTrainingContinuesOnTheSameHill() throws Exception {
        Skoki3D game = Handset.start();
        // Each DOWN moves the training hill selection one place, so three DOWN presses open hill
        // index 3, as asserted below.
        Handset.keys(Handset.SELECT, Handset.SELECT, Handset.DOWN, Handset.DOWN, Handset.DOWN, Handset.SELECT);
        Handset.waitFor(() -> Handset.current() == game.scores, 10000);
        Handset.keys(Handset.BACK);
        Handset.waitFor(() -> Handset.current() == game.screen, 5000);
        Handset.keys(Handset.BACK);
        Skoki3D again = restart(game);
        assertTrue(again.screen.gameMenuEnabled[0]);
        // SELECT opens the game menu, UP selects continue and SELECT takes it, which should reopen
        // training on the same hill.
        Handset.keys(Handset.SELECT, Handset.UP, Handset.SELECT);
        Handset.waitFor(() -> Handset.current() == again.scores, 10000);
        assertTrue(again.scores.training);
        assertEquals(3, again.scores.currentLevel);
    }
}
