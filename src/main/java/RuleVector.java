/*
 * Holds Rule objects in a Vector with typed indexed access, plus a Hashtable mapping macro strings
 * to their replacement strings.
 */
import java.util.Hashtable;
import java.util.Vector;

public class RuleVector extends Vector {

	private Hashtable Macros;

	public RuleVector() {
		Macros = new Hashtable();
	}

	public Rule Get(int index) {
		return (Rule) elementAt(index);
	}

	public Hashtable Get_Macros() {
		return Macros;
	}

	/**
	 * A repeated m1 overwrites the earlier value.
	 */
	public void Add_Macro(String m1, String m2) {
		Macros.put(m1, m2);
	}

}
