/*
 * Converts an object graph to a byte array and back with Java object streams; the object and
 * everything it references must be Serializable.
 */
package com.intuit.spc.authorization.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns the secure data store into bytes and back, with plain Java serialization.
 */
public class SerializationUtility {

    public static byte[] serialize(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream's buffer into the byte stream, so it must come before
        // toByteArray.
        out.close();
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            // Empty or truncated input throws from the stream constructor or from readObject.
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
