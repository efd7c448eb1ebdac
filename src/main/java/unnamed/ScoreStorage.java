package unnamed;

/**
 * Base of StatsManager: the statistics counters of the current game mode and the record store that keeps them
 * ("stat" + gameMode, record "stat", version getStoreVersion()). start() opens the store and loads them.
 */
public abstract class ScoreStorage {
    /** the statistics counters (games, wins, losses, draws, points, ...; see StatsManager) */
    public int[] thresholds;
    public PrefStore recordStore;

    /**
     * Opens the store of the current game mode (a new or outdated one is emptied and gets the old statistics
     * through importStats()) and loads the counters from data, or from the store when data is null.
     */
    public final void start(GameMain game, byte[] data) {
        // The store of the previous game mode is closed before the new one opens.
        if (recordStore != null) {
            recordStore.close();
        }
        recordStore = DataStoreFactory.createDataStore("stat" + GameMain.gameMode, 1, getStoreVersion());
        if (recordStore.status != 3) {
            recordStore.reset();
            importStats();
        }
        // Given data takes precedence over the stored record; when the record is absent the
        // default null is passed, so applyState must accept null.
        applyState(data != null ? data : recordStore.getBytes("stat", null));
    }

    public final void writeData(byte[] data) {
        // Same record name that start() reads back.
        recordStore.putBytes("stat", data);
    }

    public abstract void applyState(byte[] data);

    public abstract void reset();

    public abstract String[] getLines();

    public abstract void recordResult(byte[] result);

    public abstract String getStoreVersion();

    public abstract void importStats();
}
