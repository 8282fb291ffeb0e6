/*
 * Holds a version label, a compile-time constant joined from string literals.
 */
package com.cylalix.yifubao.api;

public class ToolVersion {

    public static final String TOOL_VERSION = "V" + "1.00" + ".00" + ".R3799";
}
