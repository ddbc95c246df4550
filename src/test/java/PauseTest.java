/*
 * Drives the emulated MIDlet through a host pause and checks, through reflection on private
 * fields, that the game marks itself paused, stops the current track's Player and restarts it on
 * OK. Two helpers read the pause flag from the displayed canvas and the Player for the track index
 * the sound manager holds. The test first covers the main menu, where music plays, then the
 * in-game menu 2/20, where music is already off before the pause and must stay off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The host pauses the MIDlet (pauseApp -> GameCore.hideNotify): sound stops, the pause page waits for OK. */
public class PauseTest {
    /**
     * Reads GameCore's private paused field from whatever the emulator currently displays, so the
     * current displayable must be the GameCore canvas.
     */
    private static boolean paused() throws Exception {
        Field f = GameCore.class.getDeclaredField("paused");
        f.setAccessible(true);
        return f.getBoolean(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }

    /**
     * Picks the Player at index currentSound in the sound manager's private players array, so it
     * always answers for the track selected now.
     */
    private static Player music() throws Exception {
        Field f = SoundManager.class.getDeclaredField("players");
        f.setAccessible(true);
        return ((Player[]) f.get(GameCore.ticker))[GameCore.ticker.currentSound];
    }

    @Test
    public void pauseStopsTheMusicAndOkResumesItExceptInTheMenu() throws Exception {
        Emulator.startAtMainMenu();
        assertEquals("the main menu plays track 0", 0, GameCore.ticker.currentSound);
        assertEquals(Player.STARTED, music().getState());
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(paused());
        // PREFETCHED rather than STARTED means the player was stopped but kept ready to start
        // again.
        assertEquals("the music stopped", Player.PREFETCHED, music().getState());
        Emulator.key(Emulator.DOWN);
        assertEquals("keys other than OK do nothing while paused", 0, GameCore.menuState.selectedItem);
        assertTrue(paused());
        Emulator.key(Emulator.OK);
        assertFalse(paused());
        assertEquals("OK only resumes: still the main menu", 6, GameCore.screenId);
        assertEquals("the music plays again", Player.STARTED, music().getState());

        // In the in-game menu (2/20, entered with the right soft key) the music is off and resuming keeps it off.
        Emulator.newGameFromTheMainMenu();
        assertEquals("the field plays its music", Player.STARTED, music().getState());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(2, 20);
        int track = GameCore.ticker.currentSound;
        assertTrue(Player.STARTED != music().getState());
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(paused());
        Emulator.key(Emulator.OK);
        assertFalse(paused());
        assertEquals(20, GameCore.screenId);
        assertEquals(track, GameCore.ticker.currentSound);
        assertTrue("the music stays off", Player.STARTED != music().getState());
    }
}
