import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏: confirming the exit twice ends the MIDlet. */
public class ExitTest {
    @Test
    public void confirmingTheExitEndsTheMidlet() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.key(Emulator.UP); // from the first entry up to the last, 退出游戏
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 11);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(1, 37);
        JinKwang game = JinKwang.getInstance();
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
