/*
 * Packs a file or directory tree into a jar archive with Apache Commons Compress, and unpacks a
 * jar into a directory. The compressFile overloads chain: the name-and-delete form calls the File
 * form. That form places the output beside the source and calls the two-argument form, which opens
 * the stream and recurses through archive, archiveDir and archiveFile. Extraction goes from
 * deCompressFile to dearchive, which checks each entry with isWithin before dearchiveFile copies
 * its bytes. Errors surface as BaseException with code "10301" or "10404", and the byte-array
 * methods return null.
 */
package com.seltaza.starring.util.compress;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.FileTool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

public class JarCompress implements ICompress {
    /**
     * Chunk size used both when reading source files and when copying extracted entries.
     */
    private static final int BUFFER  	= 1024;
    /**
     * Appended to the full source name, so "logs" becomes "logs.jar" and "a.txt" becomes
     * "a.txt.jar".
     */
    private static final String EXT = ".jar";
    /**
     * Passed as the first argument of every "10404" exception raised here.
     */
    private static final String NAME = "Jar";
    /**
     * Empty prefix, so the top-level item's entry name is just its own name.
     */
    private static final String BASE_DIR = "";

    /**
     * compress file
     * */
    public boolean compressFile( String strFileName, boolean isDelete ) {
        File srcFile = new File(strFileName);
        if( compressFile( srcFile ) ){
            // Deletion happens only after the archive has been written; directories go through
            // deleteDir and plain files through delFile.
            if( isDelete ){
               if( srcFile.isDirectory() ){
                    FileTool.deleteDir( srcFile );
                } else {
                    FileTool.delFile( srcFile );
                }
            }
            return true;
        }
        return false;
    }//end compressFile method

    /**
     * compress file
     * */
   public boolean compressFile( File file ) {
       // A missing source fails with "10301" before any output file is created.
       if( !file.exists() ){
           throw new BaseException("10301",new Object[]{ file.getPath() } );
       }
       String name = file.getName();
       String basePath = file.getAbsoluteFile().getParent();
       // The archive lands in the source's parent directory; for example, /data/logs gives
       // /data/logs.jar, joined with SysDef.FILE_SP.
       String destPath = basePath + SysDef.FILE_SP + name + EXT;
       return compressFile( file, destPath );
    }//end compressFile method

   public boolean compressFile( File file, String compressFileName ) {
       JarArchiveOutputStream taos = null;
       File destFile = new File( compressFileName );
       try {
           // FileOutputStream creates the destination or truncates an existing one.
           taos = new JarArchiveOutputStream( new FileOutputStream( destFile ) );
           archive( file, taos, BASE_DIR );
           taos.flush();
           // Closing finishes the archive, and nulling the reference keeps the finally block from
           // closing it a second time.
           taos.close();
           taos = null;
       } catch (FileNotFoundException e) {
           // archive wraps its own errors in BaseException, so a FileNotFoundException caught here
           // can only come from opening the destination.
           throw new BaseException("10301",e,new Object[]{ destFile } );
       } catch ( Exception e ) {
           // This also catches the BaseException thrown by archive and rewraps it as "10404",
           // naming the top-level source.
           throw new BaseException("10404",e,new Object[]{ NAME, file } );
       } finally{
           // Errors from this fallback close are only printed and never change the returned result.
           if( null != taos ){
               try {
                taos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
           }
       }
       // Every normal path returns true; failures are thrown rather than returned.
       return true;
    }//end compressFile method

    public byte[] compressByte( byte[] data ){
        // Returns null for every input.
        return null;
    }

    public boolean compressFiles( String[] fileNames, String compressFileName ){
        // The array has one slot per name and is used only by the emptiness check below.
        File[] files = new File[fileNames.length];
        FileOutputStream fout = null;
        JarArchiveOutputStream jos = null;
        try {
            fout = new FileOutputStream(compressFileName);
            jos = new JarArchiveOutputStream(fout);
            // Absolute parent directory of the archive; for example, /tmp/out.jar gives /tmp.
            String path = new File( compressFileName ).getAbsoluteFile().getParent();
            if( files.length < 1 ){
                // With no names, the archive holds one entry named after that parent directory,
                // such as "/tmp".
                ZipArchiveEntry entry = new ZipArchiveEntry( path );
                jos.putArchiveEntry(entry);
                jos.closeArchiveEntry();
            }
            File file = null;
            for( String fileName : fileNames ){
                file = new File( fileName );
                // Names are checked one at a time. A missing name aborts with "10301" after
                // earlier names are already written, and the finally block then closes the partial
                // archive.
                if(!file.exists()){
                    throw new BaseException("10301",new Object[]{ fileName } );
                }
                archive( file, jos, BASE_DIR );
            }
            jos.close();
            jos = null;
        } catch (IOException e) {
            // Only IOExceptions are converted here. BaseExceptions from archive or from the
            // existence check pass through unchanged.
            throw new BaseException("10404",e, new Object[]{ NAME, compressFileName } );
        } finally {
            // closing the archive stream writes the central directory and closes fout
            if( jos != null ){
                try {
                    jos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if( fout != null ){
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }//end compressFiles method

    /**
     * de compress file
     * */
   public boolean deCompressFile( String fileName ) {
       File srcFile = new File(fileName);
       String basePath = srcFile.getAbsoluteFile().getParent();
       // The default target is the archive's own directory; for example, /data/a.jar extracts into
       // /data.
       return deCompressFile( fileName, basePath );
    }//end deCompressFile method

   public boolean deCompressFile( String fileName, String deCompressPath ) {
       File srcFile = new File( fileName );
       File destFile = new File( deCompressPath );
       JarArchiveInputStream tais = null;
       try {
           tais = new JarArchiveInputStream( new FileInputStream( srcFile ) );
           // dearchive reports errors as BaseException, and the catch below rewraps them as
           // "10404" naming the archive path.
           dearchive( destFile, tais );
       } catch (FileNotFoundException e) {
           throw new BaseException("10301",e,new Object[]{ srcFile.getPath() } );
       } catch ( Exception e ) {
           throw new BaseException("10404",e,new Object[]{ NAME, srcFile.getPath() } );
       } finally{
           if( null != tais ){
               try {
                // The input stream is closed whether extraction finished or threw.
                tais.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
           }
       }
       return true;
    }//end deCompressFile method

    public byte[] deCompressByte( byte[] data ) {
        // Returns null for every input.
        return null;
    }

    /**
     * 递归压缩文件夹
     * @param srcFile 当前递归压缩的文件或目录对象
     * @param jaos 压缩文件存储对象
     * @param basePath 父当录路径
     */
    private void archive(File srcFile, JarArchiveOutputStream jaos, String basePath ) {
        // Anything that is not a directory, including a path that does not exist, goes to
        // archiveFile, where opening it fails with "10404".
        if (srcFile.isDirectory()) {
            archiveDir( srcFile, jaos, basePath );
        }else{
            archiveFile( srcFile, jaos, basePath );
        }
    }//end archive method
    
    private void archiveDir( File dir, JarArchiveOutputStream taos, String basePath ){
        // listFiles returns null for an unreadable directory. The length check then throws, and
        // the catch below turns that into "10404".
        File[] files = dir.listFiles();
        try {
            // Only an empty directory gets its own entry, with a name ending in SysDef.FILE_SP. A
            // non-empty directory is implied by its children's paths; for example, an empty "logs"
            // at top level gives the entry "logs" plus the separator.
            if( files.length < 1){
                JarArchiveEntry entry = new JarArchiveEntry(basePath+dir.getName() + SysDef.FILE_SP);
                taos.putArchiveEntry(entry);
                taos.closeArchiveEntry();
            }
            for (File file : files) {
                // Each level extends the prefix, so "root" containing "sub/a.txt" yields an entry
                // named root, separator, sub, separator, a.txt.
                archive( file, taos, basePath + dir.getName() + SysDef.FILE_SP);
            }
        } catch ( Exception e ) {
            throw new BaseException("10404",e,new Object[]{ NAME, dir.getPath() } );
        }
    }//end archiveDir method

    private void archiveFile( File file, JarArchiveOutputStream taos, String dir ) {
        BufferedInputStream bis = null;
        try {
            JarArchiveEntry entry = new JarArchiveEntry(dir+file.getName());
            // The size is taken from the file length and set before the entry is opened.
            entry.setSize(file.length());
            taos.putArchiveEntry(entry);
            bis = new BufferedInputStream(new FileInputStream(file));
            int count;
            byte data[] = new byte[BUFFER];
            // Copies up to BUFFER bytes at a time until read returns -1.
            while ((count = bis.read(data, 0, BUFFER)) != -1) {
                taos.write(data, 0, count);
            }
        } catch ( Exception e ) {
            throw new BaseException("10404",e,new Object[]{ NAME, file.getPath() } );
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Runs even after a failure, so the entry is closed before the exception leaves;
                // an error from this close is only printed.
                taos.closeArchiveEntry();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }//end archiveFile method

    private void dearchive( File destFile, JarArchiveInputStream tais ) {
        JarArchiveEntry entry = null;
        try {
            while ((entry = tais.getNextJarEntry()) != null) {
                // Target path built by joining the destination path and the raw entry name.
                String dir = destFile.getPath() + File.separator + entry.getName();
                File dirFile = new File(dir);
                // Canonical paths are compared, so a name with ".." or an absolute name that
                // resolves outside the destination stops extraction. Entries before it are already
                // on disk.
                if( !isWithin( destFile, dirFile ) ){
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                // Called for every entry, directory or file, before that entry is created.
                FileTool.fileProber( dirFile );
                if (entry.isDirectory()) {
                    dirFile.mkdirs();
                } else {
                   // tais yields only the current entry's bytes, so dearchiveFile stops at that
                   // entry's end.
                   dearchiveFile( dirFile, tais );
                }
            }
        } catch (IOException e) {
            // Both branches report destFile.getParent(), the parent of the target; extracting into
            // /data/out reports /data.
            throw new BaseException("10404",e,new Object[]{ NAME, destFile.getParent() } );
        } catch ( Exception e ) {
            throw new BaseException("10404",e,new Object[]{ NAME, destFile.getParent() } );
        }
    }//end dearchive method

    private static boolean isWithin( File base, File target ) throws IOException {
        // Canonicalizing resolves "." and ".." segments and symbolic links before the prefix test.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/outX from matching base /data/out.
        // A path equal to the base is accepted too.
        String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
        return targetPath.equals( basePath ) || targetPath.startsWith( prefix );
    }

    private void dearchiveFile( File destFile, JarArchiveInputStream tais ) {
        BufferedOutputStream bos = null;
        try {
            // FileOutputStream replaces any existing file at the target.
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            int count;
            byte data[] = new byte[BUFFER];
            // read returns -1 at the end of the current entry, not at the end of the whole
            // archive.
            while ((count = tais.read(data, 0, BUFFER)) != -1) {
                bos.write(data, 0, count);
            }
        } catch (FileNotFoundException e) {
            // Raised when the target cannot be opened for writing, for example when that path is
            // an existing directory.
            throw new BaseException("10301",e,new Object[]{ destFile.getPath() } );
        } catch (IOException e) {
            throw new BaseException("10404",e,new Object[]{ NAME, destFile.getPath() } );
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }//end dearchiveFile method
}
