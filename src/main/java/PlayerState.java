/**
 * Player stats, position and progress held as plain fields; each array has two or four entries,
 * and every value starts at zero.
 */
final class PlayerState {
    int hp;
    int mp;
    int[] attackStats = new int[2];
    int[] defenseStats = new int[4];
    int[] equipment = new int[2];
    int[] inventory = new int[2];
    int[] buffs = new int[2];
    int level;
    int exp;
    int gold;
    int[] skills = new int[2];
    int x;
    int y;
    int direction;
    int state;
    int flags;

    PlayerState(GameWorld world) {
    }
}
