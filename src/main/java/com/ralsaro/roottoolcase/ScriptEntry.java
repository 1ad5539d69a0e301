/*
 * Pairs a script's listed name with the file path delete removes.
 */
package com.ralsaro.roottoolcase;

public class ScriptEntry {
    String name;
    String path;
}
