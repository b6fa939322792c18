package com.tt.j2me.helper.framework;

import javax.microedition.rms.RecordStore;

/**
 * Text records over one RecordStore. RecordStore counts its opens, so opening the same store
 * twice needs two closes before it is really closed.
 */
public class RecordStoreHelper {
	private RecordStore store;

	public void open(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			System.out.println("Exception in opening store " + name + ": " + e);
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Exception in closing store: " + e);
		}
	}

	public boolean hasRecords() {
		try {
			return store.getNumRecords() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** All records as text, in record id order. */
	public String[] getRecords() {
		try {
			String[] records = new String[store.getNumRecords()];
			int found = 0;
			for (int id = 1; found < records.length && id < store.getNextRecordID(); id++) {
				String record = getRecord(id);
				if (record != null) {
					records[found++] = record;
				}
			}
			return records;
		} catch (Exception e) {
			return new String[0];
		}
	}

	/** The record as text, or null when there is no such record. */
	public String getRecord(int id) {
		try {
			byte[] data = store.getRecord(id);
			return data == null ? "" : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public int addRecord(String text) {
		try {
			byte[] data = text.getBytes("UTF-8");
			return store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			System.out.println("Exception in adding record: " + e);
			return -1;
		}
	}

	public void setRecord(int id, String text) {
		try {
			byte[] data = text.getBytes("UTF-8");
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			System.out.println("Exception in setting record " + id + ": " + e);
		}
	}
}
