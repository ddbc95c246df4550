/**
 * World progress record: day, time, gold, chapter, counters, RNG state and outcome flags, plus
 * arrays of two or eight entries. The empty constructor leaves everything zero or false.
 */
final class WorldState {
   int day;
   int[] weather = new int[2];
   int time;
   int gold;
   int reputation;
   int karma;
   int progress;
   int chapter;
   int[] positions = new int[2];
   int[] targets = new int[2];
   int[] routes = new int[2];
   int[] events = new int[2];
   int stepCount;
   int encounterCount;
   int lastEvent;
   int rngState;
   boolean paused;
   boolean completed;
   boolean failed;
   int[] flags = new int[8];

    WorldState(StageMap map) {
    }
}
