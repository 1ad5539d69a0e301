/*
 * Callback that reports a status message as a single string.
 */
package com.ralsaro.roottoolcase;

public interface IDataStatus {
    void onStatusListner(String status);
}
