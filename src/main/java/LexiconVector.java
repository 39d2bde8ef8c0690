/*
 * A Vector of Lexicon objects with a typed Get and a lookup by lexicon name.
 */
import java.util.Hashtable;
import java.util.Vector;

/** 
 * Class LexiconVector
 *	Holds all Lexicon Objects for a particular ontology.
 */

public class LexiconVector extends Vector 
{
    private Hashtable Macros;

    public LexiconVector()
    {
        super();

        Macros = new Hashtable();
    }

    public Lexicon Find_Lexicon(String lexname)
    {
        int loop;
        
        // Searches from the end, so when names repeat the last lexicon added wins; returns null
        // when no name matches.
        for(loop = size() - 1; loop >= 0; loop--)
            if(Get(loop).Get_Name().equals(lexname))
                return Get(loop);
        
        return null;
    }
    
    public Lexicon Get(int i)
    {
        return (Lexicon) elementAt(i);
    }
}
