/**
 * Unit combat stats plus six short frame entries, all initially zero.
 */
final class UnitState {
    short[] frames = new short[6];
    int speed;
    int hp;
    int maxHp;
    int atk;
    int def;
    int spd;

    UnitState(GameWorld world) {
    }
}
