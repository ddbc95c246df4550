final class HeroState {
    /**
     * A quest's progress: its id in slot 0, then its state and counters; seven slots, all
     * starting at zero.
     */
    short[] progress = new short[7];

    HeroState(GameWorld world) {
    }
}
