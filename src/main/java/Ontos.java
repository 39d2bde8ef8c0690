/*
 * Drives an extraction run. It starts the external ontology program on the OSM file and waits for
 * it, reads the resulting Base.exp file into lexicons and rules, and then splits each input file
 * into records. For each record it collects the lexicon matches and each rule's extracted items,
 * merges and sorts them, and writes them to Base.<OID>.dat before running the external infer
 * program on that file. main fixes the order: Parse_Ontology, then Read_Rule_File, then
 * Parse_Records for each input file. Record_count is shared across all files, so OIDs keep rising
 * from one file to the next.
 */
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Ontos
{
   private RuleVector Rules;
   private LexiconVector Lexicons;
   
   /**
    * Higher values print more: below 2 prints a dot per record, above 1 prints record text and
    * matches, above 2 prints rule details, and above 10 also prints each filtering step.
    */
   private int Debug_level = 1;
   
   /**
    * Base for record OIDs; the first record gets Start_OID + 1.
    */
   private int Start_OID = 1000;
    
   private String Base_name = "";
   private String ORC_name = "";
   private String OSM_name = "";
   private String SQL_name = "";
   
   /**
    * Counts the records processed so far across all input files, starting at 0.
    */
   private int Record_count;
   
   public Ontos(String osm, String start_oid)
   {
      Rules = new RuleVector();
      Lexicons = new LexiconVector();
      
      OSM_name = osm;
      // Base_name drops the last extension, so "cars.osm" gives "cars", "cars.orc" and "cars.sql";
      // a name with no dot is used whole.
      int n = OSM_name.lastIndexOf(".");
      
      if(n >= 0)
         Base_name = OSM_name.substring(0, n);
      else
         Base_name = OSM_name;
	
      ORC_name = Base_name + ".orc";
      SQL_name = Base_name + ".sql";
      
      try
      {
	 // A value that is not an integer, such as "abc", falls back to 1000.
	 Start_OID = Integer.parseInt(start_oid);
      }
      catch(NumberFormatException e)
      {
	 Start_OID = 1000;
      }
   }
   
   public void Parse_Ontology()
   {
      Process p = null;
      
      if(Debug_level > 0)
	 System.out.println("Parsing ontology....");
   
      try
      {	 
	 // The child process shares this process's standard streams; if it cannot be started, the
	 // program ends.
	 p = new ProcessBuilder("ontology", OSM_name).inheritIO().start();	 
      }
      
      catch(IOException e1)
      {
	 System.err.println("Unable to parse ontology: " + e1);
	 System.exit(-1);
      }
      
      //wait for the rules file to be written
      try 
      { 
	 // An interruption while waiting is ignored and the run carries on.
	 p.waitFor(); 
      }
      
      catch (Exception e1) 
      {
      }
      
   }
   
   public void Parse_Records(String fname)
   {
      BufferedReader in;
      String line, all_lines = "";
      boolean started = false;
      boolean ended = false;
      boolean got_data = false;
      boolean handled;
      
      if(Debug_level < 2)
	 System.out.print("Parsing records...");
            
      try
      {
	 in = new BufferedReader(new FileReader(fname));
	 line = in.readLine();
	 
            while(line != null)
	 {
            // Record framing works as follows: a blank line opens a record, "#####" marks it
            // ended, and the next blank line after that emits the collected text and resets.
            // Example: "", "a", "b", "#####", "" yields the record "a\nb\n".
            handled = false;
            
            if(line.equals(""))
            {
                    if(started == false)
                    {
                            started = true;
                            ended = false;
                            handled = true;
                    }
                    else if(ended == true)
                    {
                            // If nothing has been collected, the blank line is dropped and no flag
                            // is reset, so the record stays open.
                            if(got_data)
                            {
                                    Process_Record(all_lines);
                                    all_lines = "";
                                    started = false;
                                    ended = false;
                                    got_data = false;
                            }
                            handled = true;
                    }
            }
            else if(line.equals("#####"))
            {
                    if(started)
                    {
                            ended = true;
                            handled = true;
                    }
            }
            
            // Every other line is kept with a newline, including text lines, blank lines inside an
            // open record, and a "#####" seen before any record opens.
            if(!handled)
            {
                    all_lines += line + "\n";
                    got_data = true;
            }
	    
            line = in.readLine();
	 }
         
         // Text left over at end of file is processed even without a closing "#####" and blank
         // line.
         if(got_data)
            Process_Record(all_lines);
         
	 in.close();
      }
      
      catch(Exception e)
      {
	 System.err.println("Exception " + e);
	 System.exit(-1);
      }
      
      if(Debug_level < 2)
	 System.out.println("done.");
   }
   
    public void Process_Record(String all_lines)
    {
        boolean matched_something = true;
        Rule r;
        Match m, mf, mf2, mf3;
        int start_pos;
        int loop, loop2;
        int context_end;
        boolean duplicate;
        boolean is_keyword1, is_keyword2, need_swap, swapped;
        String extracted;
        String sout;
        int lex_loop;
        
        MatchVector DataItems = new MatchVector();
        int len = all_lines.length();
        int recnum;
        String dat_name;
        
        if(Debug_level > 1)
        {
	   System.out.println("\n#####\n");
           System.out.println(all_lines + "\n");
        }
        
        // The counter rises before use, so with Start_OID 1000 the first record is 1001 and writes
        // Base.1001.dat.
        Record_count++;
        recnum = Start_OID + Record_count;
        
        dat_name = Base_name + "." + recnum + ".dat";
        
        if(Debug_level < 2)
	   System.out.print(".");
        
        try
        {
            // The file is opened before matching, so a record that yields no items still produces
            // an empty data file for infer.
            PrintWriter out = new PrintWriter(new FileWriter(dat_name));
            
            // Each lexicon's stored match list is rebuilt for this record before any rule runs.
            if(Lexicons.size() > 0)
            {
                for(lex_loop = 0; lex_loop < Lexicons.size(); lex_loop++)
                    Lexicons.Get(lex_loop).Find_Matches(all_lines);
            }
            
	    for(loop = 0; loop < Rules.size(); loop++)
	    {
              r = Rules.Get(loop);
                
              if(Debug_level > 2)
                System.out.println("RULE " + loop + " " + r.Get_Name() + " " + r.Get_Expression());

              m = new Match(r.Get_Name(), all_lines, 0, 0);
              start_pos = 0;
                
              // Finds this rule's matches one after another, starting from start_pos, until no
              // match is left.
              do
              {
                if(Debug_level > 1)
                {
                  context_end = start_pos + 40;
                  if(context_end > len)
                    context_end = len;
                  System.out.println("CONTEXT " + start_pos + " (" + all_lines.substring(start_pos, context_end) + "...)");
                }
                
                matched_something = false;
                // With a context, the context is located first and the expression is then matched
                // again from the context's start.
                if(r.Get_Context() != null)
                  mf = r.Find_Context_Match(all_lines, start_pos);
                else
                  mf = r.Find_Expression_Match(all_lines, start_pos);
                  
                if(Debug_level > 1)
                {
                  if(mf == null)
                    System.out.println("MATCH FAILED");
                  else
                    System.out.println("MATCHED " + mf.Get_Name() + " (" + mf.Get_Match_String() + ")(" + mf.Get_Start_Pos() + ", " + mf.Get_End_Pos() + ")");
                }
                  
                if(mf != null)
                {
                    matched_something = true;
                    // Advancing by one when a match does not end past start_pos guarantees the
                    // scan moves forward and ends; for example, an empty match at 5 moves the scan
                    // to 6.
                    start_pos = (mf.Get_End_Pos() > start_pos) ? mf.Get_End_Pos() : start_pos + 1;
                      
		    if(Debug_level > 2)
		    	System.out.println("EXTRACT (" + mf.Get_Match_String() + ")(" + mf.Get_Start_Pos() + ")");
                    
                    if(r.Get_Expression() != null)
                       mf3 = r.Find_Expression_Match(all_lines, mf.Get_Start_Pos());
                    else
                       mf3 = mf;
                    
                    // In a do-while, continue jumps to the loop test; matched_something is already
                    // true, so the scan goes on from the new start_pos.
                    if(mf3 == null)
                        continue;
                    
                    if(Debug_level > 2)
                        System.out.println("EXTRACTED (" + mf3.Get_Match_String() + ")(" + mf3.Get_Start_Pos() + ", " + mf3.Get_End_Pos() + ")");
                    
                    // A non-null result from Match_Except discards this item.
                    if(r.Match_Except(mf3.Get_Match_String()) != null)
                    {
                        if(Debug_level > 2)
                           System.out.println("Skipping match " + mf3.Get_Match_String());
                        continue;
                    }
                    
                    // Runs the three steps below only so that each intermediate result can be
                    // printed.
                    if(Debug_level > 10)
                    {
                        extracted = r.Filter_String(mf3.Get_Match_String());
                        System.out.println("FILTERED (" + extracted + ")");
                        extracted = r.Substitute(extracted);
                        System.out.println("SUBSTITUTED (" + extracted + ")");
                        extracted = r.Remove_Newlines(extracted);
                        System.out.println("REMOVED NEWLINES (" + extracted + ")");
                    }
                    
                    // Filter_String, Substitute and Remove_Newlines are applied in this order, and
                    // the result replaces the matched text.
                    extracted = r.Filter_String(mf3.Get_Match_String());
                    extracted = r.Substitute(extracted);
                    extracted = r.Remove_Newlines(extracted);
                    mf3.Set_Match_String(extracted);
                    
                    if(Debug_level > 1)
                       System.out.println("EXTRACTED " + mf3.Get_Name() + "|" + mf3.Get_Match_String() + "|" + mf3.Get_Start_Pos() + "|" +mf3.Get_End_Pos());
                    
                    // Overlap check against items from the same rule. A new item lying inside an
                    // existing one is dropped, for example a new 12-18 within 10-20. An existing
                    // item lying inside the new one takes the new text and bounds. Only the first
                    // case stops the scan, so several contained items can each be widened.
                    duplicate = false;
                    for(loop2 = 0; loop2 < DataItems.size(); loop2++)
                    {
                        mf2 = DataItems.Get(loop2);
                        
                        if(mf2.Get_Name().equals(r.Get_Name()))
                            if(mf3.Get_Start_Pos() >= mf2.Get_Start_Pos() && mf3.Get_End_Pos() <= mf2.Get_End_Pos())
                            {
                                duplicate = true;
                                break;
                            }
                            else if(mf2.Get_Start_Pos() >= mf3.Get_Start_Pos() && mf2.Get_End_Pos() <= mf3.Get_End_Pos())
                            {
                                mf2.Set_Match_String(mf3.Get_Match_String());
                                mf2.Set_Start_Pos(mf3.Get_Start_Pos());
                                mf2.Set_End_Pos(mf3.Get_End_Pos());
                                duplicate = true;
                            }
                    }
                    
                    if(!duplicate)
                        DataItems.addElement(mf3);
                    
                    if(Debug_level > 2)
                       System.out.println(DataItems.size() + " MATCHES SO FAR");
                
                } // if mf != null
              } while(matched_something);
            } // for num Rules
            
            // sort DataItems by increasing start position and then by decreasing length
            
            if(Debug_level > 2)
                System.out.print("Sorting matches array (" + DataItems.size() + ")...");
                
            swapped = true;
            while(swapped)
            {
                swapped = false;
                if(Debug_level > 2)
                    System.out.print(".");
                    
                for(loop = 1; loop < DataItems.size(); loop++)
                {
                    mf = DataItems.Get(loop - 1);
                    mf2 = DataItems.Get(loop);
                    
                    need_swap = false;
                    if(mf.Get_Name().startsWith("KEYWORD"))
                        is_keyword1 = true;
                    else
                        is_keyword1 = false;
                        
                    if(mf2.Get_Name().startsWith("KEYWORD"))
                        is_keyword2 = true;
                    else
                        is_keyword2 = false;
                        
                    if(mf.Get_Start_Pos() > mf2.Get_Start_Pos())
                        need_swap = true;
                    else if(mf.Get_Start_Pos() == mf2.Get_Start_Pos())
                    {
                        // At equal starts, a name beginning with "KEYWORD" goes ahead of one that
                        // does not. Between two names of the same kind, the one ending later goes
                        // first, so 3-10 comes before 3-7.
                        if(is_keyword2 && !is_keyword1)
                            need_swap = true;
                        else if(is_keyword1 && !is_keyword2)
                            need_swap = false;
                        else if(mf.Get_End_Pos() < mf2.Get_End_Pos())
                            need_swap = true;
                    }
                    
                    if(need_swap)
                    {
                        swapped = true;
                        
                        DataItems.setElementAt(mf2, loop-1);
                        DataItems.setElementAt(mf, loop);
                    }
                }
            }
            
            if(Debug_level > 1)
                System.out.println("done.");
            
            for(loop = 0; loop < DataItems.size(); loop++)
            {
                m = DataItems.Get(loop);
                
                if(loop>=1)
                    mf = DataItems.Get(loop-1);
                else
                    mf = m;
                    
                // An item identical in name, text, start and end to the one directly before it is
                // not written again; the overlap check can leave such pairs when it widens two
                // items to the same bounds.
                if(loop<1 || !mf.Get_Name().equals(m.Get_Name()) ||
                    !mf.Get_Match_String().equals(m.Get_Match_String()) ||
                    mf.Get_Start_Pos() != m.Get_Start_Pos() ||
                    mf.Get_End_Pos() != m.Get_End_Pos())
                {
                    // The start is written 1-based while the end stays the exclusive 0-based
                    // offset, so a match over 4-9 appears as "|5|9", a 1-based inclusive range.
                    sout = m.Get_Name() + "|" + m.Get_Match_String() + "|" + (m.Get_Start_Pos()+1) + "|" + m.Get_End_Pos();
                    out.println(sout);
                    if(Debug_level > 1)
                        System.out.println(sout);
                }
            }
            
            out.close();
        }
        catch(IOException e)
        {
            // Failing to open or write the data file ends the program.
            System.err.println("Exception opening " + dat_name + ":" + e);
            System.exit(-1);
        }
        
        Process p;
        
        try
        {
                // Arguments to infer are the SQL file, the ORC file, this record's data file, its
                // OID and the output name Base.<OID>.sql. The string is split on each space, so
                // none of these may contain a space.
                String execstrg = "infer " + SQL_name + " " + ORC_name + " " + dat_name + " " + recnum + " " + Base_name + "." + recnum + ".sql";
		if(Debug_level>1)
            {
                System.out.println("");
                System.out.println(execstrg);
                System.out.println("");
                }
            // Waits for infer to finish before the next record is read.
            p = new ProcessBuilder(execstrg.split(" ")).inheritIO().start();
            p.waitFor();
        }
        catch(IOException | InterruptedException e)
        {
            System.err.println("Unable to infer data: " + e);
            System.exit(-1);
        }
   }
   
   public void Read_Rule_File()
   {
      BufferedReader in;
      String line;
      StringVector line_bits;
      Perl5Compiler re_compiler;
      Perl5Matcher patt;
      String rule_file_name = Base_name + ".exp";
      int loop;
      Lexicon lex;
      String case_sense;
      
      // One compiler and one matcher are shared by every rule built from this file.
      re_compiler = new Perl5Compiler();
      patt = new Perl5Matcher();
      
      if(Debug_level > 0)
         System.out.println("Reading rules file....");
 
      try
      {
	 in = new BufferedReader(new FileReader(rule_file_name));
	 line = in.readLine();
	 while(line != null)
	 {
	    // Each line is broken into fields by StringVector using " : ". A first field of "LEXICON"
	    // declares a lexicon from its name, case flag ("1" means sensitive), file and separators;
	    // any other line becomes a Rule.
	    line_bits = new StringVector(line, " : ");
            
            if(line_bits.Get(0).equals("LEXICON"))
            {   
                if(Debug_level > 0)
                    System.out.println("Reading '" + line_bits.Get(1) + "' lexicon....");
                Lexicons.addElement(new Lexicon(line_bits.Get(1), line_bits.Get(2), line_bits.Get(3), line_bits.Get(4)));
	    }
            else
                Rules.addElement(new Rule(line_bits, re_compiler, patt));
            
            line = in.readLine();
	 }
         in.close();
      }
      
      catch(Exception e)
      {
	 System.err.println("Exception: " + e);
	 System.exit(-1);
      }
     
      // Runs only after the whole file is read, so every lexicon, even one declared after a rule,
      // is in the list when each rule is prepared.
      loop = Rules.size() - 1;
      while(loop >= 0)
      {
          Rules.Get(loop).Prepare_Evaluation(Lexicons);
          loop--;
      }
      
      if(Debug_level > 0)
      {
          System.out.println("There are " + Lexicons.size() + " lexicons:");
          
          loop = 0;
          while(loop < Lexicons.size())
          {
            lex = Lexicons.Get(loop);
            if(lex.Is_Case_Sensitive())
                case_sense = " case sensitive ";
            else
                case_sense = " not case sensitive ";
            System.out.println(lex.Get_Name() + " (" + lex.Get_Filename() + ")" + case_sense + lex.Get_Num_Words());
            if(Debug_level > 1)
                System.out.println("  separators: " + lex.Get_Separators());
            loop++;
          }
          
	  System.out.println("There are " + Rules.size() + " rules.");
      }
   }
   
   public static void main(String[] args)
   {
      int loop;
      
      // Needs the OSM file, the starting OID and at least one input file.
      if(args.length < 3)
      {
	 System.err.println("Usage: java Ontos ontology.osm 1000 input_files");
	 System.exit(-1);
      }
      
      Ontos o = new Ontos(args[0], args[1]);
      
      o.Parse_Ontology();
      
      o.Read_Rule_File();
      
      // The remaining arguments are input files, processed in order, with OIDs continuing across
      // them.
      loop = 2;
      while(loop < args.length)
      {
	 o.Parse_Records(args[loop]);
	 loop++;
      };
   }
}
