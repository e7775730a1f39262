/*
 * Stand-in helper for the weblogic.wtc.jatmi stand-ins (Oracle WebLogic Tuxedo Connector, not
 * served): the field store that TypedFML and TypedFML32 share. Values are held by field id, each
 * with its list of occurrences, as an FML buffer holds them.
 */
package weblogic.wtc.jatmi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

class FmlFields implements Serializable {

	private static final long serialVersionUID = 1L;

	/** field id -> occurrences, in field id order */
	private final TreeMap<Integer, List<Object>> fields = new TreeMap<Integer, List<Object>>();

	/**
	 * Changes occurrence oc of field fldid. An occurrence past the last one is added, with null
	 * occurrences in between; a null value deletes the occurrence.
	 */
	synchronized void change(int fldid, int oc, Object value) throws Ferror {
		checkId(fldid);
		if (oc < 0) {
			throw new Ferror(Ferror.FNOTPRES, "occurrence " + oc + " of field " + fldid + " is invalid");
		}
		List<Object> occ = fields.get(fldid);
		if (value == null) {
			if (occ != null && oc < occ.size()) {
				occ.remove(oc);
				if (occ.isEmpty()) {
					fields.remove(fldid);
				}
			}
			return;
		}
		if (occ == null) {
			occ = new ArrayList<Object>();
			fields.put(fldid, occ);
		}
		while (occ.size() <= oc) {
			occ.add(null);
		}
		occ.set(oc, value);
	}

	/** Gives occurrence oc of field fldid; a missing occurrence is FNOTPRES. */
	synchronized Object get(int fldid, int oc) throws Ferror {
		checkId(fldid);
		List<Object> occ = fields.get(fldid);
		if (occ == null || oc < 0 || oc >= occ.size()) {
			throw new Ferror(Ferror.FNOTPRES, "field " + fldid + " occurrence " + oc + " not present");
		}
		return occ.get(oc);
	}

	private void checkId(int fldid) throws Ferror {
		if (fldid <= 0) {
			throw new Ferror(Ferror.FBADFLD, "invalid field id " + fldid);
		}
	}
}
