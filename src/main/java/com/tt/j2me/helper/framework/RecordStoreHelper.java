package com.tt.j2me.helper.framework;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Text records over one RecordStore. Opens are counted as RecordStore's are: a store opened
 * twice stays open until it is closed twice. The count is kept here, by store name, because a
 * host may hand out a new, separately closed RecordStore on each open.
 */
public class RecordStoreHelper {
	/**
	 * Both tables are keyed by store name and always changed together under the openStores lock,
	 * so each name maps to one RecordStore and its open count.
	 */
	private static final Hashtable openStores = new Hashtable();
	private static final Hashtable openCounts = new Hashtable();
	private RecordStore store;
	private String name;

	public void open(String name) {
		synchronized (openStores) {
			try {
				this.name = name;
				store = (RecordStore) openStores.get(name);
				if (store == null) {
					store = RecordStore.openRecordStore(name, true);
					openStores.put(name, store);
					// The count starts at 0 so that the increment below gives a new store a count
					// of 1.
					openCounts.put(name, new Integer(0));
				}
				openCounts.put(name, new Integer(((Integer) openCounts.get(name)).intValue() + 1));
			} catch (Exception e) {
				System.out.println("Exception in opening store " + name + ": " + e);
			}
		}
	}

	public void close() {
		synchronized (openStores) {
			// Without a count, because this helper was never opened or its open failed, close does
			// nothing.
			Integer count = (Integer) openCounts.get(name);
			if (count == null) {
				return;
			}
			if (count.intValue() > 1) {
				openCounts.put(name, new Integer(count.intValue() - 1));
				return;
			}
			// The last close removes both entries before closing, so a later open makes a new
			// RecordStore.
			openCounts.remove(name);
			openStores.remove(name);
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				System.out.println("Exception in closing store: " + e);
			}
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
			// Record ids start at 1 and deleted ids leave gaps. The scan runs up to
			// getNextRecordID and stops once getNumRecords records are found. For example, ids 1
			// and 3 with 2 deleted give two entries.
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
			// A record with no data reads as "", which keeps it apart from a missing record, which
			// gives null.
			return data == null ? "" : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public int addRecord(String text) {
		try {
			byte[] data = text.getBytes("UTF-8");
			// Returns the new record's id, or -1 when the add fails.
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
