/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar;

import java.util.List;

/** A manifest section: attributes between blank lines; its name is their common name prefix. */
public interface ISection {
    String getName();

    List<IAttribute> getAttributes();

    IAttribute getAttribute(String name);

    void setAttributeValue(String name, String value);
}
