package com.galvedor;

/**
 * Build-wide settings. VERSION_BUILD is the tool's version as shown in the banner, and is kept
 * the same as the version in pom.xml.
 */
public class SystemConfig {

    public static final String VERSION_BUILD = "1.0.0";
}
