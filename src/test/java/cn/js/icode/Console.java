/*
 * Starts ConsoleStub once per JVM on the port of console.root, so several test classes share one
 * server.
 */
package cn.js.icode;

import cn.js.icode.common.CommonMPI;

import console.ConsoleStub;

import java.io.IOException;
import java.net.URI;

public class Console {
    private static boolean started = false;

    /**
     * 在 console.root 的端口启动控制台替身，一个 JVM 只启动一次
     */
    public static synchronized void start() throws IOException {
        if (!started) {
            // console.root must give an explicit port, since URI.getPort returns -1 otherwise.
            ConsoleStub.main(new String[]{String.valueOf(URI.create(CommonMPI.getConsoleRoot()).getPort())});
            started = true;
        }
    }
}
