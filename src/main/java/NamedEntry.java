/**
 * Pairs a name with a count; ignores its StageController argument.
 */
final class NamedEntry
{

    String name;
    int count;

    NamedEntry(StageController stage)
    {
    }
}
