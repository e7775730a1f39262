/*
 * Holds the build revision and timestamp constants that CompilerTool rewrites and Ver reads.
 */
package com.seltaza.starring.verinfo;

public class Compiler {

    public static final String VER_DATE = "2019/10/11 17:02:30.30"; 

    public static final String VER_NO = "9841";

}
