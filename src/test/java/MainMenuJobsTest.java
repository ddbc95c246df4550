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
        Emulator.start();
        Emulator.waitForScreen(0, 1);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(0, 5);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
    }

    /** Moves the menu cursor down to the entry and opens it. */
    private static void open(int item) throws Exception {
        Emulator.waitForScreen(1, 6);
        while (GameCore.menuState.selectedItem != item) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.OK);
    }

    @Test
    public void helpPagesTurnWithTheArrowsAndWrapThenBackToTheMenu() throws Exception {
        open(2);
        Emulator.waitForScreen(1, 8);
        assertEquals(0, GameCore.menuState.helpIndex);
        Emulator.key(Emulator.DOWN);
        assertEquals("down scrolls the long first page by six lines", 6, GameCore.screen.textState.lineCount);
        Emulator.key(Emulator.UP);
        assertEquals(0, GameCore.screen.textState.lineCount);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, GameCore.menuState.helpIndex);
        assertEquals("a new page starts at its top", 0, GameCore.screen.textState.lineCount);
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
        open(5);
        Emulator.waitForScreen(1, 10);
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
        open(3);
        Emulator.waitForScreen(1, 38);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(1, 6);
        assertTrue("leaving by the right soft key asks for no portal", GameCore.exitRequested);
    }

    @Test
    public void exitConfirmationNoReturnsToTheMenu() throws Exception {
        open(6);
        Emulator.waitForScreen(1, 11);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(1, 6);
    }
}
