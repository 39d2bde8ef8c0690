/**
 * Holds one extracted item: the rule or lexicon name, the matched text, and its start and end
 * offsets in the record. Lexicon sets the end as the exclusive offset. clone builds a new Match
 * from the four fields, so setters called on a copy leave the original unchanged.
 */
public class Match implements Cloneable
{
    private String name;
    private String match_str;
    private int start_pos;
    private int end_pos;
    
    public Match(String in_name, String in_match_str, int s, int e)
    {
        name = in_name;
        match_str = in_match_str;
        start_pos = s;
        end_pos = e;
    }
    
    public String Get_Match_String()
    {
        return match_str;
    }
    
    public String Get_Name()
    {
        return name;
    }
    
    public int Get_End_Pos()
    {
        return end_pos;
    }
    
    public int Get_Start_Pos()
    {
        return start_pos;
    }
    
    public void Set_End_Pos(int p)
    {
        end_pos = p;
    }
    
    public void Set_Match_String(String m)
    {
        match_str = m;
    }
    
    public void Set_Name(String n)
    {
        name = n;
    }
    
    public void Set_Start_Pos(int p)
    {
        start_pos = p;
    }
    
    public Object clone()
    {
        return new Match(name, match_str, start_pos, end_pos);
    }
}
