/*
 * Looks a name up as an environment variable first, then as a JVM system property, and returns an
 * empty string rather than null when neither holds a value.
 */
package com.seltaza.starring.global;

/**
 * 环境变量工具类
 *
 */
public class EnvTool {
    /**
     * 获取指定环境变量的值或系统属性的值
     *
     * @param key 环境变量名或系统属性名
     * @return String 环境变量值或系统属性值
     */
    public static String getenv(String key) {
        String retval = System.getenv(key);

        // An environment variable set to the empty string counts as unset, so a system property of
        // the same name can still supply the value.
        if (null == retval || retval.length() == 0) {
            retval = System.getProperty(key);

            if (null == retval) {
                return "";
            }
        }

        return retval;
    }
}
