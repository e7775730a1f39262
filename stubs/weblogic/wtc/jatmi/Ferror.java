/*
 * Stand-in for weblogic.wtc.jatmi.Ferror (Oracle WebLogic Tuxedo Connector, not served).
 * Only what 012's FMLStruct/FML32Struct use: the checked error thrown by TypedFML and TypedFML32
 * field access, with the FML error number.
 */
package weblogic.wtc.jatmi;

public class Ferror extends Exception {

	private static final long serialVersionUID = 1L;

	/** field not present (no such occurrence) */
	public static final int FNOTPRES = 4;

	/** invalid field id */
	public static final int FBADFLD = 5;

	private final int ferror;

	public Ferror(int ferror, String message) {
		super(message);
		this.ferror = ferror;
	}

	/** the FML error number */
	public int getFerror() {
		return ferror;
	}
}
