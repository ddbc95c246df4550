import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the real JinKwang MIDlet in a headless MicroEmulator device at 320x240 and
 * sends it key codes through the emulator's display, as the device's keys do.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, OK = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "320", "240", "JinKwang"});
        waitFor("the MIDlet's canvas", () -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCore);
    }

    /** Starts the MIDlet and goes as a player does to the main menu (1/6): sound on, title, OK. */
    static void startAtMainMenu() throws Exception {
        start();
        waitForScreen(0, 1);
        key(LEFT_SOFT);
        waitForScreen(0, 5);
        key(OK);
        waitForScreen(1, 6);
    }

    /** From the main menu, moves the cursor down to the entry and opens it. */
    static void openMainMenuEntry(int item) throws Exception {
        waitForScreen(1, 6);
        while (GameCore.menuState.selectedItem != item) {
            key(DOWN);
        }
        key(OK);
    }

    /** Starts a new game (开始游戏) from the start and presses OK through the opening script to the field (2/14). */
    static void startNewGameOnTheField() throws Exception {
        startAtMainMenu();
        newGameFromTheMainMenu();
    }

    /**
     * 开始游戏 from the main menu, through the opening script to the field (2/14): the right soft
     * key skips the story crawl, OK goes on from each line and the quest panel.
     */
    static void newGameFromTheMainMenu() throws Exception {
        openMainMenuEntry(0);
        waitForScreen(2, 13);
        for (int i = 0; i < 20 && GameCore.screenId == 13; i++) {
            key(GameCore.battleLogic.state.target == 42 ? RIGHT_SOFT : OK);
        }
        waitForScreen(2, 14);
    }

    /** From the field, opens the in-game menu's 程序 tab with its cursor on the first row. */
    static void openSystemTab() throws Exception {
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(2, 20);
        while (GameCore.mapData.tabIndex != 5) {
            Emulator.key(Emulator.LEFT);
        }
        Emulator.key(Emulator.OK);
    }

    /** From the 程序 tab's first row: 主菜单, 是. */
    static void toTheMainMenuFromTheSystemTab() throws Exception {
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.OK);
        Emulator.key(Emulator.OK);
        Emulator.waitForScreen(1, 6);
    }

    /**
     * Empties the monster slots (2 and up; state 0 is a free slot) and stops the stage's
     * encounters, so none chases the hero while a test walks the town.
     */
    static void clearMonsters() throws Exception {
        onEventThread(() -> {
            for (int i = 2; i < GameCore.playerData.actors.length; i++) {
                GameCore.playerData.actors[i].hp = 0;
            }
            GameCore.stats.view.kind = 0;
        });
    }

    interface Change { void run() throws Exception; }

    /**
     * Runs the change on the emulator's event thread (Display.callSerially), between two of the
     * game's own steps, and waits for it; what it throws is thrown here.
     */
    static void onEventThread(Change change) throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        javax.microedition.lcdui.Display.getDisplay(JinKwang.getInstance()).callSerially(() -> {
            try {
                change.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting for the event thread");
        }
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        } else if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    /** Presses and releases the key on one display, so a key that ends the MIDlet is still released. */
    static void key(int code) throws InterruptedException {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    /** Holds a key down for the given time, then releases it. */
    static void hold(int code, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(250);
    }

    /** Holds a key down until the check holds (at most 20 s), then releases it. */
    static void holdUntil(int code, Check check) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        try {
            waitFor("a held key's effect", check);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            Thread.sleep(250);
        }
    }

    /** Fills every empty bag slot with one item (id 8) and returns the slots as they were. */
    static short[][] fillTheBag() throws Exception {
        short[][] saved = new short[40][];
        onEventThread(() -> {
            for (int i = 0; i < 40; i++) {
                saved[i] = GameCore.playerData.skillBook[i].flags.clone();
                if (saved[i][0] == 0) {
                    GameCore.playerData.skillBook[i].flags = new short[] {1, 8, 36, 1};
                }
            }
        });
        return saved;
    }

    static void restoreTheBag(short[][] saved) throws Exception {
        onEventThread(() -> {
            for (int i = 0; i < 40; i++) {
                GameCore.playerData.skillBook[i].flags = saved[i];
            }
        });
    }

    /** How many of the item the 40 bag slots hold. */
    static int bagCount(int itemId) {
        int n = 0;
        for (int i = 0; i < 40; i++) {
            if (GameCore.playerData.skillBook[i].flags[0] != 0 && GameCore.playerData.skillBook[i].flags[1] == itemId) {
                n += GameCore.playerData.skillBook[i].flags[3];
            }
        }
        return n;
    }

    /**
     * Walks the hero toward the monster in slot 2 until {@code done} holds (at most 60 s); once he
     * is next to it, presses {@code nearKey} (0: waits). A chest or message met on the way is
     * closed with OK.
     */
    static void walkToTheMonsterUntil(Check done, int nearKey) throws Exception {
        GameWorld w = GameCore.playerData;
        long end = System.currentTimeMillis() + 60000;
        while (!done.ok() && System.currentTimeMillis() < end) {
            if (GameCore.screenId != 14 || GameCore.shopPanel.messageActive != 0) {
                key(OK);
                continue;
            }
            int dx = w.actors[2].attackStats[0] - w.actors[0].attackStats[0];
            int dy = w.actors[2].attackStats[1] - w.actors[0].attackStats[1];
            if (Math.abs(dx) + Math.abs(dy) > 30) {
                hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 150);
            } else if (nearKey != 0) {
                key(nearKey);
            } else {
                Thread.sleep(200);
            }
        }
    }

    /** Speeds the walk: stands the hero on a free tile beside the nearest live monster, facing it. */
    static void besideTheNearestMonster(GameWorld w) {
        int nearest = -1;
        for (int i = 2; i < 19; i++) {
            if (w.actors[i].hp > 1 && (nearest < 0 || distance(w, i) < distance(w, nearest))) {
                nearest = i;
            }
        }
        if (nearest < 0 || distance(w, nearest) <= 30 || GameCore.screenId != 14) {
            return;
        }
        int x = w.actors[nearest].attackStats[0] / 20, y = w.actors[nearest].attackStats[1] / 20;
        if (GameCore.stats.getMoveBit(x - 1 + y * 20) == 0) {
            w.placePlayer(x - 1, y, 4);
        } else if (GameCore.stats.getMoveBit(x + 1 + y * 20) == 0) {
            w.placePlayer(x + 1, y, 3);
        }
    }

    private static int distance(GameWorld w, int i) {
        return Math.abs(w.actors[i].attackStats[0] - w.actors[0].attackStats[0])
                + Math.abs(w.actors[i].attackStats[1] - w.actors[0].attackStats[1]);
    }

    static int state() throws Exception {
        Field f = GameCore.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Waits until state/screenId reach the given page. */
    static void waitForScreen(int state, int screenId) throws Exception {
        waitFor("screen " + state + "/" + screenId, () -> state() == state && GameCore.screenId == screenId);
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
