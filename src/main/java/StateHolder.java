/**
 * Holds a visibility flag and an x, y offset; argument ignored.
 */
final class StateHolder
{

    boolean visible;
    int offsetX;
    int offsetY;

    StateHolder(StageController stage)
    {
    }
}
