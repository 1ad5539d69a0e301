/*
 * Holds an index, path and name; the copy constructor copies all three fields.
 */
package com.ralsaro.roottoolcase;

public class ConfigRecord{
    int index;
    String path, name;

    public ConfigRecord(){
    }

    public ConfigRecord(ConfigRecord config){
        this.index=config.index;
        this.path=config.path;
        this.name=config.name;
    }
}
