/*
 * Models the control message exchanged with the declarative debug server: a message type, a
 * protocol version and a list of service module names. Outgoing messages are built from module
 * names with type 0 and version 1. Incoming ones are read field by field from a ByteBuffer through
 * JQUtil, and the version is present only when the type is 0.
 */
package com.brarovia.tad.tools.qml.declarative.datastructures;

import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Class represents Declarative server control messages carrying a type, a protocol version
 * and the list of service modules.
 */
public final class JQDeclarativeServerModules {
    public final static JQUTFString DEBUGGER_MODULE = JQUTFString.build("JSDebugger");
    public final static JQUTFString PROFILER_MODULE = JQUTFString.build("CanvasFrameRate");
    public final static JQUTFString INJECTION_MODULE = JQUTFString.build("QDeclarativeEngine"); 

    /**
     * The default message asks the server for the debugger module alone.
     */
    public final static JQDeclarativeServerModules DEFAULT = new JQDeclarativeServerModules(0, 1, new JQUTFString[]{DEBUGGER_MODULE});
    
    @JQType(elementType = JQUInt32.class)
    public JQUInt32 type;
    
    @JQType(elementType = JQUInt32.class)
    public JQUInt32 protocolversion;

    @JQType(elementType = JQUTFString.class)
    public List<JQUTFString> modules;
    
    public JQDeclarativeServerModules() {
    }

    /**
     * Copies the array elements into a fresh list, so later changes to the caller's array do not
     * reach this message.
     */
    private JQDeclarativeServerModules(int type, int protocolversion, final JQUTFString modules[]) {
        this.type = JQUInt32.build(type);
        this.protocolversion = JQUInt32.build(protocolversion);
        this.modules = new ArrayList<JQUTFString>();
        for (JQUTFString m : modules) {
            this.modules.add(m);
        }
    }

    public static JQDeclarativeServerModules build(List<JQUTFString> modules) {
        return new JQDeclarativeServerModules(0, 1, modules.toArray(new JQUTFString[modules.size()]));
    }
    
    public static JQDeclarativeServerModules build(JQUTFString[] modules)
    {
        return new JQDeclarativeServerModules(0, 1, modules);
    }
    
    public static JQDeclarativeServerModules build(final ByteBuffer buffer) {
        JQDeclarativeServerModules m = new JQDeclarativeServerModules();
        m.type = JQUtil.deserialize(buffer, JQUInt32.class);
        // Only type 0 carries a protocol version. For any other type, protocolversion stays null
        // and the module list follows directly after the type.
        if (m.type.intValue() == 0) {
            m.protocolversion = JQUtil.deserialize(buffer, JQUInt32.class);
        }
        // The list is read through the ModuleList wrapper, whose annotated field gives deserialize
        // the element type of the list.
        m.modules = JQUtil.deserialize(buffer, ModuleList.class).modules;
        return m;
    }

    private static class ModuleList {
        @JQType(elementType = JQUTFString.class)
        public List<JQUTFString> modules;

        public ModuleList() {
        }
    }
}
