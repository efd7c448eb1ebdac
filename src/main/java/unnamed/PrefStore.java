/*
 * Keeps key-value settings in a MIDP RecordStore. Record 1 holds the version string, record 2 a
 * 16-bit checksum and record 3 an index of UTF key and int record id pairs. Each value sits in its
 * own later record, found through the in-memory index. Every write stores the value, rewrites the
 * index for a new key, then recomputes the CRC-16 over record 3 onward so the next open can detect
 * damage. Reads fall back to the caller's default on a missing key, a wrong length or a read
 * failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PrefStore {
    
    /**
     * Booleans are one-byte records holding 'T' for true or 'F' for false.
     */
    public static final byte[] BOOL_VALUES = new byte[] {'T', 'F'};
    private String storeName;
    private String storedVersion = "";
    private String version = "";
    private RecordStore store = null;
    /**
     * Maps each key to an Integer record id. It is filled only when the constructor reaches status
     * 3.
     */
    private Hashtable index = null;

    public int status = -1;
	
	// 0 - new or reset
	// 1 - error
	// 2 - version
	// 3 - normal

	public PrefStore(String name, String version) {
		this.storeName = name;
		this.version = version;
		this.index = new Hashtable();

		try {
			if(this.store == null) {
				this.store = RecordStore.openRecordStore(name, true);
			}

			// On an empty store records 1, 2 and 3 are added in that order, so addRecord gives
			// them ids 1, 2 and 3. The index is empty and there is no data, so the checksum 0
			// matches on the next open.
			if(this.store.getNumRecords() == 0) {
				this.writeVersion();
				this.writeChecksum(0);
				this.writeIndex();
				this.status = 0;
			} else {
				this.storedVersion = this.readStoredVersion();
				// On a version mismatch the index stays empty and every read returns its default,
				// but the store itself is kept.
				if(!this.storedVersion.equals(version)) {
					this.status = 2;
				} else {
					int storedChecksum = this.readChecksum();
					int computedChecksum = this.computeChecksum();
					if(storedChecksum != computedChecksum) {
						// A checksum mismatch wipes all settings and starts again from an empty
						// store.
						this.reset();
						this.status = 0;
					} else {
						byte[] record;
						if((record = this.store.getRecord(3)) != null) {
							ByteArrayInputStream input = new ByteArrayInputStream(record);
							DataInputStream data = new DataInputStream(input);

							while(input.available() > 0) {
								String key = data.readUTF();
								int recordId = data.readInt();
								this.index.put(key, new Integer(recordId));
							}
						}

						this.status = 3;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, opening included, leaves status 1.
			this.status = 1;
		}

	}

	/**
	 * Deletes and recreates the store with the same header order as a new one. Exceptions are
	 * ignored.
	 */
	public final void reset() {
		if(this.store != null) {
			try {
				this.store.closeRecordStore();
				RecordStore.deleteRecordStore(this.storeName);
				this.index.clear();
				this.store = RecordStore.openRecordStore(this.storeName, true);
				this.writeVersion();
				this.writeChecksum(0);
				this.writeIndex();
			} catch (Exception e) {
				;
			}

		}
	}

	private String readStoredVersion() throws Exception {
		String result = "";
		byte[] record;
		if((record  = this.store.getRecord(1)) != null && record.length > 0) {
			result = new String(record);
		}

		return result;
	}

	private int readChecksum() throws Exception {
		byte[] record;
		// Little-endian: byte 0 is the low part and byte 1 the high part. The mask drops the sign
		// extension, so bytes 0x34 and 0x9A give 0x9A34.
		return (record = this.store.getRecord(2))[0] & 255 | record[1] << 8 & '\uff00';
	}

	private int computeChecksum() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		boolean hasData = false;

		// Joins records 3 up to the record count. Records with no data return null from getRecord
		// and are skipped. If all are empty the result is 0, the value written at creation.
		for(int recordId = 3; recordId <= this.store.getNumRecords(); ++recordId) {
			byte[] record;
			if((record = this.store.getRecord(recordId)) != null) {
				hasData = true;
				output.write(record);
			}
		}

		return !hasData?0:CodecUtils.crc16(output.toByteArray());
	}

	private void writeChecksum(int checksum) throws Exception {
		// Low byte first, the order readChecksum expects.
		byte[] bytes = new byte[] {(byte)checksum, (byte)(checksum >>> 8)};
		if(this.store.getNumRecords() >= 2) {
			this.store.setRecord(2, bytes, 0, bytes.length);
		} else {
			this.store.addRecord(bytes, 0, bytes.length);
		}

	}

	private void writeIndex() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(output);
		Enumeration keys = this.index.keys();

		// Hashtable order is arbitrary. The reader rebuilds a map, so the order of pairs doesn't
		// matter.
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			data.writeUTF(key);
			data.writeInt(((Integer)this.index.get(key)).intValue());
		}

		byte[] bytes = output.toByteArray();
		if(this.store.getNumRecords() >= 3) {
			this.store.setRecord(3, bytes, 0, bytes.length);
		} else {
			this.store.addRecord(bytes, 0, bytes.length);
		}

	}

	private void writeVersion() throws Exception {
		byte[] bytes = this.version.getBytes();
		if(this.store.getNumRecords() >= 1) {
			this.store.setRecord(1, bytes, 0, bytes.length);
		} else {
			this.store.addRecord(bytes, 0, bytes.length);
		}

		this.storedVersion = this.version;
	}
        
    public final int size() {
        try {
            if(this.store == null) {
                return 0;
            }

            // Counts stored values by leaving out the three header records.
            return this.store.getNumRecords() - 3;
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        byte value;
        // -1 marks an absent or unreadable value. Only single-byte records count.
        if((value = this.getByte(key, (byte)-1)) == -1) {
            return defaultValue;
        } else {
            return value == BOOL_VALUES[0];
        }
    }

    private byte getByte(String key, byte defaultValue) {
        Integer recordId;
        if((recordId = (Integer)this.index.get(key)) == null) {
            return defaultValue;
        } else {
            byte value = defaultValue;

            try {
                byte[] record;
                if((record = this.store.getRecord(recordId.intValue())) != null && record.length == 1) {
                    value = record[0];
                }
            } catch (RecordStoreException e) {
                ;
            }

            return value;
        }
    }

    public final int getInt(String key, int defaultValue) {
        int value = defaultValue;
        byte[] bytes;
        // Only 4-byte records are decoded. Any other length gives the default.
        if((bytes = this.getBytes(key, null)) != null && bytes.length == 4) {
            try {
                value = CodecUtils.fromBytesInt(bytes);
            } catch (IOException e) {
                ;
            }
        }

        return value;
    }

    public final String getString(String key, String defaultValue) {
        String value = defaultValue;
        byte[] bytes;
        if((bytes = this.getBytes(key, null)) != null) {
            try {
                value = CodecUtils.decodeUtf(bytes);
            } catch (IOException e) {
                ;
            }
        }

        return value;
    }

    public final byte[] getBytes(String key, byte[] defaultValue) {
        Integer recordId;
        if((recordId = (Integer)this.index.get(key)) == null) {
            return defaultValue;
        } else {
            byte[] value = defaultValue;

            try {
                value = this.store.getRecord(recordId.intValue());
            } catch (RecordStoreException e) {
                ;
            }

            return value;
        }
    }

    public final void putBoolean(String key, boolean value) {
        this.putByte(key, value? BOOL_VALUES[0] : BOOL_VALUES[1]);
    }

    private void putByte(String key, byte value) {
        Integer recordId = (Integer)this.index.get(key);
        byte[] bytes = new byte[] {value};

        try {
            if(recordId != null) {
                int id = recordId.intValue();
                this.store.setRecord(id, bytes, 0, bytes.length);
            } else {
                // A new key reserves the id from getNextRecordID before adding the record.
                // writeIndex replaces record 3 with setRecord instead of adding one, so the record
                // added next gets the reserved id.
                int nextRecordId = this.store.getNextRecordID();
                this.index.put(key, new Integer(nextRecordId));
                this.writeIndex();
                this.store.addRecord(bytes, 0, bytes.length);
            }

            // The checksum over all data is recomputed after each write. Any failure is swallowed.
            this.writeChecksum(this.computeChecksum());
        } catch (Exception e) {
            ;
        }
    }

    public final void putInt(String key, int value) {
        try {
            this.putBytes(key, CodecUtils.toBytesInt(value));
        } catch (IOException e) {
            ;
        }
    }

    public final void putString(String key, String value) {
        try {
            this.putBytes(key, CodecUtils.encodeUtf(value));
        } catch (IOException e) {
            ;
        }
    }

    public final void putBytes(String key, byte[] value) {
        Integer recordId = (Integer)this.index.get(key);

        try {
            if(recordId != null) {
                int id = recordId.intValue();
                this.store.setRecord(id, value, 0, value.length);
            } else {
                // Same id reservation as putByte: the index records the id before addRecord
                // assigns it.
                int nextRecordId = this.store.getNextRecordID();
                this.index.put(key, new Integer(nextRecordId));
                this.writeIndex();
                this.store.addRecord(value, 0, value.length);
            }

            this.writeChecksum(this.computeChecksum());
        } catch (Exception e) {
            ;
        }
    }

    public final void close() {
        try {
            if(this.store != null) {
                this.store.closeRecordStore();
                // status -1 marks the store closed.
                this.status = -1;
                this.store = null;
            }
        } catch (Exception e) {
            ;
        }

    }
}
