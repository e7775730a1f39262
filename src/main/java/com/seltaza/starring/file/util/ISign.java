package com.seltaza.starring.file.util;

import java.io.File;

/**
 * 当前类的功能描述：签名接口签名类需要实现此接口
 *
 */
public interface ISign
{
    /**
     * 签名算法。
     * 
     * @param file 待签名文件。
     * @return 签名结果。
     */
    public String sign(File file);
}
