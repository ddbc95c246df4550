/**
 * Holds head, tail and size values alongside a zero-filled four-int buffer.
 */
final class TimerState
{

    TimerState(GameData owner)
    {
        buffer = new int[4];
    }

    int head;
    int tail;
    int size;
    int buffer[];
}
