/*
 * Plays the melodies supplied by the data field through the Nokia Sound API. loadSounds builds one
 * Sound per melody into fixed slots, and playSound restarts a slot by index. The enabled flag
 * gates playback. Exceptions from sound calls are caught and dropped.
 */
import com.nokia.mid.sound.Sound;

	final class SoundPlayer
	{
	// Variables
		private Sound[] sounds;
		// Sound Enable
		private boolean enabled;
		
		// Sound data
		public SoundData data;
	
	// Subroutines
		public SoundPlayer()
		{
			// Sixteen slots; a seventeenth melody's store fails inside the try and is skipped.
			sounds = new Sound[16];
			enabled = true;
		}

		public final void setEnabled(boolean s)
		{
			// Stopping first means disabling also silences sounds already playing.
			stopAll();
			enabled = s;
		}

		public final void playSound(int nSeqID)
		{
			replaySound(nSeqID);
		}

		private void replaySound(int nSeqID)
		{
			if (!enabled)
			{
				return;
			}

			// -1 means no sound
			if (nSeqID == -1)
			{
				return;
			}

			try
			{
				// Stopping first makes a replay restart from the beginning; play(1) plays once.
				sounds[nSeqID].stop();
				sounds[nSeqID].play(1);
			} catch (Exception e) {
			}
		}

		public final void loadSounds()
		{
			// data must be assigned beforehand; a null here is thrown, being outside the try.
			for (int i = 0; i < data.melodyCount(); i++)
			{
				try
				{
					byte[] md = data.getMelody(i);
					sounds[i] = new Sound(md, Sound.FORMAT_TONE);
				} catch (Exception e) {
				}
			}
			stopAll();

		}

		private void stopSound(int n)

	{
			if (sounds[n] != null)
			{
				try
				{
					sounds[n].stop();
				} catch (Exception e) {
				}
			}
		}

		public final void stopAll()
		{
			// Covers all slots, including any never loaded.
			for (int i = 0; i < sounds.length; i++)
			{
				stopSound(i);

			}
		}
	}
