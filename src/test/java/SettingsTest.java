import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 游戏设定: volume and speed change with the keys, reach the sound player and the OpData record
 * store, and the next start of the MIDlet reads them back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the next start (a new canvas) comes last
public class SettingsTest {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Emulator.startAtMainMenu();
    }

    private static void openSettings() throws Exception {
        Emulator.openMainMenuEntry(4);
        Emulator.waitForScreen(1, 9);
    }

    @Test
    public void keysWrapVolumeAndSpeedAtBothEnds() throws Exception {
        openSettings();
        assertFalse("the music stops on entering the settings", GameCore.initDone);
        Emulator.key(Emulator.RIGHT);
        assertEquals("volume 5 + 1 wraps to off", 0, GameCore.settings[0]);
        assertEquals("off leaves the player's level as it was", 100, GameCore.ticker.volume);
        Emulator.key(Emulator.LEFT);
        assertEquals(5, GameCore.settings[0]);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        assertEquals("speed 4 + 1 wraps to 0", 0, GameCore.settings[2]);
        Emulator.key(Emulator.LEFT);
        assertEquals(4, GameCore.settings[2]);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(1, 6);
        assertTrue("leaving restarts the title music", GameCore.initDone);
    }

    @Test
    public void savedVolumeAndSpeedAreReadBackAtTheNextStart() throws Exception {
        openSettings();
        Emulator.key(Emulator.LEFT);
        assertEquals("left lowers the volume", 4, GameCore.settings[0]);
        assertEquals("the sound player gets level * 20", 80, GameCore.ticker.volume);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.LEFT);
        assertEquals("left lowers the speed", 3, GameCore.settings[2]);

        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(1, 6);
        RecordStore store = RecordStore.openRecordStore("OpData", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals("volume, speed, vibration as little-endian ints",
                new byte[] {4, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0}, saved);

        // The next start: the MIDlet is constructed again, as MicroEmulator does, and its canvas
        // replaces the defaults (volume 5, speed 4) with what OpData holds.
        new JinKwang();
        assertEquals(4, GameCore.settings[0]);
        assertEquals(3, GameCore.settings[2]);
        assertEquals(0, GameCore.settings[1]);
    }
}
