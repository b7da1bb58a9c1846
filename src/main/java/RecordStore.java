/*
 * Keeps string key and value pairs in memory and stores them as one serialized record in an RMS
 * record store. open creates the store if needed and reads record 1, if present, into the static
 * table; put changes the table, and close writes the whole table back before closing the store, so
 * open must come before put and close. Because the table is static and replaced on each open, the
 * static getters need no instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Key and value strings kept as one record in the MIDP record store of the given name. The
 * store opened last is the one that get and getInt read.
 */
public final class RecordStore {
    /**
     * Shared by every instance; open assigns a new table instead of clearing this one.
     */
    private static Hashtable values = new Hashtable();
    private javax.microedition.rms.RecordStore store;
    private boolean changed;

    public final void open(String name) throws Exception {
        this.store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        values = new Hashtable();
        if (this.store.getNumRecords() > 0) {
            // Record 1 holds an int count followed by that many UTF key and value pairs, the same
            // layout close writes.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
            for (int count = in.readInt(); count > 0; count--) {
                values.put(in.readUTF(), in.readUTF());
            }
        }
    }

    public final void put(String key, String value) {
        values.put(key, value);
        this.changed = true;
    }

    /**
     * Writes the values back only when put was called since open.
     */
    public final void close() throws Exception {
        if (this.changed) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) values.get(key));
            }
            byte[] data = bytes.toByteArray();
            // Record IDs in a new store start at 1, so the first addRecord creates the record that
            // open and setRecord use later.
            if (this.store.getNumRecords() > 0) {
                this.store.setRecord(1, data, 0, data.length);
            } else {
                this.store.addRecord(data, 0, data.length);
            }
        }
        this.store.closeRecordStore();
    }

    public static String get(String key) {
        return (String) values.get(key);
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        // Only a missing key falls back to defaultValue; a stored value that is not a decimal int
        // makes parseInt throw NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
