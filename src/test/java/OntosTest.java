/*
 * End-to-end tests that copy the examples directory into a temporary directory and run Ontos there
 * in a JVM of its own. They check the exit status, the combined console output, and the .dat and
 * .sql files written per record. The PATH given to each run decides which ontology and infer
 * programs are found: the stubs directory first, the temporary directory alone (so none is found),
 * or shell scripts written into it. Copy_Examples must run before Run_Ontos, because it sets dir.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OntosTest
{
    /**
     * Resolved against the working directory when the class loads, so tests must run from the
     * project root.
     */
    private static final String STUBS = new File("stubs").getAbsolutePath();

    private Path dir;
    /**
     * Set by the last Run_Ontos call, so each assertion on it must follow the run it checks.
     */
    private int exit_code;

    private void Copy_Examples() throws Exception
    {
        dir = Files.createTempDirectory("ontos");
        for(File f : new File("examples").listFiles())
            Files.copy(f.toPath(), dir.resolve(f.getName()));
    }

    // Starts Ontos as a user does: a JVM of its own in dir, with PATH as given.
    private String Run_Ontos(String path, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Ontos"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
        // PATH is replaced rather than extended, so only the given directories are searched for
        // the external programs.
        pb.environment().put("PATH", path);
        // Output goes to files, and both files are read after the process exits. Assertions
        // therefore search stdout followed by stderr.
        pb.redirectOutput(dir.resolve("stdout").toFile()).redirectError(dir.resolve("stderr").toFile());
        exit_code = pb.start().waitFor();
        return Files.readString(dir.resolve("stdout")) + Files.readString(dir.resolve("stderr"));
    }

    private String Path_With_Stubs()
    {
        return STUBS + File.pathSeparator + System.getenv("PATH");
    }

    @Test
    public void Example_Run_Writes_A_Table_And_An_Instance_Per_Record() throws Exception
    {
        Copy_Examples();
        // Arguments are the ontology, the number 1000 and the input file. Records are written as
        // cars.1001 and cars.1002, after the ontology's base name.
        String out = Run_Ontos(Path_With_Stubs(), "cars.osm", "1000", "ads.txt");

        assertEquals(0, exit_code);
        assertTrue(out, out.contains("Parsing ontology...."));
        assertTrue(out, out.contains("Make (makes.txt) not case sensitive 4"));
        assertTrue(out, out.contains("There are 6 rules."));
        assertTrue(out, out.contains("Note that lexicon 'Make' is not sorted."));
        // KEYWORD first at one start; the nested "000 miles" of the Mileage rule dropped
        assertEquals(Arrays.asList("Year|1998|1|4", "Model|Taurus|6|16", "Mileage|45000|24|35",
            "KEYWORDPrice|$|38|38", "Price|8500|38|43", "KEYWORDPrice|$|60|60", "Phone|555.1234|78|85"),
            Files.readAllLines(dir.resolve("cars.1001.dat")));
        // a blank line inside the record, and no ##### at the end of the file
        assertEquals(Arrays.asList("Model|Accord|1|12", "Year|1995|14|17", "Mileage|120000|20|32",
            "KEYWORDPrice|Asking|36|41", "KEYWORDPrice|$|43|43", "Price|3900|43|48", "Phone|555.9876|56|63"),
            Files.readAllLines(dir.resolve("cars.1002.dat")));
        // ads.txt yields only two records, so there is no third output.
        assertFalse(Files.exists(dir.resolve("cars.1003.dat")));

        assertTrue(Files.readString(dir.resolve("cars.1002.sql")).startsWith("INSERT INTO Model VALUES (1002, 'Accord');"));
        assertTrue(Files.exists(dir.resolve("cars.1001.sql")));
    }

    @Test
    public void Usage_And_Missing_Ontology_Parser_Stop_With_Status_255() throws Exception
    {
        Copy_Examples();
        // With only two arguments, Ontos prints its usage and exits with 255.
        String out = Run_Ontos(Path_With_Stubs(), "cars.osm", "1000");
        assertEquals(255, exit_code);
        assertTrue(out, out.contains("Usage: java Ontos ontology.osm 1000 input_files"));

        // The temporary directory holds no ontology program, so parsing the ontology fails with
        // 255.
        out = Run_Ontos(dir.toString(), "cars.osm", "1000", "ads.txt");
        assertEquals(255, exit_code);
        assertTrue(out, out.contains("Unable to parse ontology: "));
    }

    @Test
    public void Slow_Ontology_Parser_And_Infer_Are_Waited_For() throws Exception
    {
        Copy_Examples();
        // The parser stub creates slow.exp only after three seconds, so the rules for slow.osm
        // exist only if Ontos waits for it.
        Files.writeString(dir.resolve("ontology"), "#!/bin/sh\nsleep 3\ncp cars.exp slow.exp\n");
        // This infer stub sleeps, then creates the file named by its fifth argument.
        Files.writeString(dir.resolve("infer"), "#!/bin/sh\nsleep 1\ntouch \"$5\"\n");
        // Files written by Files.writeString are not executable, and the shell scripts must be
        // runnable through PATH.
        dir.resolve("ontology").toFile().setExecutable(true);
        dir.resolve("infer").toFile().setExecutable(true);
        Run_Ontos(dir + File.pathSeparator + System.getenv("PATH"), "slow.osm", "1000", "ads.txt");
        assertEquals(0, exit_code);
        assertTrue(Files.exists(dir.resolve("slow.1002.dat")));
        assertTrue(Files.exists(dir.resolve("slow.1002.sql")));
    }

    /**
     * The timeout ends the run if an empty match or a context without its expression keeps the
     * search from moving on.
     */
    @Test(timeout = 30000)
    public void Empty_Match_And_Context_Without_Its_Expression_Do_Not_Stop_The_Run() throws Exception
    {
        Copy_Examples();
        // "[\d,]*" can match empty text. Phone finds its context "call", but the text has no
        // "\d{3}-\d{4}" after it.
        Files.writeString(dir.resolve("e.exp"), "Mileage : [\\d,]*(?= miles) : 1\nPhone : \\d{3}-\\d{4} : 1 : call : 0\n");
        Files.writeString(dir.resolve("e.txt"), "\nplease call me, 45,000 miles\n#####\n\n");
        Run_Ontos(Path_With_Stubs(), "e.osm", "1000", "e.txt");
        assertEquals(0, exit_code);
        // The record starts with the leading newline at 0, so "45,000" (six characters) spans 17
        // to 22, and both ends in the .dat line are inclusive.
        assertEquals(Arrays.asList("Mileage|45,000|17|22"), Files.readAllLines(dir.resolve("e.1001.dat")));
    }

    @Test
    public void Malformed_Pattern_Stops_With_Status_255() throws Exception
    {
        Copy_Examples();
        // The unclosed parenthesis makes the pattern fail to compile, which ends the run with 255.
        Files.writeString(dir.resolve("bad.exp"), "Year : (19\\d\\d : 1\n");
        String out = Run_Ontos(Path_With_Stubs(), "bad.osm", "1000", "ads.txt");
        assertEquals(255, exit_code);
        assertTrue(out, out.contains("Malformed pattern"));
    }
}
