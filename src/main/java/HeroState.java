final class HeroState {
    /**
     * Seven cooldown slots, all starting at zero.
     */
    short[] skillCooldowns = new short[7];

    HeroState(GameWorld world) {
    }
}
