/*
 * Unit tests of Rule. Make_Rule splits a rule line on " : " into fields and prepares the rule
 * against a LexiconVector. Each test then calls the find, except, filter, substitute and newline
 * methods directly. Found formats a match as name|text|start|end for comparison.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.junit.Test;

public class RuleTest
{
    // Built as Ontos.Read_Rule_File builds it, then prepared against the lexicons.
    private Rule Make_Rule(String line, LexiconVector lexicons)
    {
        Rule r = new Rule(new StringVector(line, " : "), new Perl5Compiler(), new Perl5Matcher());
        // Prepare_Evaluation takes the lexicons an expression part may name, as "Make" does in the
        // second test.
        r.Prepare_Evaluation(lexicons);
        return r;
    }

    private String Found(Match m)
    {
        return m.Get_Name() + "|" + m.Get_Match_String() + "|" + m.Get_Start_Pos() + "|" + m.Get_End_Pos();
    }

    @Test
    public void Context_Is_Found_First_And_The_Expression_From_Its_Start()
    {
        String text = "555-0000, or CALL 555-1234";
        Rule r = Make_Rule("Phone : \\d{3}-\\d{4} : 1 : call : 0", new LexiconVector());
        Match context = r.Find_Context_Match(text, 0);
        // "call" finds "CALL", so context matching ignores case. The end, 17, is one past the last
        // letter.
        assertEquals("Phone|CALL|13|17", Found(context));
        // Searching from the context start at 13 skips "555-0000" at 0 and finds "555-1234" at 18.
        assertEquals("Phone|555-1234|18|26", Found(r.Find_Expression_Match(text, context.Get_Start_Pos())));
        // There is no second context after 17.
        assertNull(r.Find_Context_Match(text, context.Get_End_Pos()));
    }

    @Test(timeout = 10000)
    public void Parts_Of_An_Expression_Match_Only_Where_They_Follow_Each_Other() throws Exception
    {
        LexiconVector lexicons = new LexiconVector();
        lexicons.addElement(LexiconTest.Make_Lexicon("ford\nhonda\n", "0"));
        String text = "Ford, or a Honda Civic";
        // The lexicon must search the same text before the rule, since the "Make" part relies on
        // those matches.
        lexicons.Get(0).Find_Matches(text);

        Rule r = Make_Rule("Model : Make :: \\s+[A-Z][a-z]+ : 1", lexicons);
        // "Ford" at 0 is followed by ",", not by whitespace and a capital, so the first whole
        // match is "Honda Civic".
        assertEquals("Model|Honda Civic|11|22", Found(r.Find_Expression_Match(text, 0)));
        // From 12 the text starts inside "Honda", where no lexicon word starts.
        assertNull(r.Find_Expression_Match(text, 12));
        // a first part that matches empty text moves on to the next start
        assertEquals("N|1x|2|4", Found(Make_Rule("N : \\d* :: x : 1", lexicons).Find_Expression_Match("ab1x", 0)));
    }

    @Test
    public void Except_Filter_Substitution_And_Newlines_Shape_The_Match()
    {
        Rule r = Make_Rule("Price : \\$[\\d,]+ : 1 :  :  : ^\\$\\d\\d?$ : 1 : $, : 000$ : k", new LexiconVector());
        // A non-null result means the text matches the except pattern "^\$\d\d?$". "$50" does;
        // "$8,500" has too many digits and a comma.
        assertNotNull(r.Match_Except("$50"));
        assertNull(r.Match_Except("$8,500"));
        // The filter field "$," strips the dollar sign and the comma.
        assertEquals("8500", r.Filter_String("$8,500"));
        // "000$" is replaced by "k" only at the end, so "8000" becomes "8k" and "8500" stays as it
        // is.
        assertEquals("8k", r.Substitute("8000"));
        assertEquals("8500", r.Substitute("8500"));
        // With an empty replacement field, the matched ",000" is simply removed.
        assertEquals("only 45", Make_Rule("Miles : x : 1 :  :  :  :  :  : ,\\d+", new LexiconVector()).Substitute("only 45,000"));
        // Each newline becomes a single space.
        assertEquals("a b c", r.Remove_Newlines("a\nb\nc"));
    }
}
