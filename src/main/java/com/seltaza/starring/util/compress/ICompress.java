package com.seltaza.starring.util.compress;

import java.io.File;

/**
 * CompressFactory creates implementations by reflection, so each needs a public no-argument
 * constructor and a class name ending in "Compress" in this package. The Jar and Tar
 * implementations report failure by throwing BaseException, so their boolean results are true
 * whenever they return.
 */
public interface ICompress {
    /**
     * compress file.
     * 
     * @param strFileName source file path
     * @param isDelete delete source file
     * @return boolean true or false
     */
    boolean compressFile( String strFileName, boolean isDelete );

    /**
     * compress file.
     * 
     * @param file source File
     * @return boolean true or false
     */
    boolean compressFile( File file );

    /**
     * compress file.
     * 
     * @param file source File
     * @param compressFileName compress file FilePath + FileName
     * @return boolean true or false
     */
    boolean compressFile( File file, String compressFileName );

    byte[] compressByte( byte[] data );

    /**
     *  compress files.
     * @param fileNames source files path
     * @param compressFileName compress file FilePath + FileName
     * @return boolean true or false
     */
    boolean compressFiles( String[] fileNames, String compressFileName );

    /**
     * de compress file.
     * @param fileName file FilePath + FileName
     * @return boolean true or false
     */
    boolean deCompressFile( String fileName );

    /**
     * de compress file.
     * 
     * @param fileName source file FilePath + FileName
     * @param deCompressPath de compress path
     * @return boolean true or false
     */
    boolean deCompressFile( String fileName, String deCompressPath );

    byte[] deCompressByte( byte[] data );
}
