/*
 * Builds the version banner from a fixed release prefix plus the generated Compiler constants, and
 * printVersion frames it between dashed rules on standard output.
 */
package com.seltaza.starring.verinfo;

public class Ver {

    private static final String version = "6.0.0.3-SVN:";

    // starring-IDE版本号;
    private static final String ideversion = "";

    public static String getVersion() {
        String verInfo = "\t   Starring for Java Copyright(c) 2013-2017 Sample Corp.";
        verInfo += "\n\t  Version " + version + Compiler.VER_NO;
        verInfo += " Build " + Compiler.VER_DATE;
        return verInfo;
    }

    public static void printVersion() {
        System.out.println("\n\t----------------------------------------------------------");
        System.out.println(Ver.getVersion());
        System.out.println("\t----------------------------------------------------------\n");
    }

    public static void main(String[] argv) {
        printVersion();
    }
}
