/*
 * Saves and restores the key bindings through one record in a MIDP record store. The record holds
 * a short row count, then a base key and a bound key short for each row. Loading only overwrites
 * the bound key of rows whose base key matches, so KeyMapCanvas.entries must already hold its
 * rows. Rows the record lacks keep their current binding.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the key map in the MIDP record store: one record of {baseKey, boundKey} pairs, one pair
 * a row of KeyMapCanvas.entries. Rows are matched by base key, not by index, since the optional
 * "Rotate" row shifts the indices between devices.
 */
public final class SettingsStore {

    /** Name of the record store that holds the key map */
    private static final String KEY_MAP_STORE = "keymap";

    /** Id of the one record in the store */
    private static final int KEY_MAP_RECORD = 1;

    /**
     * Writes every row's base key and bound key, replacing what was stored. The record store's
     * errors are caught here, as the callers declare none.
     */
    public static void saveKeyMap() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The count is the row count at save time; with 31 rows the record is 2 + 31 × 4 = 126
            // bytes.
            out.writeShort(KeyMapCanvas.entries.length);
            for (int i = 0; i < KeyMapCanvas.entries.length; i++) {
                // Each row is an Object[] whose [1] is a short[] of {baseKey, boundKey}.
                short[] keys = (short[]) ((Object[]) KeyMapCanvas.entries[i])[1];
                out.writeShort(keys[0]);
                out.writeShort(keys[1]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(KEY_MAP_STORE, true);
            try {
                // The first save adds the record, which takes id 1 in a new store; later saves
                // overwrite it in place.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(KEY_MAP_RECORD, data, 0, data.length);
                }
            } finally {
                // Closing in finally balances the open even when adding or setting the record
                // throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A failed save only prints the trace; the in-memory bindings stay in force but
            // unsaved.
            e.printStackTrace();
        }
    }

    /**
     * Puts the stored bindings back into the rows with their base keys; a stored base key that no
     * row has is passed over. Where nothing is stored yet, the defaults are rebuilt.
     */
    public static void loadKeyMap() {
        try {
            RecordStore store = RecordStore.openRecordStore(KEY_MAP_STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    // With no record, the rows are rebuilt as the defaults; the finally below
                    // still closes the store after this return.
                    KeyMapCanvas.buildEntries();
                    return;
                }
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(KEY_MAP_RECORD)));
                int count = in.readShort();
                for (int i = 0; i < count; i++) {
                    short baseKey = in.readShort();
                    short boundKey = in.readShort();
                    // There is no break: every row with this base key takes the binding, and a
                    // base key that no row has changes nothing.
                    for (int j = 0; j < KeyMapCanvas.entries.length; j++) {
                        short[] keys = (short[]) ((Object[]) KeyMapCanvas.entries[j])[1];
                        if (keys[0] == baseKey) {
                            keys[1] = boundKey;
                        }
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A read failure stops partway: rows already matched keep their stored bindings, and
            // the rest keep what they had.
            e.printStackTrace();
        }
    }
}
