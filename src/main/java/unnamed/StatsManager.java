/*
 * Keeps per-mode game statistics in the inherited thresholds array and stores them as a byte
 * record through writeData. Modes 1 and 4 use five ints, mode 2 uses ten (white counters, then
 * black), and mode 3 uses five ints plus a long at index 5. applyState sizes and fills the array,
 * so it must run before reset, recordResult or getLines. Every update is saved at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class StatsManager extends ScoreStorage implements GameOptions {
   /**
    * The array is always reallocated for the current mode, so without data all counters start at
    * zero. Truncated data ends in an EOFException, which is swallowed and leaves the remaining
    * counters at zero.
    */
   public final void applyState(byte[] data) {
      // index of the last counter stored as an int
      int lastIndex = 4;
      switch(GameMain.gameMode) {
      case 1:
      case 4:
         thresholds = new int[5];
         break;
      case 2:
         lastIndex = 9;
         thresholds = new int[lastIndex + 1];
         break;
      case 3:
         thresholds = new int[6];
      }

      if(data != null && data.length > 0) {
         DataInputStream dataIn = null;
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
         dataIn = new DataInputStream(byteIn);

         try {
            for(int i = 0; i <= lastIndex; ++i) {
               thresholds[i] = dataIn.readInt();
            }

            if(GameMain.gameMode == 3) {
               // The stored long is narrowed to an int.
               thresholds[5] = (int)dataIn.readLong();
            }

            dataIn.close();
            byteIn.close();
         } catch (IOException e) {
            ;
         }
      }

   }

   /**
    * Depends on applyState having sized the array for the same mode.
    */
   public final void reset() {
      int lastIndex = 4;
      switch(GameMain.gameMode) {
      case 2:
         lastIndex = 9;
         break;
      case 3:
         lastIndex = 5;
      }

      for(int i = 0; i <= lastIndex; ++i) {
         thresholds[i] = 0;
      }

      this.saveStats();
   }

   /**
    * Each line is "label|value". Mode 2 gives 13 lines: a white header, five white lines, a blank,
    * a black header and five black lines. Mode 3 gives six lines, and other modes give five.
    */
   public final String[] getLines() {
      // next line to fill
      int index = 0;
      String[] lines;
      switch(GameMain.gameMode) {
      case 3:
         lines = new String[6];
         break;
      case 2:
         lines = new String[13];
         lines[index++] = Strings.lookup("white") + "| ";
         break;
      default:
         lines = new String[5];
      }

      lines[index++] = Strings.lookup("s_g_amount") + "|" + thresholds[0];
      lines[index++] = Strings.lookup("s_win") + "|" + thresholds[1];
      lines[index++] = Strings.lookup("s_loose") + "|" + thresholds[2];
      lines[index++] = Strings.lookup("s_draw") + "|" + thresholds[3];
      if(GameMain.gameMode == 3) {
         lines[index++] = Strings.lookup("s_rating") + "|" + thresholds[4];
      } else {
         lines[index++] = Strings.lookup("s_points") + "|" + thresholds[4];
      }

      if(GameMain.gameMode == 2) {
         lines[index++] = " | ";
         lines[index++] = Strings.lookup("black") + "| ";
         lines[index++] = Strings.lookup("s_g_amount") + "|" + thresholds[5];
         lines[index++] = Strings.lookup("s_win") + "|" + thresholds[6];
         lines[index++] = Strings.lookup("s_loose") + "|" + thresholds[7];
         lines[index++] = Strings.lookup("s_draw") + "|" + thresholds[8];
         lines[index++] = Strings.lookup("s_points") + "|" + thresholds[9];
      } else if(GameMain.gameMode == 3) {
         lines[index++] = Strings.lookup("jm_total") + "|" + thresholds[5];
      }

      return lines;
   }

   /**
    * Mirrors the layout read by applyState, including mode 3's long at index 5. If serialization
    * fails, nothing is written, and write failures are only logged.
    */
   private void saveStats() {
      byte[] data = null;
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);

      try {
         int lastIndex = 4;
         switch(GameMain.gameMode) {
         case 2:
            lastIndex = 9;
            break;
         case 3:
            lastIndex = 4;
         }

         for(int i = 0; i <= lastIndex; ++i) {
            dataOut.writeInt(thresholds[i]);
         }

         if(GameMain.gameMode == 3) {
            dataOut.writeLong(thresholds[5]);
         }

         data = byteOut.toByteArray();
         dataOut.close();
         byteOut.close();
      } catch (IOException e) {
         DebugLog.addMessage("saveStatistics(): " + e.toString());
      }

      try {
         if(data != null) {
            this.writeData(data);
         }

      } catch (Exception e) {
         DebugLog.addMessage("2.saveStatistics(): can't save!" + e.toString());
      }
   }

   /**
    * result[0] is -1 for a draw, or 0 or 1. Every call counts a game, and where the code
    * recomputes it, thresholds[4] becomes wins minus losses. For example, 3 wins and 1 loss give
    * 2.
    */
   public final void recordResult(byte[] result) {
      byte outcome = result[0];
      int localSide = 0;
      if(((ChessGameCanvas)GameMain.instance).localIsBlack) {
         localSide = 1;
      }

      ++thresholds[0];
      switch(outcome) {
      case -1:
         ++thresholds[3];
         if(GameMain.gameMode == 2) {
            ++thresholds[5];
            ++thresholds[8];
         }
         break;
      case 0:
         // && binds tighter than ||, so modes 1 and 2 always count a win here, while mode 4 counts
         // one only when the local side is white (localSide 0) and a loss otherwise.
         if(GameMain.gameMode == 1 || GameMain.gameMode == 2 || GameMain.gameMode == 4 && outcome == localSide) {
            ++thresholds[1];
         } else if(GameMain.gameMode == 4) {
            ++thresholds[2];
         }

         thresholds[4] = thresholds[1] - thresholds[2];
         if(GameMain.gameMode == 2) {
            ++thresholds[5];
            ++thresholds[7];
            thresholds[9] = thresholds[6] - thresholds[7];
         }
         break;
      case 1:
         // In mode 1 outcome 1 is a loss. In mode 4 it is a loss when local is white and a win
         // when local is black.
         if(GameMain.gameMode == 1 || GameMain.gameMode == 4 && outcome != localSide) {
            ++thresholds[2];
         } else if(GameMain.gameMode == 4 && outcome == localSide) {
            ++thresholds[1];
         }

         thresholds[4] = thresholds[1] - thresholds[2];
         if(GameMain.gameMode == 2) {
            ++thresholds[5];
            ++thresholds[2];
            ++thresholds[6];
            thresholds[9] = thresholds[6] - thresholds[7];
            thresholds[4] = thresholds[1] - thresholds[2];
         }
      }

      this.saveStats();
   }

   public final String getStoreVersion() {
      return "1.3.0";
   }

   /**
    * Mode 3 returns without importing. Other modes copy record 3 of their old store into the
    * "stat" key and then delete that store. Any exception, for example a missing store, ends the
    * import silently.
    */
   public final void importStats() {
      try {
         // imports statistics from the old record store and deletes that store
         String storeName = "mc_stat_s";
         switch(GameMain.gameMode) {
         case 2:
            storeName = "mc_stat_hs";
            break;
         case 3:
            return;
         case 4:
            storeName = "mc_stat_bt";
         }

         RecordStore oldStore;
         if((oldStore = RecordStore.openRecordStore(storeName, false)).getNumRecords() > 0) {
            recordStore.putBytes("stat", oldStore.getRecord(3));
         }

         oldStore.closeRecordStore();
         RecordStore.deleteRecordStore(storeName);
         DebugLog.addMessage("Statistics for " + storeName + " has been imported...");
      } catch (Exception e) {
         ;
      }

   }
}
