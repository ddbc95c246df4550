/**
 * Combat values of one actor slot: level, hit and mana points, attack and defense, the element
 * pair and accuracy, plus two status slots with their timers.
 */
final class ActorStats {
    int level;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int attack;
    int defense;
    int elementAttack;
    int elementDefense;
    int accuracy;
    /**
     * Two status slots and the ticks each has run, both starting at zero.
     */
    int[] statuses = new int[2];
    int[] statusTimers = new int[2];

    /**
     * The world argument is not kept; every value starts at zero.
     */
    ActorStats(GameWorld world) {
    }
}
