import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/**
 * 更多游戏: the left soft key hands the portal address to the device, then the game loop ends the
 * MIDlet. Headless MicroEmulator only logs the address (no browser, no connection).
 */
public class MoreGamesPortalTest {
    @Test
    public void leftSoftKeyRequestsThePortalAndEndsTheMidlet() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Logger.addAppender(event -> log.add(event.getMessage()));
        Emulator.startAtMainMenu();
        Emulator.openMainMenuEntry(3);
        Emulator.waitForScreen(1, 38);
        JinKwang game = JinKwang.getInstance();
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game);
        Emulator.waitFor("the portal request", () -> log.stream().anyMatch(m -> m != null
                && m.contains("handle the following URL: http://portal.example/gamecms/go/jpgd")));
        assertTrue("the loop puts the flag back once it has ended the MIDlet", GameCore.exitRequested);
    }
}
