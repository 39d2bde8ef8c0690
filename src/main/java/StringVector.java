import java.util.Vector;

public class StringVector extends Vector {

	// ----------------------------------------------------------
	// Constructors: an empty one and a slightly more complex one
	// ----------------------------------------------------------
	public StringVector() {
	}

	public StringVector(String str, String delim) {
		Split_String(str, delim);
	}

	// ------------------------
	// Public access to vector
	// ------------------------
	public String Get(int index) {
		return (String) elementAt(index);
	}

	// --------------------------------------
	// Routine that splits up the read string
	// --------------------------------------
	public void Split_String(String s_string, String split_string) {
		// Splits on the literal delimiter and appends to any existing contents. Empty pieces are
		// kept, and at least one element is always added: " :: a" gives "" and "a".
		int k = s_string.indexOf(split_string);
		while (k >= 0) {
			addElement(s_string.substring(0, k));
			s_string = s_string.substring(k + split_string.length());
			k = s_string.indexOf(split_string);
		}
		addElement(s_string);
	}

}
