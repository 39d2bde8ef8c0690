/*
 * Tests of Lexicon built from a temporary word file. Make_Lexicon writes the words and builds a
 * lexicon with the default separators. Each test runs Find_Matches on a text first and then asks
 * for matches by position. RuleTest also uses Make_Lexicon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class LexiconTest
{
    /**
     * The case flag is passed through as a string: with "0", "Ford" finds "FORD"; with "1" it does
     * not.
     */
    static Lexicon Make_Lexicon(String words, String case_sensitive) throws Exception
    {
        Path f = Files.createTempFile("words", ".txt");
        Files.writeString(f, words);
        return new Lexicon("Make", case_sensitive, f.toString(), Lexicon.DEFAULT_SEPARATORS);
    }

    @Test
    public void Case_Decides_Which_Spellings_Are_Found() throws Exception
    {
        String text = "FORD or Ford";
        Lexicon any_case = Make_Lexicon("Ford\n", "0");
        any_case.Find_Matches(text);
        // Case-insensitive, so the first match is "FORD" at 0 and the next one after position 1 is
        // "Ford" at 8.
        assertEquals("FORD", any_case.Next_Match_After(0).Get_Match_String());
        assertEquals(8, any_case.Next_Match_After(1).Get_Start_Pos());

        Lexicon own_case = Make_Lexicon("Ford\n", "1");
        own_case.Find_Matches(text);
        // Case-sensitive, so the first match after 0 skips "FORD" and is "Ford" at 8.
        assertEquals(8, own_case.Next_Match_After(0).Get_Start_Pos());
    }

    @Test
    public void Default_Separators_Are_The_Characters_The_Words_Never_Use() throws Exception
    {
        // '-' is in a word, so it joins; ',' is not, so it splits
        Lexicon lex = Make_Lexicon("mercedes-benz\nford\n", "0");
        lex.Find_Matches("Mercedes-Benz,Ford-");
        assertEquals("Mercedes-Benz", lex.Find_Match_At(0).Get_Match_String());
        // "Mercedes-Benz," takes positions 0 to 13, so "Ford" starts at 14. Because '-' joins
        // words, "Ford-" is not a whole word, and nothing is found there.
        assertNull(lex.Find_Match_At(14));
    }

    @Test
    public void Unsorted_Word_List_Is_Still_Searched_Right() throws Exception
    {
        // Word order in the file differs from text order. The starts 0, 6, 16 and 23 follow from
        // single spaces after "honda" (5 letters) and "chevrolet" (9 letters).
        Lexicon lex = Make_Lexicon("toyota\nford\nhonda\nchevrolet\n", "0");
        lex.Find_Matches("honda chevrolet toyota ford");
        assertEquals(0, lex.Find_Match_At(0).Get_Start_Pos());
        assertEquals(6, lex.Find_Match_At(6).Get_Start_Pos());
        assertEquals(16, lex.Find_Match_At(16).Get_Start_Pos());
        assertEquals(23, lex.Find_Match_At(23).Get_Start_Pos());
    }
}
