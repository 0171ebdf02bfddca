/*
 * Holds one shared protocol string, which stays null until something assigns it.
 */
package com.zalvedor.core;

public class ProtocolHolder {

    public static String protocol;
}
