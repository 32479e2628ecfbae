/*
 * Reads the console root address as the console.root key through Config.
 */
package cn.js.icode.common;

import cn.js.icode.common.config.Config;

public class CommonMPI {
    /**
     * 控制台根地址，以 / 结尾
     */
    public static String getConsoleRoot() {
        // Gives null when config.properties or the key is absent.
        return Config.getProperty("console.root");
    }
}
