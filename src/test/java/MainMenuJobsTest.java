/*
 * Starts the game once at the main menu (1/6) and checks four of its entries. Each test opens an
 * entry by index, checks that entry's screen and keys, and waits for 1/6 again so the next test
 * starts from the menu. The credits flag is private, so that test reads it by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's help, about, more games and exit entries, from JinKwang's start. */
public class MainMenuJobsTest {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Emulator.startAtMainMenu();
    }

    @Test
    public void helpPagesTurnWithTheArrowsAndWrapThenBackToTheMenu() throws Exception {
        Emulator.openMainMenuEntry(2);
        Emulator.waitForScreen(1, 8);
        assertEquals(0, GameCore.menuState.helpIndex);
        Emulator.key(Emulator.DOWN);
        // lineCount serves as the help text's scroll offset, moved six lines per press.
        assertEquals("down scrolls the long first page by six lines", 6, GameCore.screen.textState.lineCount);
        Emulator.key(Emulator.UP);
        assertEquals(0, GameCore.screen.textState.lineCount);
        Emulator.key(Emulator.DOWN);
        // The page is scrolled before RIGHT, so the next assert shows that a page turn resets the
        // offset.
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, GameCore.menuState.helpIndex);
        assertEquals("a new page starts at its top", 0, GameCore.screen.textState.lineCount);
        // Two LEFT presses go from page 1 to 0 and then wrap to 5, so the help has pages 0 to 5.
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        assertEquals("left from the first page wraps to the last", 5, GameCore.menuState.helpIndex);
        Emulator.key(Emulator.RIGHT);
        assertEquals("right from the last page wraps to the first", 0, GameCore.menuState.helpIndex);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(1, 6);
    }

    @Test
    public void aboutFlipsBetweenItsTwoPagesThenBackToTheMenu() throws Exception {
        Emulator.openMainMenuEntry(5);
        Emulator.waitForScreen(1, 10);
        // creditsPageOne is private to GameMenu2, so it is read through reflection on the live
        // menu state.
        Field pageOne = GameMenu2.class.getDeclaredField("creditsPageOne");
        pageOne.setAccessible(true);
        assertTrue(pageOne.getBoolean(GameCore.menuState));
        Emulator.key(Emulator.DOWN);
        assertFalse(pageOne.getBoolean(GameCore.menuState));
        Emulator.key(Emulator.UP);
        assertTrue(pageOne.getBoolean(GameCore.menuState));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(1, 6);
    }

    @Test
    public void moreGamesShowsItsScreenAndTheRightSoftKeyReturns() throws Exception {
        Emulator.openMainMenuEntry(3);
        Emulator.waitForScreen(1, 38);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(1, 6);
        assertTrue("leaving by the right soft key asks for no portal", GameCore.exitRequested);
    }

    @Test
    public void exitConfirmationNoReturnsToTheMenu() throws Exception {
        Emulator.openMainMenuEntry(6);
        Emulator.waitForScreen(1, 11);
        // The left soft key answers no, so the MIDlet keeps running and the menu returns.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(1, 6);
    }
}
