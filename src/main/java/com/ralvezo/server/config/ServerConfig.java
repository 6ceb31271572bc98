/*
 * Holds the server's settings as public static fields with built-in defaults and overwrites them
 * from properties files named by JVM system properties. loadConfig merges the "config" and "s3"
 * files and assigns matching fields by reflection. It then sets ROOT_DIR from the required
 * "webdir" property before calling CustomConfigManager. The getters parse the pipe-separated
 * mapping strings, so they see configured values only after loadConfig has run.
 */
package com.ralvezo.server.config;

import com.shinobiutil.util.CustomConfigManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerConfig {
    private static final Logger logger = LogManager.getLogger(ServerConfig.class);

    /**
     * Each public static field below is a setting. fillProperties overwrites it when the
     * properties hold a key with exactly the field's name, and otherwise the value given here
     * stays.
     */
    public static int HTTP_PORT = 7979;
    public static int UPLOADFILE_PORT = 9999;
    public static int WEBSOCKET_PORT = 8080;
    public static String ROOT_DIR = "D://home/devuser/Project/MachineLearning/shinobi/";

    public static String DOMAIN_MAPPING = "";
    public static String FILTER_MAPPING = "";

    public static String ROUTE_MAPPING = "";
    public static String UPLOAD_ROUTE_MAPPING = "";

    public static String API_MAPPING = "";
    public static String AUTHEN_API_MAPPING = "";

    public static long SESSION_TIMEOUT = 60000;
    public static String DEFAULT_PAGE = "intro.html";
    public static long FILE_CACHE_EXPIRED_TIME = 5000;

    public static boolean IS_SSL_ENABLE = false;

    public static String BROWSER_CACHE_CONTROL = "public, max-age=3600";
    public static String BROWSER_STATIC_CACHE_CONTROL = "public, max-age=31536000";
    public static String BROWSER_ETAG = "1";

    public static int MAX_POST_SIZE = 100 * 1024;
    public static int MAX_POST_FILE_SIZE = 5 * 1024 * 1024;

    public static String BUCKET_AK = "";
    public static String BUCKET_SK = "";
    public static String BUCKET_URL = "";
    public static String BUCKET_REGION = "";
    public static String BUCKET_AVATAR = "";
    public static String BUCKET_IMAGE = "";
    public static String BUCKET_FILE = "";
    public static String BUCKET_IMAGE_URL = "";
    public static String BUCKET_FILE_URL = "";

    public static boolean CHECK_AUTHORIZATION = false;

    public static String STARTUP_SERVICE = "";
    public static String LOCAL_STARTUP_SERVICE = "";
    public static boolean IS_STARTUP_SERVICE_ENABLED = false;

    public static String SERVER_HEADER = "Shinobi";

    private static Properties loadProperties(String configName) throws IOException {
        // The value of -Dconfig or -Ds3 is read as a file path. When it is unset, the method
        // returns null rather than an empty Properties.
        String configPath = System.getProperty(configName);
        if (configPath != null) {
            try (InputStream is = new FileInputStream(configPath)) {
                Properties props = new Properties();
                props.load(is);

                return props;
            }
        }
        return null;
    }

    public static void loadConfig() throws ClassNotFoundException, IllegalAccessException, IOException {
        Properties props = new Properties();
        Properties configProps = loadProperties("config");
        Properties s3Props = loadProperties("s3");

        // The s3 entries are added after the config entries, so a key present in both takes its s3
        // value.
        if (configProps != null)
            props.putAll(configProps);

        if (s3Props != null)
            props.putAll(s3Props);

        fillProperties(props);

        String webdirPath = System.getProperty("webdir");

        if (webdirPath == null) {
            throw new IllegalArgumentException("cannot find any webdir. Use -Dwebdir=webdirlocation");
        } else {
            // The path is normalised to end in "/", so "/srv/web" becomes "/srv/web/" and
            // "/srv/web/" stays as it is. An empty value throws StringIndexOutOfBoundsException
            // from substring.
            if ("/".equals(webdirPath.substring(webdirPath.length() - 1)))
                ROOT_DIR = webdirPath;
            else
                ROOT_DIR = webdirPath + "/";
        }

        // Runs last, after this class's fields and ROOT_DIR are set.
        CustomConfigManager.loadConfig();
    }

    public static void loadS3Config() throws IOException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException {
        // Reloads only the s3 file, and nothing changes when -Ds3 is unset.
        Properties s3Props = loadProperties("s3");

        if (s3Props != null)
            fillProperties(s3Props);
    }

    private static void fillProperties(Properties props) throws ClassNotFoundException, IllegalArgumentException, IllegalAccessException {
        // getFields returns only public fields, so the private logger is never touched. Unlike
        // ConfigManager, keys absent from props are skipped. Boolean.parseBoolean turns any value
        // other than "true", in any case, into false, and a non-numeric int or long value throws
        // NumberFormatException.
        Class<?> c = Class.forName("com.ralvezo.server.config.ServerConfig");
        for (Field field : c.getFields()) {
            String fieldname = field.getName();
            String fieldtype = field.getType().toString();
            String fieldvalue = null;
            if (props.get(fieldname) != null) {
                fieldvalue = String.valueOf(props.get(fieldname)).trim();

                logger.trace(fieldname + ":::" + fieldtype);
                switch (fieldtype) {
                case "class java.lang.String":
                    field.set(null, fieldvalue);
                    break;
                case "int":
                    field.set(null, Integer.parseInt(fieldvalue));
                    break;
                case "boolean":
                    field.set(null, Boolean.parseBoolean(fieldvalue));
                    break;
                case "long":
                    field.set(null, Long.parseLong(fieldvalue));
                    break;
                default:
                    field.set(null, fieldvalue);
                    break;
                }
            }
        }
    }

    public static String[] getFilters() {
        return getPropertiesList(FILTER_MAPPING);
    }

    public static String[] getStartupServices() {
        return getPropertiesList(STARTUP_SERVICE);
    }

    public static String[] getLocalStartupServices() {
        return getPropertiesList(LOCAL_STARTUP_SERVICE);
    }

    public static Map<String, String> getRoutes() {
        return getProperties(ROUTE_MAPPING);
    }

    public static Map<String, String> getApis() {
        return getProperties(API_MAPPING);
    }

    public static Map<String, String> getAuthenApis() {
        return getProperties(AUTHEN_API_MAPPING);
    }

    public static Map<String, String> getUploadRoutes() {
        return getProperties(UPLOAD_ROUTE_MAPPING);
    }

    /**
     * The argument to split is a regular expression, so the pipe is escaped. Items are not
     * trimmed, so "A | B" yields "A " and " B", and split drops trailing empty items.
     */
    private static String[] getPropertiesList(String itemprop) {
        if (itemprop == null || itemprop.trim().equals(""))
            return new String[0];

        return itemprop.split("\\|");
    }

    private static Map<String, String> getProperties(String itemprop) {
        // A new map is built on each call, so callers can change it without affecting the
        // settings.
        Map<String, String> result = new HashMap<String, String>();

        if (itemprop == null || itemprop.trim().equals(""))
            return result;

        String[] entries = itemprop.split("\\|");

        // each entry has the form key#value
        for (String item : entries) {
            // "user#com.x.UserApi|file#com.x.FileApi" maps user to com.x.UserApi and file to
            // com.x.FileApi. A repeated key keeps its last value, and text after a second "#" is
            // dropped. An entry without "#", including an empty one between two pipes, throws
            // ArrayIndexOutOfBoundsException.
            String[] pair = item.trim().split("#");
            result.put(pair[0].trim(), pair[1].trim());
        }

        return result;
    }

    private ServerConfig() {
        super();
    }

}
