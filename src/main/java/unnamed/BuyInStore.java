package unnamed;

/**
 * Persists buy-in and stake values using DataStoreFactory and PrefStore.
 * Reads stored values on demand or returns fallback defaults.
 */
public final class BuyInStore {

	// Prevent instantiation; this is a static utility class
	private BuyInStore() {
	}

	/**
	 * Null whenever no handle is open; every accessor opens the store, does one read or write,
	 * then closes it again.
	 */
	private static PrefStore store = null;

	// Opens the shared preference store and creates defaults when it is empty
	private static void openStore() throws Exception {
		if (store == null) {
			store = DataStoreFactory.createDataStore("m", 1, "1.2.0");
			// A status of 1 counts as a failed open; closing also resets store to null, so the
			// next call tries a fresh open.
			if (store.status == 1) {
				closeStore();
				throw new Exception("Error opening money store!");
			}
		}

		// This is checked on every open, so an empty store gets both defaults again before the
		// value is read.
		if (store.size() == 0) {
			initDefaults();
		}
	}

	// Closes the open preference store handle
	private static void closeStore() {
		if (store != null) {
			store.close();
			store = null;
		}
	}

	// Writes the initial buy-in and stake values into the store
	private static void initDefaults() {
		store.putInt("buyin", 100);
		store.putInt("stake", 100);
	}

	// Returns the stored buy-in value, or 100 when the store cannot be read
	public static int getBuyIn2() {
		// Preset so that any exception yields 100. If the read throws, closeStore is skipped and
		// the handle stays cached for the next call.
		int result = 100;
		try {
			openStore();
			result = store.getInt("buyin", 100);
			closeStore();

		} catch (Exception e) {
			DebugLog.addMessage("getBuyIn(): " + e.toString());
		}
		return result;
	}

	// Returns the stored stake value, or 100 when the store cannot be read
	public static int getStake2() {
		int result = 100;
		try {
			openStore();
			result = store.getInt("stake", 100);
			closeStore();

		} catch (Exception e) {
			DebugLog.addMessage("getStake(): " + e.toString());
		}
		return result;
	}

	// Saves a new buy-in value to the preference store
	public static void setBuyIn(int buyInValue) {
		try {
			openStore();
			store.putInt("buyin", buyInValue);
			closeStore();

		} catch (Exception e) {
			DebugLog.addMessage("storeBuyIn(): " + e.toString());
		}
	}

	// Saves a new stake value to the preference store
	public static void setStake(int stakeValue) {
		try {
			openStore();
			store.putInt("stake", stakeValue);
			closeStore();

		} catch (Exception e) {
			DebugLog.addMessage("storeStake(): " + e.toString());
		}
	}
}
