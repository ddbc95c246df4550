/*
 * Plays one of five MIDI resources through MIDP media players, creating each player on its first
 * play and caching it in an array indexed like the sound table. play records the index in current,
 * and stop2 later uses it to stop, release and drop that player. Nothing plays while volume is
 * zero or below.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public SoundPlayer(Game game) {
		sounds = (new String[][] {
				{
						"/snd/BGM_01.mid",
						"audio/midi", "0"
				},
				{
						"/snd/BGM_08.mid",
						"audio/midi", "0"
				},
				{
						"/snd/BGM_07.mid",
						"audio/midi", "0"
				},
				{
						"/snd/BGM_11.mid",
						"audio/midi", "0"
				},
				{
						"/snd/g.mid", "audio/midi",
						"0"
				},
		});
		players = new Player[sounds.length];
	}

	final void play(int nowsound, boolean loop) {
		try {
			// With volume at its default 0 this returns before current is updated, so stop2 still
			// targets the previously played sound.
			if (this.volume <= 0) {
				return;
			}
			this.current = nowsound;
			
			// A player is built only when its slot is empty, either on the first play or after
			// stop2 has cleared the slot.
			if (players[current] == null) {
				players[current] = Manager.createPlayer(getClass()
						.getResourceAsStream(sounds[current][0]),
						sounds[current][1]);
			}

			players[current].prefetch();
			VolumeControl vc;
			vc = (VolumeControl) ((Controllable) players[current])
					.getControl("VolumeControl");
			vc.setLevel(this.volume);
			looping = loop;
			// A loop count of -1 makes the player repeat indefinitely; 1 plays it once.
			players[current].setLoopCount(looping ? -1 : 1);
			players[current].start();
			this.startTime = 0L;
		} catch (Exception e) {
			System.out.println("playSound error!   Nowsound ==================== "
					+ current);
			e.printStackTrace();
		}
	}

	/**
	 * Only the sound last passed to play is affected; current stays set, so calling this again
	 * finds a null slot and returns.
	 */
	final void stop2() {
		try {

			if (this.current < 0) {
				return;
			}
			if (players[this.current] == null) {
				return;
			}
			players[this.current].stop();
			players[this.current].deallocate();
			players[this.current].close();
			// Clearing the slot makes play build a fresh player next time, since a closed Player
			// cannot be started again.
			players[this.current] = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String[][] sounds;
	private Player players[];
	int current = -1;

	int volume = 0;
	private boolean looping = false;
	long startTime = 0;

}
