/*
 * Loads /config.properties from the classpath once, as UTF-8, when the class is initialised. Every
 * lookup is then answered from that one shared table.
 */
package cn.js.icode.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class Config {
    private static Properties properties = new Properties();

    static {
        try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
            // Without the resource the table stays empty, so each lookup gives null.
            if (in != null) {
                properties.load(new InputStreamReader(in, "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
