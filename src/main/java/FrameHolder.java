/**
 * Holds no data; the constructor ignores its StageController argument.
 */
final class FrameHolder
{

    FrameHolder(StageController stage)
    {
    }
}
