import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Story crawl 2 (script command 42) in the trial: the scrolling notice (3/23), then 3/36 and the main menu.
 * The test hands the opening script's runner the commands `42 2, 255` on the event thread and lets
 * EventScript run them: in the trial the story command ends the script's update, so the 255 after it
 * does not run and leave the game on 3/14.
 */
public class NoticeTest {
    private static void runScript(short... commands) throws Exception {
        EventScript runner = GameCore.battleLogic;
        Field f = EventScript.class.getDeclaredField("currentScript");
        f.setAccessible(true);
        Emulator.onEventThread(() -> {
            f.set(runner, commands);
            runner.state.position = 0;
            runner.state.dirty = true;
        });
    }

    private static int noticeCode() throws Exception {
        Field f = GameCore.class.getDeclaredField("textState");
        f.setAccessible(true);
        return ((Notice) f.get(null)).code;
    }

    @Test
    public void trialStoryTwoShowsTheScrollingNoticeThenTheMainMenu() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.openMainMenuEntry(0);
        Emulator.waitForScreen(2, 13);

        // The full game shows the crawl: the script stays on command 42.
        runScript((short) 42, (short) 2, (short) 255);
        Emulator.waitFor("the crawl", () -> GameCore.battleLogic.state.target == 42);
        Thread.sleep(300);
        assertEquals(2, Emulator.state());
        assertEquals(13, GameCore.screenId);

        Emulator.onEventThread(() -> GameCore.demoFlag = true);
        runScript((short) 42, (short) 2, (short) 255);
        Emulator.waitForScreen(3, 23);
        int code = noticeCode();
        Thread.sleep(500);
        assertTrue("the notice scrolls one pixel a frame", noticeCode() > code);
        assertTrue("the notice's text is laid out", GameCore.screen.textState.text.startsWith(new Notice().message));
        Emulator.waitFor("half the scroll", () -> noticeCode() >= 140);
        Emulator.waitForScreen(1, 6);
        assertEquals("the scroll starts again at 0 next time", 0, noticeCode());
    }
}
