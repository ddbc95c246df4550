/**
 * Timer fields (running, elapsed, limit, start and paused time), false or zero initially.
 */
final class TimerData {
    boolean running;
    int elapsed;
    int limit;
    int startTime;
    int pausedTime;

    TimerData(GameScreen screen) {
    }
}
