/*
 * Static helpers over the MIDP RecordStore. Each call opens the store by name, performs one
 * operation and closes it again, and every exception becomes a return value: false, -1, or the
 * one-byte array {-1} for a read. One further helper opens a bundled resource as a
 * DataInputStream.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
	public static final boolean createStore(String name) {
		try {
			RecordStore r = RecordStore.openRecordStore(name, true);
			r.closeRecordStore();
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public static final boolean storeExists(String name) {
		try {
			RecordStore r = RecordStore.openRecordStore(name, false);
			r.closeRecordStore();
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public static final int appendRecord(String name, byte[] data) {
		int i = -1;
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(name, false);
			// addRecord returns the new record id, which stays -1 if the open or the add fails.
			i = r.addRecord(data, 0, data.length);
		}
		catch(Exception e) {
		}
		finally {
			close(r);
		}
		return i;
	}
	
	public static final boolean writeRecord(String name, int idx, byte[] data) {
		boolean r = false;
		RecordStore re = null;
		try {
			re = RecordStore.openRecordStore(name, false);
			re.setRecord(idx, data, 0, data.length);
			r = true;
		}
		catch(Exception e) {
		}
		finally {
			close(re);
		}
		return r;
	}
	
	public static final byte[] readRecord(String name, int idx) {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(name, false);
			byte[] b = new byte[r.getRecordSize(idx)];
			r.getRecord(idx, b, 0);
			return b;
		}
		catch(Exception e) {
		}
		finally {
			close(r);
		}
		// A caller that reads byte 0 of a failed read sees -1, which is nonzero, so a flag test
		// such as rec[0] != 0 treats a failed read as on.
		return new byte[] { -1 };
	}
	
	/**
	 * Exceptions are swallowed here, including the case where the open failed and r is still null.
	 */
	private static void close(RecordStore r) {
		try {
			r.closeRecordStore();
		}
		catch(Exception e) {
		}
	}
	
	public static final DataInputStream openResource(String s) {
		try {
			return new DataInputStream(s.getClass().getResourceAsStream(s));
		}
		catch(Exception e) { return null; }
	}
}
