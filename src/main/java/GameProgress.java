/*
 * Keeps one shared copy of the game's settings, player names, per-level checkpoint times and high
 * score tables, and mirrors it to the "ALPINESTORE" record store. getInstance builds it on first
 * use, and construction runs load, which reads every field in a fixed order; if no input is
 * returned or a read fails, resetDefaults regenerates the tables and writes them out. save writes
 * the same fields in the same order as one record, so a field added to load or save must be added
 * to the other at the same position.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** 
 * Global progress record store that controls game progress across
 * all game levels. 
 */
public final class GameProgress {
   // I. Game Data -- Persistient
   // ________________________________________________________________
   private static GameProgress instance = null;
   public boolean soundEnabled = true;
   public int volume = 3;
   public int language = -1;
   public boolean vibrationEnabled = true;
   /**
    * Both are reset by resetDefaults and stored between the play counters and the high score
    * table.
    */
   int lastUnlockedRace = 1;
   int cupsWon = 0;
   
   // Player Data
   String playerNames[] = new String[4];
   /**
    * One-element array holding the single default name, stored after the high score table.
    */
   String defaultName[] = new String[1];
   public boolean nameEntryPending = true;
   
   // Time stats for all the races.
   public long[][] levelTimes;
      
   // High Score Entries
   public String highScoreNames[][] = new String[11][10];
   /**
    * Eleven levels by ten ranks; load and save walk levels by highScoreNames.length and ranks by
    * the literal 10, so both sizes must stay in step with these arrays.
    */
   public long highScoreTimes[][] = new long[11][10];   
   
   // Game Time Stats
   public int launchCount  = 0;
   public long playTime = 0;
   
   // Hint Menu
   public boolean hintsEnabled = true;
   
   /**
    * Fourteen names, so the ten picked per level in resetDefaults can all be distinct.
    */
   private static String[] defaultNames = { "ACE", "BLIZZ", "CARVER", "DASH", "EDGE", "FLAKE",
                                            "GLIDE", "POWDER", "ICICLE", "JUMPER", "KTX", "SLOPE", 
                                            "MOGUL", "FROST" };

   // Control scheme
   public int controlScheme = 3;
   
   // ACHTUNG!!! THIS IS A SINGLETON!
   private GameProgress() { load(); }
   /**
    * The first call constructs the instance, which loads or creates the stored data before
    * returning.
    */
   public static GameProgress getInstance() {
      if(instance == null) 
         instance = new GameProgress();
      return instance;
   }
      
   /**
    * Writes default names, times and player names to the store; soundEnabled, volume,
    * language, vibrationEnabled, launchCount and playTime keep their current values.
    */
   public final void resetDefaults() {
      lastUnlockedRace = 1;
      cupsWon = 0;
      
      // Create random number sequence for defaut names.
      levelTimes = new long[11][];
      Random r = new Random();
      boolean[] fillmarks = new boolean[defaultNames.length];
      for(int i = 0 ; i < highScoreNames.length; i++) {
         // Fill random sequence without placement loss.
         for(int j = 0 ; j < fillmarks.length; j++) 
            fillmarks[j] = false;
         for(int j = 0; j < highScoreNames[i].length; j++) {
            // Masking with Integer.MAX_VALUE makes the random value non-negative before the
            // modulo; if that name is taken, the probe steps forward cyclically to the next free
            // one, which always exists because only ten of fourteen names are used per level.
            int next_index = (r.nextInt() & Integer.MAX_VALUE) % fillmarks.length;
            while(fillmarks[next_index]) 
               next_index = (next_index + 1) % fillmarks.length;
            highScoreNames[i][j] = defaultNames[next_index];
            fillmarks[next_index] = true;
         }
      }
      
      // Set Default Race Times
      highScoreTimes[0][0] = 60000;
      // Each levelTimes row starts at 0, rises through intermediate values and ends with the
      // level's first-rank high score time.
      levelTimes[0] = new long[5];
      levelTimes[0][0] = 0;
      levelTimes[0][1] = 13619;
      levelTimes[0][2] = 32067;
      levelTimes[0][3] = 47765;
      levelTimes[0][4] = highScoreTimes[0][0];
      
      highScoreTimes[1][0] = 40000;
      levelTimes[1] = new long[4];
      levelTimes[1][0] = 0;
      levelTimes[1][1] = 13898;
      levelTimes[1][2] = 26447;
      levelTimes[1][3] = highScoreTimes[1][0];
      
      highScoreTimes[2][0] = 72000;
      levelTimes[2] = new long[5];
      levelTimes[2][0] = 0;
      levelTimes[2][1] = 14339;
      levelTimes[2][2] = 33270;
      levelTimes[2][3] = 53566;
      levelTimes[2][4] = highScoreTimes[2][0];
      
      highScoreTimes[3][0] = 38000;
      levelTimes[3] = new long[4];
      levelTimes[3][0] = 0;
      levelTimes[3][1] = 5104;
      levelTimes[3][2] = 21044;
      levelTimes[3][3] = highScoreTimes[3][0];
      
      highScoreTimes[4][0] = 72000;
      levelTimes[4] = new long[5];
      levelTimes[4][0] = 0;
      levelTimes[4][1] = 16613;
      levelTimes[4][2] = 32752;
      levelTimes[4][3] = 55060;
      levelTimes[4][4] = highScoreTimes[4][0];
      
      highScoreTimes[5][0] = 33000;
      levelTimes[5] = new long[4];
      levelTimes[5][0] = 0;
      levelTimes[5][1] = 10605;
      levelTimes[5][2] = 23278;
      levelTimes[5][3] = highScoreTimes[5][0];
      
      // Levels 6 to 9 get two-element rows left at zero; their first-rank times are derived below.
      levelTimes[6] = new long[2];
      levelTimes[7] = new long[2];
      levelTimes[8] = new long[2];
      levelTimes[9] = new long[2];
      
      highScoreTimes[10][0] = 128260;
      levelTimes[10] = new long[6];
      levelTimes[10][0] = 0;
      levelTimes[10][1] = 28460;
      levelTimes[10][2] = 52790;
      levelTimes[10][3] = 79490;
      levelTimes[10][4] = 100940;
      levelTimes[10][5] = highScoreTimes[10][0];
      
      // Combined levels add their parts' first-rank times plus 5, e.g. level 6 is 60000 + 40000 +
      // 5 = 100005; level 9 sums levels 6, 7 and 8 and subtracts 10, giving 100005 + 110005 +
      // 105005 - 10 = 315005.
      highScoreTimes[6][0] = highScoreTimes[0][0] + highScoreTimes[1][0] + 5;
      highScoreTimes[7][0] = highScoreTimes[2][0] + highScoreTimes[3][0] + 5;
      highScoreTimes[8][0] = highScoreTimes[4][0] + highScoreTimes[5][0] + 5;
      highScoreTimes[9][0] = highScoreTimes[6][0] + highScoreTimes[7][0] + highScoreTimes[8][0] - 10;
      
      // Create default high score times
      for(int level = 0; level < highScoreTimes.length; level++) {
         long race_time = highScoreTimes[level][0], delta = race_time / 100L;
         for(int n = 1; n < 10; n++) {
            // Each rank adds n hundredths of the first-rank time plus a random amount strictly
            // between -delta/2 and delta/2, so ranks always grow; e.g. level 0 has delta 600, so
            // rank 1 is 60600 plus or minus up to 299.
            highScoreTimes[level][n] = highScoreTimes[level][n - 1] + n * delta +
               (r.nextInt() % (delta / 2));
         }
      }
      playerNames[0] = "PLAYER1"; playerNames[1] = "PLAYER2"; playerNames[2] = "PLAYER3"; playerNames[3] = "PLAYER4";
      defaultName[0] = "PLAYER";
      nameEntryPending = true;
      hintsEnabled = true;
      controlScheme = 3;
      save();
   }
   
   /**
    * Loading from record store is only called in constructor.
    */
   private void load() {
      // When openRecordInput returns null, defaults are generated instead; the reads below must
      // follow exactly the order written by save.
      DataInputStream in = RecordStoreReader.openRecordInput("ALPINESTORE");
      if(in != null) {
         try {
            // Read persisted application settings
            soundEnabled = in.readBoolean();
            volume = in.readInt();
            language = in.readInt();
            vibrationEnabled = in.readBoolean();
            nameEntryPending = in.readBoolean();
            
            // Player Names
            for(int i = 0 ; i < playerNames.length; i++)
               playerNames[i] = in.readUTF();
            
            // READ POINTS
            levelTimes = new long[in.readInt()][];
            // The row count and each row's length come from the stream, so the stored shape
            // replaces the one built in resetDefaults.
            for(int i = 0; i < levelTimes.length; i++ ) {
               levelTimes[i] = new long[in.readInt()];
               for(int j = 0; j < levelTimes[i].length; j++)
                  levelTimes[i][j] = in.readLong();
            }
            
            // READ BONUS AND TOTAL TIME
            launchCount = in.readInt();
            playTime = in.readLong();
            lastUnlockedRace = in.readInt();
            cupsWon = in.readInt();
            
            // READ HIGHSCORE TIMES
            for(int level = 0; level < highScoreNames.length; level++) {
               for(int rank = 0; rank < 10; rank++) {
                  highScoreNames[level][rank] = in.readUTF();
                  highScoreTimes[level][rank] = in.readLong();
               }
            }
            
            // READ DEFAULT PLAYER NAME
            defaultName[0] = in.readUTF();

            // READ OPTIONS
            hintsEnabled = in.readBoolean();
            
            // READ CONTROL SCHEME
            controlScheme = in.readInt();
         } catch(Exception ex) {
            // Load failed, defaults will be used.
            resetDefaults(); 
            // Fields read before the failure, such as soundEnabled, volume or launchCount, keep
            // their read values, because resetDefaults does not reset them.
            save();
         }
      } else {
         resetDefaults(); 
         save();
      }
   }
    
   /**
    * Save game settings in record store.
    */
   public final void save() {
      // All fields are serialized into a memory buffer first, so the store is only opened once the
      // whole record is built.
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(baos);
         out.writeBoolean(soundEnabled);
         out.writeInt(volume);
         out.writeInt(language);
         out.writeBoolean(vibrationEnabled);
         out.writeBoolean(nameEntryPending);
         
         // Player Names
         for(int i = 0; i < 4; i++)  
            out.writeUTF(playerNames[i]);
         
         // WRITE POINTS
         out.writeInt(levelTimes.length);
         for(int i = 0; i < levelTimes.length; i++ ) {
            out.writeInt(levelTimes[i].length);
            for(int j = 0; j < levelTimes[i].length; j++)
               out.writeLong(levelTimes[i][j]);
         }
         // WRITE BONUS AND TOTAL TIME
         out.writeInt(launchCount);
         out.writeLong(playTime);
         out.writeInt(lastUnlockedRace);
         out.writeInt(cupsWon);
         
         // WRITE HIGHSAVE TIMES
         for(int level = 0; level < highScoreNames.length; level++) {
            for(int rank = 0; rank < 10; rank++) {
               out.writeUTF(highScoreNames[level][rank]);
               out.writeLong(highScoreTimes[level][rank]);
            }
         }
         
         // WRITE DEFAULT PLAYER NAME
         out.writeUTF(defaultName[0]);

         // WRITE OPTIONS
         out.writeBoolean(hintsEnabled);
         
         // WRITE CONTROL SCHEME
         out.writeInt(controlScheme);
         out.flush();
         baos.flush();
         
         // Write result
         RecordStore recordstore = null;
         try {
            byte data[] = baos.toByteArray();
            recordstore = RecordStore.openRecordStore("ALPINESTORE", true);
            // The store holds one record: an empty store gets it added, otherwise the record whose
            // ID equals the record count is overwritten, which is ID 1 for a single record since
            // RMS record IDs start at 1.
            if (recordstore.getNumRecords() == 0)
               recordstore.addRecord(data, 0, data.length);
            else
               recordstore.setRecord(recordstore.getNumRecords(), data, 0, data.length);
         } catch(RecordStoreException rsexception) {
         } finally {
            // Both closes run in finally even when the write failed, and their own exceptions are
            // ignored.
            try { baos.close(); } catch(IOException _ex) { }
            try { if(recordstore != null) recordstore.closeRecordStore(); } catch (RecordStoreException _ex) { }
         }
      } catch (Exception _ex) { }
   }
}
