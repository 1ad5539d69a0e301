/*
 * Plain record for a flashable item's path, display name and index, with a field-by-field copy
 * constructor.
 */
package com.ralsaro.roottoolcase;

public class FlashItem  {
    String path, name;
    int index;
    public FlashItem() {
    }

    public FlashItem(FlashItem other)
    {
        index = other.index;
        path = other.path;
        name = other.name;
    }

}
