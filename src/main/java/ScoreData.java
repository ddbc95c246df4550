/**
 * Holds rectangle bounds and a frame number; ignores its argument.
 */
final class ScoreData
{

    ScoreData(StageController stage)
    {
    }

	int		top;
	int		left;
	int		width,height;
	int	frame;
}
