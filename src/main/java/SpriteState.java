/**
 * Holds an enabled flag, position and size; argument not stored.
 */
final class SpriteState
{

    boolean enabled;
    int posX;
    int posY;
    int sizeW;
    int sizeH;

    SpriteState(StageController stage)
    {
    }
}
