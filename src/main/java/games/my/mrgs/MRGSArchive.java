/*
 * Wraps one Serializable object and turns it into bytes with Java serialization. The static side
 * reads such bytes back. Both directions log and answer null on failure instead of throwing.
 */
package games.my.mrgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a serializable object tree (such as an MRGSMap) into bytes and back.
 */
public final class MRGSArchive {

    private final Serializable object;

    private MRGSArchive(Serializable object) {
        this.object = object;
    }

    public static MRGSArchive archiveWithObject(Serializable object) {
        return new MRGSArchive(object);
    }

    /**
     * Answers the archived bytes, or null when the object could not be written.
     */
    public byte[] encodeObject() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray is read, which flushes the serializer's buffered
        // data. An object that cannot be serialized raises NotSerializableException, an
        // IOException, and ends in the catch below. A null object is archived as well and reads
        // back as null.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            MRGSLog.error("MRGSArchive couldn't encode object", e);
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Answers the object stored by encodeObject, or null when the data is null or not an archive.
     */
    public static Object unarchiveObjectWithData(byte[] data) {
        if (data == null) {
            return null;
        }
        // Bytes that are not a serialization stream already fail in the constructor with an
        // IOException, which is caught here too. The caller must cast the result.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            MRGSLog.error("MRGSArchive couldn't decode object", e);
            return null;
        }
    }
}
