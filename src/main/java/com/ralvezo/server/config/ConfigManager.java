/*
 * Copies values from a properties file into the public static fields of a class loaded by name,
 * converting each value to the field's declared type.
 */
package com.ralvezo.server.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigManager {
    private static final Logger logger = LogManager.getLogger(ConfigManager.class);

    public static void loadConfig() throws ClassNotFoundException,
            FileNotFoundException, NumberFormatException,
            IllegalArgumentException, IllegalAccessException {

        InputStream is = new FileInputStream("");
        Properties props = new Properties();
        // A failure while loading is printed and not rethrown, so the field loop still runs with
        // whatever properties were read.
        try {
            props.load(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Class<?> c = Class.forName("com.gbsofts.gbadapter.config.AdapterConfig");
        // field.set(null, ...) works only on static fields, and an instance field here would throw
        // NullPointerException.
        for (Field field : c.getFields()) {
            String fieldname = field.getName();
            String fieldtype = field.getType().toString();
            logger.trace(fieldname + ":::" + fieldtype);
            // Class.toString gives "int", "long" or "boolean" for primitives and "class
            // java.lang.String" for String, which is what the cases match. A missing key becomes
            // the text "null" through String.valueOf, so String fields receive "null" and numeric
            // fields throw NumberFormatException.
            switch (fieldtype) {
            case "class java.lang.String":
                field.set(null, String.valueOf(props.get(fieldname)).trim());
                break;
            case "int":
                field.set(null, Integer.parseInt(String.valueOf(props
                        .get(fieldname)).trim()));
                break;
            case "boolean":
                field.set(null, Boolean.parseBoolean(String.valueOf(
                        props.get(fieldname)).trim()));
                break;
            case "long":
                field.set(null, Long.parseLong(String.valueOf(props.get(
                        fieldname)).trim()));
                break;
            default:
                field.set(null, String.valueOf(props.get(fieldname)).trim());
                break;
            }
        }
    }

    private ConfigManager() {
        super();
    }

}
