package com.brarovia.tad.tools.qml.declarative.commands;

import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

/**
 * Addresses a packet: the service module it goes to, and the command name that is written before
 * its data (none for services that take their data alone).
 */
public final class JQCommand {

    public final JQUTFString module;

    public final JQAsciiString command;

    private JQCommand(JQUTFString module, JQAsciiString command) {
        this.module = module;
        this.command = command;
    }

    @Override
    public String toString() {
        // With a command this reads as the module, a space and the command. Without one it is the
        // module alone, and String.valueOf prints "null" for a null module.
        return this.command != null ? this.module + " " + this.command : String.valueOf(this.module);
    }

    public static JQCommand build(JQUTFString module, JQAsciiString command) {
        return new JQCommand(module, command);
    }

    public static JQCommand build(JQUTFString module) {
        return new JQCommand(module, null);
    }
}
