/*
 * Run as a standalone program, it reads the SVN revision of this package's source directory and
 * overwrites Compiler.java there with that revision and the current time. The new constants reach
 * Ver only after the sources are compiled again.
 */
package com.seltaza.starring.verinfo;

import com.seltaza.starring.exception.Regexp;
import com.seltaza.starring.util.DateTool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Regenerates Compiler.java in the source tree with the working copy's SVN
 * revision and the current build time.
 */
public class CompilerTool {

    public static void main(String[] args) throws SVNException {

        // Resolves the directory that holds this class's compiled file, for example
        // .../target/classes/com/seltaza/starring/verinfo/.
        String fromPath = URI.create(CompilerTool.class.getResource("").toString()).getPath();
        System.out.println(fromPath);
        // Replaces the compiled-output segment with the source root, so .../target/classes/com/...
        // becomes .../src/main/java/com/...; this mapping only works when the class runs from a
        // target/classes directory.
        String basePath = Regexp.replace(fromPath, "/target/classes/", "/src/main/java/");

        File wcDir = new File(basePath);
        SVNClientManager ourClientManager = SVNClientManager.newInstance();
        
        /*
         * Perfoming out of repository operation, so we need to pass the file
         * path and target revision to doInfo(File path, SVNRevision pegRevision).
         */
        System.out.println("Show " + basePath + " Info:");
        // Using the WORKING revision reads the local working copy's metadata; an SVNException here
        // ends main before any file is written.
        SVNInfo info = ourClientManager.getWCClient().doInfo(wcDir, SVNRevision.WORKING);

        System.out.println("Revision:" + info.getRevision().getNumber());

        String writerFileName = basePath + "/Compiler.java";
        BufferedWriter writer = null;
        try {
            File writerFile = new File(writerFileName);
            if (writerFile.exists()) {
                writerFile.delete();
            }
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(writerFile), "UTF-8");
            writer = new BufferedWriter(outputStreamWriter);
            writer.write("package com.seltaza.starring.verinfo;");
            writer.write("\n");
            writer.write("\npublic class Compiler {");
            // The timestamp uses the same yyyy/MM/dd HH:mm:ss.SS layout as the existing VER_DATE,
            // and the surrounding text reproduces the class layout seen in Compiler.java.
            writer.write("\n\n    public static final String VER_DATE = \"" + DateTool.getNowDateByFmt("yyyy/MM/dd HH:mm:ss.SS") + "\"; ");
            writer.write("\n\n    public static final String VER_NO = \"" + info.getRevision().getNumber() + "\";");
            writer.write("\n\n}");
            writer.write("");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the buffered text; without it the generated source may never reach
            // disk.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
