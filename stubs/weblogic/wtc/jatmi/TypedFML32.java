/*
 * Stand-in for weblogic.wtc.jatmi.TypedFML32 (Oracle WebLogic Tuxedo Connector, not served): an FML32
 * buffer with only the members 012's format code calls. Values are held by field id and
 * occurrence (Tuxedo Fchg/Fget semantics).
 */
package weblogic.wtc.jatmi;

import java.io.Serializable;

public class TypedFML32 implements Serializable {

	private static final long serialVersionUID = 1L;

	private final FmlFields fields = new FmlFields();

	public TypedFML32() {
	}

	/**
	 * Changes occurrence occurrence of field fldid to value. An occurrence past the last one is
	 * added (null occurrences fill the gap); a null value deletes the occurrence.
	 */
	public void Fchg(int fldid, int occurrence, Object value) throws Ferror {
		fields.change(fldid, occurrence, value);
	}

	/** Gives occurrence occurrence of field fldid; Ferror FNOTPRES when it is not present. */
	public Object Fget(int fldid, int occurrence) throws Ferror {
		return fields.get(fldid, occurrence);
	}
}
