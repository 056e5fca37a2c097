/*
 * Lets a component hand out its shared Helper instance.
 */
package com.galtatec.android;

public interface HelperContext {
    public Helper getHelper();
}
