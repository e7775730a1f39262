/*
 * Packs a file or directory tree into a tar archive with Apache Commons Compress, and unpacks a
 * tar into a directory. As in the jar variant, the compressFile overloads chain down to one
 * method. That method opens the output stream and recurses through archive, archiveDir and
 * archiveFile, prefixing each entry with its parent path. Extraction runs deCompressFile,
 * dearchive, isWithin and dearchiveFile in that order, one entry at a time. Errors surface as
 * BaseException with codes "10301" or "10404", and both byte-array methods return null.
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

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarCompress implements ICompress {
    /**
     * Chunk size for reading source files and writing extracted entries.
     */
    private static final int BUFFER  	= 1024;
    /**
     * Appended to the full source name, so "logs" becomes "logs.tar". Unlike the other constants
     * it is public.
     */
    public  static final String EXT = ".tar";
    /**
     * First argument of every "10404" exception raised here.
     */
    private static final String NAME = "Tar";
    /**
     * Empty prefix, so a top-level item is stored under its own name.
     */
    private static final String BASE_DIR = "";
    /**
     * compress file
     * */
    public boolean compressFile( String strFileName, boolean isDelete ) {
        File srcFile = new File(strFileName);
        if( compressFile( srcFile ) ){
            // The source is removed only after its archive was written, using deleteDir for
            // directories and delFile for files.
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

   public boolean compressFile( File file ) {
       // A missing source fails with "10301" before the destination is created.
       if( !file.exists() ){
           throw new BaseException("10301",new Object[]{ file.getPath() } );
       }
       String name = file.getName();
       String basePath = file.getAbsoluteFile().getParent();
       // For example, /data/logs becomes /data/logs.tar in the same directory, joined with
       // SysDef.FILE_SP.
       String destPath = basePath + SysDef.FILE_SP + name + EXT;
       return compressFile( file, destPath );
    }//end compressFile method

   public boolean compressFile( File file, String compressFileName ) {
       TarArchiveOutputStream taos = null;
       File destFile = new File( compressFileName );
       try {
           taos = new TarArchiveOutputStream( new FileOutputStream( destFile ) );
           archive( file, taos, BASE_DIR );
           taos.flush();
           // Closing writes the end of the tar and the file; nulling the reference skips the
           // fallback close in finally.
           taos.close();
           taos = null;
       } catch (FileNotFoundException e) {
           // archive wraps its own failures, so this catch only sees a failure to open the
           // destination.
           throw new BaseException("10301",e,new Object[]{ destFile } );
       } catch ( Exception e ) {
           // BaseExceptions from archive are caught here too and rewrapped as "10404" naming the
           // source.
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
       // Returns true on every normal path; errors are thrown.
       return true;
    }//end compressFile method

    public byte[] compressByte( byte[] data ){
        // Returns null for every input.
        return null;
    }

    public boolean compressFiles( String[] fileNames, String compressFileName ){
        TarArchiveOutputStream taos = null;
        File destFile = new File( compressFileName );
        File file = null;
        try {
            taos = new TarArchiveOutputStream( new FileOutputStream( destFile ) );
            // No existence check is made. A missing name is treated as a plain file, its open
            // fails inside archiveFile, and the catch below reports "10404" with that name. With
            // no names at all, the result is an empty tar.
            for( String fileName : fileNames ){
                file = new File( fileName );
                archive( file, taos, BASE_DIR );
            }
            taos.flush();
            taos.close();
            taos = null;
        } catch (FileNotFoundException e) {
            throw new BaseException("10301",e,new Object[]{ destFile } );
        } catch ( Exception e ) {
            // Any BaseException raised while archiving a name is rewrapped here, carrying the name
            // of the last file reached.
            throw new BaseException("10404",e,new Object[]{ NAME, file.getName() } );
        } finally{
            if( null != taos ){
                try {
                 // Runs only after a failure, since the normal path already closed and nulled
                 // taos; an error here is only printed.
                 taos.close();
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
       // Extracts next to the archive; for example, /data/a.tar unpacks into /data.
       return deCompressFile( fileName, basePath );
    }//end deCompressFile method

   public boolean deCompressFile( String fileName, String deCompressPath ) {
       File srcFile = new File( fileName );
       File destFile = new File( deCompressPath );
       TarArchiveInputStream tais = null;
       try {
           tais = new TarArchiveInputStream( new FileInputStream( srcFile ) );
           // Errors from dearchive are rewrapped below as "10404" naming the archive.
           dearchive( destFile, tais );
       } catch (FileNotFoundException e) {
           throw new BaseException("10301",e,new Object[]{ srcFile.getPath() } );
       } catch ( Exception e ) {
           throw new BaseException("10404",e,new Object[]{ NAME, srcFile.getPath() } );
       } finally{
           if( null != tais ){
               try {
                // Always reached, so the input file is released after success or failure.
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
     * @param taos 压缩文件存储对象
     * @param basePath 父当录路径
     */
    private void archive( File srcFile, TarArchiveOutputStream taos, String basePath ) {
        // Non-directories, including paths that do not exist, go to archiveFile.
        if (srcFile.isDirectory()) {
            archiveDir( srcFile, taos, basePath );
        }else{
            archiveFile( srcFile, taos, basePath );
        }
    }//end archive method

    private void archiveDir( File dir, TarArchiveOutputStream taos, String basePath ){
        // A null result for an unreadable directory makes the length check throw, which the catch
        // turns into "10404".
        File[] files = dir.listFiles();
        try {
            // Only an empty directory gets an explicit entry, named with a trailing
            // SysDef.FILE_SP. Non-empty directories exist in the tar only through their children's
            // paths.
            if( files.length < 1){
                TarArchiveEntry entry = new TarArchiveEntry(basePath+dir.getName() + SysDef.FILE_SP);
                taos.putArchiveEntry(entry);
                taos.closeArchiveEntry();
            }
            for (File file : files) {
                // Each recursion appends the directory name and separator; for example,
                // root/sub/a.txt is stored under that relative name.
                archive( file, taos, basePath + dir.getName() + SysDef.FILE_SP);
            }
        } catch ( Exception e ) {
            throw new BaseException("10404",e,new Object[]{ NAME, dir.getPath() } );
        }
    }//end archiveDir method

    private void archiveFile( File file, TarArchiveOutputStream taos, String dir ) {
        BufferedInputStream bis = null;
        try {
            TarArchiveEntry entry = new TarArchiveEntry(dir+file.getName());
            // The tar header needs the size before the entry is opened, so it is taken from the
            // file length.
            entry.setSize(file.length());
            // GNU long-name mode lets entry names exceed the basic tar name field. It is set on
            // the shared stream, so it also covers every later entry, including empty-directory
            // entries.
            taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            taos.putArchiveEntry(entry);
            bis = new BufferedInputStream(new FileInputStream(file));
            int count;
            byte data[] = new byte[BUFFER];
            // Copies in BUFFER-sized chunks until the source is exhausted.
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
                // Closed in finally so the entry is finished even after a copy failure; an error
                // here is only printed.
                taos.closeArchiveEntry();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }//end archiveFile method

    private void dearchive( File destFile, TarArchiveInputStream tais ) {
        TarArchiveEntry entry = null;
        try {
            while ((entry = tais.getNextTarEntry()) != null) {
                // Target path formed from the destination path and the raw entry name.
                String dir = destFile.getPath() + File.separator + entry.getName();
                File dirFile = new File(dir);
                // Canonical comparison rejects names that resolve outside the destination, such as
                // ones with "..". Files extracted before such an entry remain.
                if( !isWithin( destFile, dirFile ) ){
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                // Invoked for each entry before it is created, whether it is a directory or a
                // file.
                FileTool.fileProber( dirFile );
                if (entry.isDirectory()) {
                    dirFile.mkdirs();
                } else {
                   // tais reads only within the current entry, so the copy stops at its end.
                   dearchiveFile( dirFile, tais );
                }
            }
        } catch (IOException e) {
            // Both catches report the parent of the destination rather than the destination
            // itself.
            throw new BaseException("10404",e,new Object[]{ NAME, destFile.getParent() } );
        } catch ( Exception e ) {
            throw new BaseException("10404",e,new Object[]{ NAME, destFile.getParent() } );
        }
    }//end dearchive method

    private static boolean isWithin( File base, File target ) throws IOException {
        // Canonical forms resolve ".." segments and symbolic links, so the prefix test compares
        // real locations.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Ensuring a trailing separator makes /data/outX fail for base /data/out, while
        // /data/out/x passes. The base itself also passes.
        String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
        return targetPath.equals( basePath ) || targetPath.startsWith( prefix );
    }

    private void dearchiveFile( File destFile, TarArchiveInputStream tais ) {
        BufferedOutputStream bos = null;
        try {
            // Opening truncates any existing file at this path.
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            int count;
            byte data[] = new byte[BUFFER];
            // -1 marks the end of the current tar entry.
            while ((count = tais.read(data, 0, BUFFER)) != -1) {
                bos.write(data, 0, count);
            }
        } catch (FileNotFoundException e) {
            // Raised when the target cannot be opened for writing.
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
