/*
 * A callback contract with a single no-argument run method and no result.
 */
package com.tellenor.dahab;

public interface Action {
    void run();
}
