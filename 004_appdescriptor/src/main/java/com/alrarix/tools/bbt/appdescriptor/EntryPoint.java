/*
 * Declares a BaseContainer that is identified by a string id.
 */
package com.alrarix.tools.bbt.appdescriptor;

public interface EntryPoint extends BaseContainer {
    String getId();

    void setId(String value);
}
