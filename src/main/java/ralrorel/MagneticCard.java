package ralrorel;

/**
 * The three tracks of a swiped magnetic card; a track that was not read is an empty string.
 */
public final class MagneticCard
{
    private final String[] tracks;

    public MagneticCard(String[] tracks)
    {
        this.tracks = tracks;
    }

    public String[] getTracks()
    {
        return tracks;
    }
}
