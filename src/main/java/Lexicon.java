/*
 * Loads a word list from a file, one entry per line, sorts it, and answers membership queries by
 * binary search. Find_Matches splits a text on separator characters while keeping those
 * characters, so offsets stay exact, and stores every token that is in the list. Find_Match_At and
 * Next_Match_After then return copies from that stored list. The separators are either given or
 * derived from the printable ASCII characters the word file never uses. When the lexicon is not
 * case sensitive, stored words and queries are both lowercased.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class Lexicon 
{
    /**
     * Sentinel separator argument: passing exactly this string makes the constructor derive
     * separators from the word file instead of using the string literally.
     */
    public final static String DEFAULT_SEPARATORS = "default_separators";
    /**
     * Case flag string that means sensitive; any other value, including "0", means insensitive.
     */
    public final static String CASE_SENSITIVE = "1";
    private String name;
    private String fname;
    private String separators;
    private boolean case_sensitive;
    /**
     * After Read_Words this list is in ascending compareTo order, which Contains relies on.
     */
    private StringVector words;
    /**
     * Holds the results of the last Find_Matches call in ascending start order; it is null until
     * that call, so the lookup methods must come after it.
     */
    private MatchVector matches;
    
    private boolean Is_Separator(char c)
    {
        int loc = separators.indexOf(c);
        
        if(loc < 0)
            return false;
        else
            return true;
    }
        
    private void Read_Words() throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(fname));
        String line;
        
        boolean not_in_order = false;
        words = new StringVector();
        line = in.readLine();
        while(line != null)
        {
            if(!case_sensitive)
                line = line.toLowerCase();
            
            words.addElement(line);
            line = in.readLine();
        }
        in.close();
        
        // Bubble sort that moves entries toward the front until a pass makes no swap; the list is
        // sorted either way, and not_in_order only triggers the printed note.
        boolean swapdone = true;
        while(swapdone)
        {
            swapdone = false;
            for(int loop = words.size() - 1; loop > 0; loop--)
                if(words.Get(loop).compareTo(words.Get(loop - 1)) < 0)
                {
                    line = words.Get(loop);
                    words.setElementAt(words.Get(loop - 1), loop);
                    words.setElementAt(line, loop - 1);
                    swapdone = true;
                    not_in_order = true;
                }
        }
        if(not_in_order)
            System.err.println("Note that lexicon '" + name + "' is not sorted.");
    }
    
    public Lexicon(String in_name, boolean is_case_sensitive, String in_fname, String in_separators) throws IOException
    {
        name = in_name;
        case_sensitive = is_case_sensitive;
        fname = in_fname;
        matches = null;
        
        // fname must already be set here, because Compute_Separators opens it.
        if(in_separators.equals(DEFAULT_SEPARATORS))
            separators = Compute_Separators();
        else
            separators = in_separators;
        
        Read_Words();
    }
    
    public Lexicon(String in_name, String is_case_sensitive, String in_fname, String in_separators) throws IOException
    {
        this(in_name, is_case_sensitive.equals(CASE_SENSITIVE), in_fname, in_separators);
    }
    
    public String Get_Name()
    {
        return name;
    }
    
    public String Get_Filename()
    {
        return fname;
    }
    
    public int Get_Num_Words()
    {
        return words.size();
    }
    
    public String Get_Separators()
    {
        return separators;
    }
    
    public boolean Is_Case_Sensitive()
    {
        return case_sensitive;
    }
    
    public boolean Contains(String word)
    {
        int compare;
        
	int bottom = 0;
	int top = words.size() -1;
        int mid = bottom + (top - bottom) / 2;
        
        if(!case_sensitive)
            word = word.toLowerCase();
        
        // Example with words [apple, cat, dog] and the query "dog": mid 1 compares above "cat", so
        // bottom becomes 2, and mid 2 matches. An empty list gives top -1 and returns false at
        // once.
        while(top >= bottom)
        {
            mid = bottom + (top - bottom) / 2;
            compare = word.compareTo(words.Get(mid));
            if(compare < 0)
                top = mid - 1;
            else if(compare > 0)
                bottom = mid + 1;
            else
                return true;
	}
	return false;
    }
    
    public String Compute_Separators()
    {
        String extra_seps = " \t" + (char) 10;
        boolean used[] = new boolean[127];
        char c;
        int loop;
        
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(fname));
            int chi = in.read();
          
            for(loop = 33; loop < 127; loop++)
                used[loop] = false;
            
            while(chi > 0)
            {
                // Only codes 33 to 126 are tracked, and both cases of a letter are marked, so a
                // file holding "a" also keeps "A" out of the separators.
                if(!Character.isSpaceChar((char) chi) && chi > 32 && chi < 127)
                    if(Character.isLetter((char) chi))
                    {
                        c = Character.toLowerCase((char) chi);
                        used[Character.toUpperCase((char) chi)] = true;
                        used[c] = true;
                    }
                    else
                        used[chi] = true;
                
                chi = in.read();
            }
            
            // Example: a file containing only "x-y" marks x, X, y, Y and "-", so "." and every
            // other unused printable character become separators after space, tab and newline.
            for(loop = 33; loop < 127; loop++)
                if(!used[loop])
                {
                    c = (char) loop;
                    extra_seps += c;
                }
            in.close();
        }
        
        catch(Exception e)
        {
            System.err.println("Exception in Compute_Separators: " + e);
            System.exit(-1);
        }
        
        return extra_seps;
    }
    
    public Match Find_Match_At(int pos)
    {
        int loop;
        int num = matches.size();
        
        // Matches are stored in ascending start order, so the scan stops once a start passes pos;
        // a hit is returned as a copy so the caller's edits leave the list unchanged.
        for(loop = 0; loop < num; loop++)
            if(matches.Get(loop).Get_Start_Pos() == pos)
                return (Match) matches.Get(loop).clone();
            else if(pos < matches.Get(loop).Get_Start_Pos())
                return null;
        
        return null;
    }
    
    public void Find_Matches(String s)
    {
        int offset = 0;
        String tok;
        int len;
        
        matches = new MatchVector();
        
        // With returnDelims set to true, each separator comes back as its own one-character token,
        // so offset stays an exact character index into s.
        StringTokenizer st = new StringTokenizer(s, separators, true);
        
        while(st.hasMoreTokens())
        {
            tok = st.nextToken();
            len = tok.length();
            
            // Example with separators " ," and the text "red, blue": "red" spans 0-3, "," and " "
            // are skipped, and "blue" spans 5-9, with the end exclusive. The lookup lowercases
            // when needed, but the match keeps the original text.
            if(len != 1 || separators.indexOf(tok) < 0)
            {
                if(Contains(tok))
                    matches.addElement(new Match(name, tok, offset, offset + len));
            }
            
            offset += len;
        }
    }
    
    public Match Next_Match_After(int pos)
    {
        int loop;
        int num = matches.size();
        
        // A start equal to pos counts, so this returns a copy of the first match starting at or
        // after pos, or null if there is none.
        for(loop = 0; loop < num; loop++)
            if(matches.Get(loop).Get_Start_Pos() >= pos)
                return (Match) matches.Get(loop).clone();
        
        return null;
    }
}
