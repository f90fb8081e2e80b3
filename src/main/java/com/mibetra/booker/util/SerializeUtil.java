/*
 * Converts an object graph to a byte array with ObjectOutputStream and rebuilds it with
 * ObjectInputStream. The object and everything it references must be Serializable, or serialize
 * fails with a wrapped IOException.
 */
package com.mibetra.booker.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of the messages that travel over the queue. Failures are thrown unchecked.
 */
public class SerializeUtil {

    public static byte[] serialize(Object object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The bytes are read only after try-with-resources has closed the stream, which flushes
        // buffered object data into bos.
        return bos.toByteArray();
    }

    public static Object deserialize(byte[] bytes) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
