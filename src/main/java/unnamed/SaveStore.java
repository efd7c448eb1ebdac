/*
 * Stores serialized games under keys "s" plus the slot number, in a store chosen by game mode.
 * Each method picks the store name, opens it with the subclass version, reads or writes, and
 * closes it again. Subclasses supply the serialize and deserialize pair and the version string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class SaveStore
  implements ColorPalette
{
  public static int slot;
  private static String storeName = "";
  private static PrefStore store = null;
  
  public final void writeSlot(byte[] data)
  {
    selectStore();
    store = DataStoreFactory.createDataStore(storeName, 1, getVersion());
    store.putBytes("s" + slot, data);
    store.close();
  }
  
  public static void selectStore()
  {
    // Modes not listed, such as 3, keep the name from the previous call, which starts empty.
    switch (GameMain.gameMode)
    {
    case 1: 
      storeName = "sg_s";
      break;
    case 2: 
      storeName = "sg_hs";
      break;
    case 4: 
      storeName = "sg_bt";
    }
  }
  
  public final byte[] autoSaveData()
  {
    selectStore();
    // Autosave always targets slot 5 and only returns the bytes; since slot is static, a later
    // writeSlot stores them there.
    slot = 5;
    return serialize();
  }
  
  public abstract byte[] serialize();
  
  public abstract void deserialize(byte[] data);
  
  public abstract String getVersion();
  
  public final byte[] readSlot(int index)
  {
    selectStore();
    store = DataStoreFactory.createDataStore(storeName, 1, getVersion());
    byte[] data = store.getBytes("s" + index, null);
    store.close();
    return data;
  }
  
  public final boolean hasSlot(int index)
  {
    selectStore();
    store = DataStoreFactory.createDataStore(storeName, 1, getVersion());
    byte[] data = store.getBytes("s" + index, null);
    store.close();
    return data != null;
  }
  
  public final boolean hasSaves()
  {
    selectStore();
    int i = (store = DataStoreFactory.createDataStore(storeName, 1, getVersion())).size();
    store.close();
    return i > 0;
  }
  
  public final String readVersion(int index)
  {
    byte[] data = readSlot(index);
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(data);
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
    String str = "";
    try
    {
      // When the first string is the current version or the legacy marker, the next string is
      // returned, which GameSaveData writes as the save date; otherwise the first string itself is
      // returned.
      if (!(str = CodecUtils.readString(localDataInputStream)).equals(getVersion()) && !str.equals("...some old version...")) {
        return str;
      }
      return CodecUtils.readString(localDataInputStream);
    }
    catch (IOException localIOException) {}
    // If reading fails, whatever was read so far is returned, or an empty string if the first read
    // failed.
    return str;
  }
}
