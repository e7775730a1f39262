/*
 * Stand-in for weblogic.wtc.jatmi.DynamicFldTbl (Oracle WebLogic Tuxedo Connector, not served):
 * parses a Tuxedo FML/FML32 field table file at run time and maps field names to field ids and
 * back. Only the members 012's DynamicFMLTag uses.
 *
 * Field table file: "*base N" sets the base for the lines after it; blank lines and lines starting
 * with '#' or '$' are skipped; any other line is "name rel-number type [flags] [comment]". The
 * field id is (type << 25) + base + rel-number for FML32, (type << 13) + base + rel-number for FML.
 * As in WebLogic, a missing or unreadable file gives an empty table, not an exception.
 */
package weblogic.wtc.jatmi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicFldTbl {

	private static final Map<String, Integer> TYPES = new HashMap<String, Integer>();
	static {
		TYPES.put("short", 0);
		TYPES.put("long", 1);
		TYPES.put("char", 2);
		TYPES.put("float", 3);
		TYPES.put("double", 4);
		TYPES.put("string", 5);
		TYPES.put("carray", 6);
		TYPES.put("int", 7);
		TYPES.put("dec_t", 8);
		TYPES.put("ptr", 9);
		TYPES.put("fml32", 10);
		TYPES.put("view32", 11);
		TYPES.put("mbstring", 12);
		TYPES.put("fml", 13);
	}

	private final Map<String, Integer> nameToId = new LinkedHashMap<String, Integer>();

	private final Map<Integer, String> idToName = new HashMap<Integer, String>();

	/**
	 * @param fieldFileName the field table file
	 * @param hdrType32 true for an FML32 table, false for FML
	 */
	public DynamicFldTbl(String fieldFileName, boolean hdrType32) {
		int shift = hdrType32 ? 25 : 13;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fieldFileName), "UTF-8"));
			int base = 0;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#") || line.startsWith("$")) {
					continue;
				}
				String[] tok = line.split("\\s+");
				if (tok[0].equals("*base")) {
					if (tok.length > 1) {
						base = Integer.parseInt(tok[1]);
					}
					continue;
				}
				if (tok.length < 3 || !TYPES.containsKey(tok[2])) {
					continue;
				}
				int id = (TYPES.get(tok[2]) << shift) + base + Integer.parseInt(tok[1]);
				nameToId.put(tok[0], id);
				idToName.put(id, tok[0]);
			}
		} catch (Exception e) {
			// no exception to the caller: the table stays as far as it was read
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** The field id of name, or -1 when the table has no such field. */
	public int name_to_Fldid(String name) {
		Integer id = nameToId.get(name);
		return id == null ? -1 : id.intValue();
	}

	/** The name of field fldId, or null when the table has no such field. */
	public String Fldid_to_name(int fldId) {
		return idToName.get(fldId);
	}

	/** The names of the fields in the table, in file order. */
	public String[] getFldNames() {
		return nameToId.keySet().toArray(new String[0]);
	}
}
