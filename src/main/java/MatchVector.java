/*
 * A Vector of Match objects whose Get casts the element at an index.
 */
import java.util.Vector;

public class MatchVector extends Vector
{
    public Match Get(int i)
    {
        return (Match) elementAt(i);
    }
}
