/*
 * Maps annotated Java objects to and from the binary message format by reflection. serialize
 * dispatches on the runtime class. Wire types write their own bytes, and sets and lists write an
 * element count, then each element. Maps write twice the entry count, then key/value pairs, and
 * other objects write each JQType-annotated declared field in turn. deserialize reverses this: it
 * reads wire types directly; otherwise it builds an instance through its public no-argument
 * constructor and fills annotated fields in getDeclaredFields order. Both directions depend on
 * that same field order.
 */
package com.brarovia.tad.tools.qml.declarative.util;

import com.brarovia.tad.tools.qml.declarative.annotation.JQOptional;
import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQBool;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JQUtil {

    public static <T> T deserialize(ByteBuffer buffer, Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Clazz could not be null");
        }

        // Is primitive subtype?
        T primitiveSubtype = readPrimitiveSubtype(buffer, clazz);
        if (primitiveSubtype != null) {
            return primitiveSubtype;
        }

        T instance = null;
        try {
            // Try to find default Ctor.
            Constructor constructor = clazz.getConstructor();
            if (constructor != null) {
                constructor.setAccessible(true);
                instance = (T) constructor.newInstance();
            } else {
                instance = clazz.newInstance();
            }

            // Deserialize members.
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                JQType annotation = field.getAnnotation(JQType.class);
                if (annotation != null) {
                    // An optional field met when the buffer is empty stops reading, so it and
                    // every later field keep their constructor defaults.
                    if ((field.getAnnotation(JQOptional.class) != null)
                        && (buffer.remaining() == 0)) {
                        return instance;
                    }

                    // Get element type for iterables
                    Class subType = (annotation != null) ? annotation
                        .elementType() : field.getClass();

                    Class fieldClass = field.getType();
                    field.setAccessible(true);

                    if (fieldClass == Set.class) {
                        int size = JQUInt32.build(buffer).intValue();
                        // The capacity is capped at the remaining byte count, so a large count
                        // read from input does not preallocate a huge set.
                        Set set = new HashSet(initialCapacity(buffer, size));
                        for (int i = 0; i < size; i++) {
                            set.add(deserialize(buffer, subType));
                        }
                        field.set(instance, set);
                    } else if (fieldClass == List.class) {
                        int size = JQUInt32.build(buffer).intValue();
                        List list = new ArrayList(initialCapacity(buffer, size));
                        for (int i = 0; i < size; i++) {
                            list.add(deserialize(buffer, subType));
                        }
                        field.set(instance, list);
                    } else if (fieldClass == Map.class) {
                        // The prefix holds twice the entry count, matching serialize, so a prefix
                        // of 6 yields three pairs; keys and values are both read as elementType.
                        int size = JQUInt32.build(buffer).intValue() / 2;
                        Map map = new HashMap(initialCapacity(buffer, size));
                        for (int i = 0; i < size; i++) {
                            map.put(
                                deserialize(buffer, subType),
                                deserialize(buffer, subType));
                        }
                        field.set(instance, map);
                    } else if (fieldClass == JQAsciiString.class) {
                        field.set(instance, JQAsciiString.build(buffer));
                    } else if (fieldClass == JQUTFString.class) {
                        field.set(instance, JQUTFString.build(buffer));
                    } else if (fieldClass == JQUInt32.class) {
                        field.set(instance, JQUInt32.build(buffer));
                    } else if (fieldClass == JQUInt64.class) {
                        field.set(instance, JQUInt64.build(buffer));
                    } else if (fieldClass == JQBool.class) {
                        field.set(instance, JQBool.build(buffer));
                    } else {
                        // Nested objects are read as the annotation's elementType, not the
                        // declared field type, so such fields need elementType set to the nested
                        // class.
                        field.set(instance, deserialize(buffer, subType));
                    }
                }
            }
        } catch (Exception exception) {
            // Any reflection, buffer or parsing failure surfaces as IllegalStateException with the
            // cause attached.
            throw new IllegalStateException("Could not deserialize message",
                exception);
        }
        return instance;
    }

    public static void serialize(ByteBuffer buffer, Object value, Class type) {
        if (type == JQAsciiString.class) {
            buffer.put(((JQAsciiString) value).getBytes());
        } else if (type == JQUTFString.class) {
            buffer.put(((JQUTFString) value).getBytes());
        } else if (type == JQUInt32.class) {
            buffer.put(((JQUInt32) value).toBytes());
        } else if (type == JQUInt64.class) {
            buffer.put(((JQUInt64) value).toBytes());
        } else if (type == JQBool.class) {
            buffer.put(((JQBool) value).toBytes());
        } else if ((type == Set.class) || (type == HashSet.class)) {
            buffer.putInt(((Set) value).size());
            for (Object element : ((Set) value)) {
                serialize(buffer, element, element.getClass());
            }
        } else if ((type == List.class) || (type == ArrayList.class)) {
            buffer.putInt(((List) value).size());
            for (Object element : ((List) value)) {
                serialize(buffer, element, element.getClass());
            }
        } else if ((type == Map.class) || (type == HashMap.class)) {
            // For example, a map of two entries writes 4, then key1, value1, key2, value2.
            buffer.putInt(((Map) value).size() * 2);
            Iterator it = ((Map) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                serialize(buffer, pairs.getKey(), pairs.getKey().getClass());
                serialize(buffer, pairs.getValue(), pairs.getValue().getClass());
            }
        } else {
            // Fields are written in getDeclaredFields order, the same order deserialize reads them
            // in.
            Field[] fields = type.getDeclaredFields();
            for (Field field : fields) {
                try {
                    JQType annotation = field.getAnnotation(JQType.class);
                    if (annotation != null) {
                        field.setAccessible(true);
                        Object newValue = field.get(value);
                        // Dispatch uses the field value's runtime class, so nested objects recurse
                        // into that class's own annotated fields.
                        serialize(buffer, newValue, newValue.getClass());
                    }
                } catch (Exception exception) {
                    throw new IllegalStateException("Could not serialize field "
                        + field.getName() + " value " + value, exception);
                }
            }
        }
    }

    private static int initialCapacity(ByteBuffer buffer, int size) {
        // For example, a count of 1000 with 12 bytes remaining gives an initial capacity of 12.
        return Math.min(size, buffer.remaining());
    }

    /**
     * Returns null for any class other than the five wire types, which tells deserialize to
     * construct the object reflectively.
     */
    private static <T> T readPrimitiveSubtype(ByteBuffer buffer, Class<T> clazz) {
        T object = null;
        if (clazz == JQAsciiString.class) {
            object = (T) JQAsciiString.build(buffer);
        } else if (clazz == JQUTFString.class) {
            object = (T) JQUTFString.build(buffer);
        } else if (clazz == JQUInt32.class) {
            object = (T) JQUInt32.build(buffer);
        } else if (clazz == JQUInt64.class) {
            object = (T) JQUInt64.build(buffer);
        } else if (clazz == JQBool.class) {
            object = (T) JQBool.build(buffer);
        }
        return object;
    }
}
