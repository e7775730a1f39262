package com.seltaza.starring.util.compress;

/**
 * zip 格式压缩/解压(CompressFactory 代码 "Z")：jar 即 zip 格式，压缩与解压沿用 JarCompress
 */
public class ZipCompress extends JarCompress {
}
