/*
 * Loads a fixed table of MIDI and WAV resources into MMAPI Players at construction and plays one
 * of them by index. play records that index in currentSound, which stop2 later reads to stop the
 * same Player. Nothing sounds until volume is raised above zero from outside, since play returns
 * early otherwise.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
   /**
    * Rows of resource path, MIME type and a third column not read here; the row index is the sound
    * id.
    */
   private String[][] soundTable;
   /**
    * One Player per soundTable row, at the same index.
    */
   private Player[] players;
   /**
    * -1 until the first play; stop2 does nothing while it stays negative.
    */
   int currentSound;
   int volume;
   private boolean looping;
   long playStartTick;

   public SoundManager(GameCore canvas) {
      this.soundTable = new String[][]{{"/snd/BGM_01.mid", "audio/midi", "0"}, {"/snd/BGM_02.mid", "audio/midi", "0"}, {"/snd/BGM_03.mid", "audio/midi", "0"}, {"/snd/BGM_04.mid", "audio/midi", "0"}, {"/snd/BGM_05.mid", "audio/midi", "0"}, {"/snd/BGM_06.mid", "audio/midi", "0"}, {"/snd/BGM_07.mid", "audio/midi", "0"}, {"/snd/BGM_08.mid", "audio/midi", "0"}, {"/snd/BGM_09.mid", "audio/midi", "0"}, {"/snd/BGM_10.mid", "audio/midi", "0"}, {"/snd/BGM_11.mid", "audio/midi", "0"}, {"/snd/EFF_18.wav", "audio/x-wav", "0"}, {"/snd/EFF_18.wav", "audio/x-wav", "0"}, {"/snd/EFF_18.wav", "audio/x-wav", "0"}, {"/snd/EFF_18.wav", "audio/x-wav", "0"}, {"/snd/EFF_18.wav", "audio/x-wav", "0"}, {"/snd/EFF_17.wav", "audio/x-wav", "0"}, {"/snd/EFF_18.wav", "audio/x-wav", "0"}, {"/snd/EFF_18.wav", "audio/x-wav", "0"}, {"/snd/EFF_18.wav", "audio/x-wav", "0"}, {"/snd/EFF_21.mid", "audio/midi", "0"}, {"/snd/EFF_25.wav", "audio/x-wav", "0"}, {"/snd/EFF_25.wav", "audio/x-wav", "0"}, {"/snd/EFF_25.wav", "audio/x-wav", "0"}, {"/snd/EFF_25.wav", "audio/x-wav", "0"}, {"/snd/EFF_25.wav", "audio/x-wav", "0"}, {"/snd/EFF_25.wav", "audio/x-wav", "0"}, {"/snd/EFF_25.wav", "audio/x-wav", "0"}, {"/snd/EFF_25.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/EFF_35.wav", "audio/x-wav", "0"}, {"/snd/g.mid", "audio/midi", "0"}};
      this.players = new Player[this.soundTable.length];
      this.currentSound = -1;
      this.volume = 0;
      this.looping = false;
      this.playStartTick = 0L;
      int i = 0;

      try {
         // If any createPlayer throws, the loop ends and each later entry stays null; the log
         // names the failing row through i.
         for(i = 0; i < this.soundTable.length; ++i) {
            this.players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundTable[i][0]), this.soundTable[i][1]);
         }
      } catch (Exception e) {
         System.out.println("Create  sound  filenames[i][0] === " + this.soundTable[i][0]);
         e.printStackTrace();
      }

   }

   final void play(int soundId, boolean loop) {
      try {
         // Returns before touching currentSound, so a muted call leaves the earlier sound as the
         // one stop2 targets.
         if (this.volume <= 0) {
            return;
         }

         this.currentSound = soundId;
         this.players[this.currentSound].prefetch();
         // MMAPI VolumeControl levels run from 0 to 100.
         VolumeControl vc = (VolumeControl)((Controllable)this.players[this.currentSound]).getControl("VolumeControl");
         vc.setLevel(this.volume);
         this.looping = loop;
         // A loop count of -1 repeats without end; 1 plays once.
         this.players[this.currentSound].setLoopCount(this.looping ? -1 : 1);
         this.players[this.currentSound].start();
         this.playStartTick = 0L;
      } catch (Exception e) {
         // An out-of-range id or a null Player lands here and is only logged.
         System.out.println("playSound error!   Nowsound ==================== " + this.currentSound);
         e.printStackTrace();
      }

   }

   final void stop2() {
      try {
         if (this.currentSound >= 0) {
            // Guards against rows whose Player was never created.
            if (this.players[this.currentSound] != null) {
               this.players[this.currentSound].stop();
            }

         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
