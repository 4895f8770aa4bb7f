/*
 * A callback with one method that takes no arguments and returns nothing.
 */
package com.lornelia.gyyjks.util;

public interface CallBack {
    void execute();
}
