/*
 * Starts the emulator from nothing, passes the sound prompt (0/1) and the title (0/5) to reach the
 * main menu (1/6), then checks that the selection wraps at both ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** JinKwang starts in MicroEmulator and a player reaches the main menu. */
public class MainMenuTest {
    @Test
    public void soundChoiceLogoAndTitleLeadToTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitForScreen(0, 1);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals("the left soft key turns the sound on", 5, GameCore.settings[0]);
        Emulator.waitForScreen(0, 5);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
        Emulator.key(Emulator.UP);
        assertEquals("up wraps from the first entry to the last (exit)", 6, GameCore.menuState.selectedItem);
        // From entry 6, the first DOWN wraps to 0 and the second reaches 1.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, GameCore.menuState.selectedItem);
    }
}
