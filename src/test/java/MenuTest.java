/*
 * Drives the main menu with simulated key presses and checks which screen and entry result. The
 * first test opens help and about and checks that BACK returns the selection to the entry each was
 * opened from. The second test edits a player name, the playing flags, the difficulty, sound and
 * vibration, and plants a local record. It then exits and starts a second instance without
 * clearing records, which proves that each of these changes was saved and read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void helpAndAboutOpenFromTheMainMenuAndGoBack() throws Exception {
        MenuScreen menu = Handset.start().screen;
        assertEquals(0, menu.currentScreen);
        Handset.keys(Handset.DOWN, Handset.DOWN, Handset.SELECT);
        assertEquals(3, menu.currentScreen);
        // The help screen lists helpText itself as its entries, not a copy of it.
        assertSame(menu.helpText, menu.entries);
        Handset.keys(Handset.BACK);
        assertEquals(0, menu.currentScreen);
        assertEquals(2, menu.selectedIndex);
        // FIRE opens the selected entry here just as SELECT does.
        Handset.keys(Handset.DOWN, Handset.FIRE);
        assertEquals(4, menu.currentScreen);
        assertEquals("Examplesoft", menu.entries[2]);
        Handset.keys(Handset.BACK);
        assertEquals(3, menu.selectedIndex);
    }

    @Test
    public void settingsAndRecordsAreSavedOnExitAndReadBackOnRestart() throws Exception {
        Skoki3D game = Handset.start();
        MenuScreen menu = game.screen;
        // Settings -> players: type "bd" over player_1 with the digit keys
        Handset.keys(Handset.DOWN, Handset.SELECT, Handset.SELECT);
        assertEquals(8, menu.currentScreen);
        Handset.keys(Handset.DOWN, '5');
        assertEquals(9, menu.currentScreen);
        for (int i = 0; i < 8; i++) {
            // There are eight BACK presses, one for each character of player_1, so the name is
            // empty before the new letters go in.
            Handset.keys(Handset.BACK);
        }
        // Two presses of '2' then one of '3' must give "bd", as asserted below. The pause lets the
        // first letter settle before the next key.
        Handset.keys('2', '2');
        Thread.sleep(1200);
        Handset.keys('3', Handset.SELECT);
        assertEquals(8, menu.currentScreen);
        assertEquals("bd", menu.playerNames[1]);
        // editing again and cancelling on an empty name keeps "bd"
        Handset.keys('5', Handset.BACK, Handset.BACK, Handset.BACK);
        assertEquals(8, menu.currentScreen);
        assertEquals("bd", menu.playerNames[1]);
        // fire toggles whether the row plays; row 0 always plays
        Handset.keys(Handset.FIRE);
        assertTrue(menu.nameLocked[1]);
        Handset.keys(Handset.UP, Handset.FIRE);
        // Row 0 stays true after FIRE, so the first row can't be switched off.
        assertTrue(menu.nameLocked[0]);
        // difficulty: expert
        Handset.keys(Handset.BACK, Handset.DOWN, Handset.SELECT, Handset.DOWN, Handset.DOWN, Handset.SELECT);
        assertEquals(2, menu.difficulty);
        assertArrayEquals(new boolean[] {false, false, true, true}, menu.difficultyChecked);
        // sound and vibrations off
        Handset.keys(Handset.BACK, Handset.DOWN, Handset.SELECT, Handset.DOWN, Handset.SELECT);
        assertFalse(GameUtil.soundEnabled);
        assertFalse(GameUtil.vibrationEnabled);
        // Records -> local shows a hill's record; the joystick changes the hill, wrapping
        menu.scores[8] = 301;
        menu.scoreNames[8] = "bd";
        Handset.keys(Handset.BACK, Handset.UP, Handset.SELECT);
        assertEquals(1, menu.currentScreen);
        Handset.keys(Handset.DOWN, Handset.DOWN, Handset.SELECT, Handset.SELECT);
        assertEquals(10, menu.currentScreen);
        assertEquals(0, menu.selectedTrack);
        Handset.keys(Handset.UP);
        assertEquals(8, menu.selectedTrack);
        Handset.keys(Handset.DOWN);
        assertEquals(0, menu.selectedTrack);
        // main menu -> exit, then start again
        Handset.keys(Handset.BACK, Handset.BACK, Handset.BACK, Handset.UP, Handset.SELECT);
        // The restart below must wait until the old menu loop has stopped.
        Handset.waitFor(() -> !menu.running, 2000);
        Thread.sleep(1000);

        MenuScreen again = Handset.start(false, null).screen;
        assertEquals("bd", again.playerNames[1]);
        assertTrue(again.nameLocked[1]);
        assertEquals(301, again.scores[8]);
        assertEquals("bd", again.scoreNames[8]);
        assertEquals(2, again.difficulty);
        assertTrue(again.difficultyChecked[2]);
        assertFalse(again.optionsEnabled[2]);
        assertFalse(again.optionsEnabled[3]);
    }
}
