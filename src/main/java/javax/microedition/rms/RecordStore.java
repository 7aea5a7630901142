package javax.microedition.rms;

import com.jalrorel.sdk.android.AppCtrl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A named store of byte records, kept as one file per store in the application's files
 * directory. Record ids start at 1 in the order the records were added.
 */
public class RecordStore {
	/**
	 * One lock shared by all stores, so reads, appends and deletes in this class never interleave.
	 */
	private static final Object lock = new Object();

	private final File file;
	private final Vector records = new Vector();

	private RecordStore(File file) {
		this.file = file;
	}

	private static File fileFor(String name) {
		final File dir = new File(AppCtrl.context.getFilesDir(), "rms");
		dir.mkdirs();
		final StringBuffer hex = new StringBuffer("rs_");
		// Uses the platform default charset; the hex spelling turns any name into a valid file
		// name.
		final byte[] bytes = name.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			// Two lowercase hex digits per byte: | 0x100 forces three digits and substring drops
			// the leading 1, so 0x0a gives "10a" and then "0a".
			hex.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		return new File(dir, hex.toString());
	}

	/**
	 * @throws FileNotFoundException
	 *             when there is no such store and createIfNecessary is false
	 */
	public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws IOException {
		synchronized (lock) {
			final RecordStore rs = new RecordStore(fileFor(name));
			if (rs.file.exists()) {
				final DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
				try {
					while (true) {
						// Each record is a 4-byte big-endian length followed by its bytes. EOF
						// ends the loop, so a last record cut short is dropped.
						final byte[] record = new byte[in.readInt()];
						in.readFully(record);
						rs.records.addElement(record);
					}
				} catch (EOFException eof) {
				} finally {
					in.close();
				}
			} else if (createIfNecessary) {
				// Creates an empty file, so a later open with createIfNecessary false finds the
				// store.
				new FileOutputStream(rs.file).close();
			} else {
				throw new FileNotFoundException(name);
			}
			return rs;
		}
	}

	/**
	 * @throws FileNotFoundException
	 *             when there is no such store
	 */
	public static void deleteRecordStore(String name) throws IOException {
		synchronized (lock) {
			if (!fileFor(name).delete()) {
				throw new FileNotFoundException(name);
			}
		}
	}

	/**
	 * @return the id of the new record
	 */
	public int addRecord(byte[] data, int offset, int numBytes) throws IOException {
		synchronized (lock) {
			final byte[] record = new byte[numBytes];
			System.arraycopy(data, offset, record, 0, numBytes);
			// Length prefix and data are built first and then appended in a single write.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream(numBytes + 4);
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(numBytes);
			out.write(record);
			final FileOutputStream fos = new FileOutputStream(file, true);
			try {
				fos.write(bytes.toByteArray());
			} finally {
				fos.close();
			}
			records.addElement(record);
			// Ids are positions plus 1, so the new record's id is the count.
			return records.size();
		}
	}

	/**
	 * @return a copy of the record
	 * @throws IOException
	 *             when there is no record with this id
	 */
	public byte[] getRecord(int recordId) throws IOException {
		synchronized (lock) {
			if (recordId < 1 || recordId > records.size()) {
				throw new IOException("no record " + recordId);
			}
			// A copy, so callers cannot change the stored record.
			return ((byte[]) records.elementAt(recordId - 1)).clone();
		}
	}

	public void closeRecordStore() {
	}
}
