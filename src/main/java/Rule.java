/*
 * Turns one rule definition, read from a StringVector of fields (name, expression, case flag, then
 * optional context, exception, filter and substitution entries), into matchers and string helpers.
 * The expression and context are split on " :: " into parts; Prepare_Evaluation must run before
 * Find_Expression_Match or Find_Context_Match, because it fills re_expr and c_expr with one
 * Lexicon or compiled Pattern per part. Find_Match then returns the first place in a line where
 * those parts match back to back. Any malformed pattern, here or in Prepare_Evaluation, ends the
 * process with exit code -1.
 */
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;

import java.util.StringTokenizer;
import java.util.Vector;

public class Rule {

	/**
	 * Not read by any code shown here.
	 */
	private static final int DEBUG_LEVEL = 0;

	private String name;
	private String reg_exp;
	private boolean case_sensitive;
	private String context;
	private boolean context_case_sens;
	private String except;
	private boolean except_case_sens;
	private String filter;
	private String subst1;
	private String subst2;
	private StringVector context_list;
	private StringVector reg_exp_list;
	/**
	 * Filled only by Prepare_Evaluation, in the same order as context_list.
	 */
	private Vector c_expr; // Vector de Object (Pattern ou Lexicon)
	private Vector re_expr; // Vector de Object (Pattern ou Lexicon)
	private Pattern context_pat;
	private Pattern except_pat;
	/**
	 * Compiled case-sensitively whatever the other flags say.
	 */
	private Pattern subst1_pat;
	private PatternCompiler compiler;
	private PatternMatcher matcher;

	public Rule(StringVector sv, PatternCompiler pc, PatternMatcher pm) {
		compiler = pc;
		matcher = pm;
		name = sv.Get(0);
		reg_exp = sv.Get(1);
		reg_exp_list = new StringVector(reg_exp, " :: ");
		re_expr = new Vector();
		c_expr = new Vector();
		// Only the exact string "1" makes the expression case-sensitive; any other value,
		// including "0" or "", makes it case-insensitive.
		case_sensitive = sv.Get(2).equals("1");
		try {
			// An absent or empty field 3 means no context; the context case flag at index 4 is
			// read only when a context is present.
			if (sv.size() <= 3 || sv.Get(3).length() < 1) {
				context = null;
				context_list = null;
				context_case_sens = false;
			} else {
				context = sv.Get(3);
				context_list = new StringVector(context, " :: ");
				context_case_sens = sv.Get(4).equals("1");
			}

			if (sv.size() <= 5 || sv.Get(5).length() < 1) {
				except = null;
				except_pat = null;
				except_case_sens = false;
			} else {
				except = sv.Get(5);
				except_case_sens = sv.Get(6).equals("1");
				// The exception pattern is compiled here, whereas expression and context parts
				// wait for Prepare_Evaluation so that they can be replaced by lexicons.
				if (except_case_sens)
					except_pat = compiler.compile(except);
				else
					except_pat = compiler.compile(except, Perl5Compiler.CASE_INSENSITIVE_MASK);
			}

			if (sv.size() <= 7 || sv.Get(7).length() < 1) {
				filter = null;
			} else {
				filter = sv.Get(7);
			}

			if (sv.size() <= 8 || sv.Get(8).length() < 1) {
				subst1 = null;
				subst2 = null;
				subst1_pat = null;
			} else {
				// With exactly nine fields, or an empty field 9, subst2 stays null and Substitute
				// deletes the matched text instead of replacing it.
				if ((sv.size() == 9) || sv.Get(9).length() < 1) {
					subst1 = sv.Get(8);
					subst2 = null;
					subst1_pat = compiler.compile(subst1);
				} else {
					subst1 = sv.Get(8);
					subst2 = sv.Get(9);
					subst1_pat = compiler.compile(subst1);
				}
			}
		} catch (MalformedPatternException mpe) {
			System.err.println("Malformed pattern: " + mpe);
			System.exit(-1);
		}
	}

	public String Get_Context() {
		return context;
	}

	public String Get_Expression() {
		return reg_exp;
	}

	public String Get_Name() {
		return name;
	}

	/**
	 * Convert reg_exp and context to objects for the Find_*_Match routines.
	 * <p>
	 * Each part of the expression becomes the matching Lexicon if one exists,
	 * otherwise a compiled Pattern.
	 * </p>
	 * 
	 * @param lexicons
	 *            the lexicons to look the parts up in
	 */
	public void Prepare_Evaluation(LexiconVector lexicons) {
		Lexicon lex;
		int k;

		if (reg_exp_list != null) {
			int num_es = reg_exp_list.size();
			// Each part is first looked up as a lexicon name; only parts with no lexicon of that
			// name are compiled as regular expressions. Each call appends, so the vector grows
			// with every call.
			for (k = 0; k < num_es; k++) {
				lex = lexicons.Find_Lexicon(reg_exp_list.Get(k));

				if (lex != null) {
					re_expr.addElement(lex);
				} else {
					try {
						Pattern p = null;
						if (case_sensitive)
							p = compiler.compile(reg_exp_list.Get(k));
						else
							p = compiler.compile(reg_exp_list.Get(k), Perl5Compiler.CASE_INSENSITIVE_MASK);

						re_expr.addElement(p);
					} catch (MalformedPatternException mpe) {
						System.err.println("Malformed pattern: " + mpe);
						System.exit(-1);
					}
				}
			}
		}

		if (context_list != null) {
			int num_cs = context_list.size();
			for (k = 0; k < num_cs; k++) {
				lex = lexicons.Find_Lexicon(context_list.Get(k));

				if (lex != null) {
					c_expr.addElement(lex);
				} else {
					try {
						Pattern p = null;
						if (context_case_sens)
							p = compiler.compile(context_list.Get(k));
						else
							p = compiler.compile(context_list.Get(k), Perl5Compiler.CASE_INSENSITIVE_MASK);

						c_expr.addElement(p);
					} catch (MalformedPatternException mpe) {
						System.err.println("Malformed pattern: " + mpe);
						System.exit(-1);
					}
				}
			}
		}
	}

	public Match Find_Context_Match(String line, int line_pos) {
		return Find_Match(line, line_pos, c_expr);
	}

	public Match Find_Expression_Match(String line, int line_pos) {
		return Find_Match(line, line_pos, re_expr);

	}

	/**
	 * Searches from line_pos for the earliest start where item 0 matches and every later item
	 * matches exactly where the previous one ended. The vector must hold at least one item, since
	 * element 0 is read without a size check. Example: with Patterns "ab" and "c" on "abxabc",
	 * "ab" matches 0..2 but "c" fails at 2; the retry starts at 3, where "ab" matches 3..5 and "c"
	 * matches 5..6, giving a Match of "abc" from 3 to 6.
	 */
	public Match Find_Match(String line, int line_pos, Vector re_expr) {
		Match candidate, next_candidate, m;
		int k;
		int num_es = re_expr.size();
		Object re_item;
		Lexicon lex;

		Pattern pattern = null;
		// create an input from a string
		PatternMatcherInput input = new PatternMatcherInput(line);

		// Loop over the start positions of the first item, and return the
		// first one where all parts of the expression follow each other.
		candidate = new Match(name, null, line_pos, 0);

		// Each pass tries the start held by candidate; on failure candidate becomes
		// next_candidate, and a null next_candidate ends the loop with no match.
		rem_lexicon: while (candidate != null) {
			line_pos = candidate.Get_Start_Pos();

			// determine if we are using a lexicon or a RE
			if (re_expr.elementAt(0) instanceof Lexicon) {
				lex = (Lexicon) re_expr.elementAt(0);

				// try to match this lexicon (at new start pos)
				m = lex.Next_Match_After(line_pos);
				if (m == null) {
					candidate = null;
					break;
				}
				candidate.Set_Start_Pos(m.Get_Start_Pos());
				line_pos = m.Get_End_Pos();
				// call it again to get the next start to try
				next_candidate = lex.Next_Match_After(line_pos);
			} else {
				if (re_expr.elementAt(0) instanceof Pattern) {
					pattern = (Pattern) re_expr.elementAt(0);

					// set the start position
					input.setBeginOffset(line_pos);
					input.setCurrentOffset(line_pos);

					// contains searches anywhere from line_pos onward, so item 0 may start later
					// than line_pos.
					if (matcher.contains(input, pattern) == false) {
						candidate = null;
						break;
					}
					MatchResult result = matcher.getMatch();
					candidate.Set_Start_Pos(result.beginOffset(0));
					line_pos = result.endOffset(0);

					// look for the next start to try (one further on after an empty match)
					int next_pos = (line_pos > result.beginOffset(0)) ? line_pos : line_pos + 1;
					input.setBeginOffset(next_pos);
					input.setCurrentOffset(next_pos);
					if (matcher.contains(input, pattern) == true) {
						result = matcher.getMatch();
						next_candidate = new Match(name, null, result.beginOffset(0), 0);
					} else {
						next_candidate = null;
					}
				} else {
					candidate = null;
					break;
				}
			}

			// Each remaining item must match right where the previous one ended
			k = 1;
			// Later items are anchored: Find_Match_At and matchesPrefix must match starting
			// exactly at line_pos.
			while (k < num_es) {
				re_item = re_expr.elementAt(k);

				if (re_item instanceof Lexicon) {
					m = ((Lexicon) re_item).Find_Match_At(line_pos);
					if (m != null) {
						line_pos = m.Get_End_Pos();
						k++;
					} else {
						// end this match, continue with next one
						candidate = next_candidate;
						continue rem_lexicon;
					}
				} else {
					if (re_item instanceof Pattern) {
						pattern = (Pattern) re_item;
						input.setBeginOffset(line_pos);
						input.setCurrentOffset(line_pos);

						if (matcher.matchesPrefix(input, pattern) == true) {
							line_pos = matcher.getMatch().endOffset(0);
							k++;
						} else {
							// end this match, continue with next one
							candidate = next_candidate;
							continue rem_lexicon;
						}
					} else {
						System.err.println("  UNKNOWN SUBEXPRESSION TYPE, restarting");
						candidate = next_candidate;
						continue rem_lexicon;
					}
				}
			}

			// Reached only when all items matched, so candidate holds the successful start.
			break;
		} // end while loop

		m = candidate;

		if (m != null) {
			// line_pos is now the end of the last item, so the match text runs from the start of
			// item 0 to that end.
			m.Set_End_Pos(line_pos);
			m.Set_Name(name);
			m.Set_Match_String(line.substring(m.Get_Start_Pos(), m.Get_End_Pos()));
		}

		return m;
	}

	public String Filter_String(String line) {

		if (filter != null) {

			StringTokenizer filtered_buffer;
			// fill the tokenizer with the data
			filtered_buffer = new StringTokenizer(line, filter);
			String buffer = "";
			while (filtered_buffer.hasMoreTokens()) {
				buffer = buffer + filtered_buffer.nextToken();
			}

			return (buffer);

		} else {
			return line; // return raw line
		}
	}

	public MatchResult Match_Except(String equivclass) {
		if (except_pat != null) {
			PatternMatcherInput input = new PatternMatcherInput(equivclass);
			// Searches anywhere in the whole string, with case sensitivity taken from field 6;
			// null means the exception did not match or there is none.
			if (matcher.contains(input, except_pat) == true) {
				return (matcher.getMatch());
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public String Remove_Newlines(String line) {
		StringTokenizer removed_newlines;
		// StringTokenizer skips empty tokens, so runs of newlines collapse into one space and
		// leading or trailing newlines vanish; "a\n\nb\n" becomes "a b".
		removed_newlines = new StringTokenizer(line, "\n");
		String buffer = removed_newlines.hasMoreTokens() ? removed_newlines.nextToken() : "";

		while (removed_newlines.hasMoreTokens()) {
			buffer += " ";
			buffer += removed_newlines.nextToken();
		}
		return buffer;
	}

	public String Substitute(String line) {
		// Quando existe substituicao de determinado padrao

		if (subst1_pat != null) {

			String temp_line1 = "";

			PatternMatcherInput input = new PatternMatcherInput(line);
			// Only the first match is replaced, and subst2 is inserted as literal text, not as a
			// pattern with group references.
			if (matcher.contains(input, subst1_pat) == true) {
				MatchResult result = matcher.getMatch();

				if (subst2 != null) {
					temp_line1 = line.substring(0, result.beginOffset(0)) + subst2 + line.substring(result.endOffset(0));
				} else {
					temp_line1 = line.substring(0, result.beginOffset(0)) + line.substring(result.endOffset(0));
				}
				return temp_line1;
			} else {
				return line;
			}
		} else {
			return line;
		}
	}

}
