/*
 * Plays audio through two mechanisms: MediaPlayer slots and a SoundPool of preloaded clips. Slot 0
 * holds looping background music; slots 1 to 3 form a ring in which each sound effect gets a
 * freshly created player. initSound must run before loadSounds, playLoaded or release, because
 * those methods use the pool and its arrays. Volumes are kept as 0 to 100 and mapped to 0.0 to 1.0
 * when applied. Clips are found by resource name under the "drawable" type.
 */
package syronor.hitpoint.seven;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

public final class SoundManager implements MediaPlayer.OnCompletionListener {
	private Context context;
	/**
	 * Records the channel argument for each sound-effect slot (players[i + 1]); -1 means none, and
	 * stopSe resets all to -1.
	 */
	private int[] channelIds = new int[3];
	private int seIndex;
	private int bgmVolume;
	private int seVolume;
	private SoundPool soundPool;
	private MediaPlayer[] players = new MediaPlayer[4];
	private int[] soundIds;
	private int[] streamIds;
	/**
	 * Per-clip throttle, where a positive value blocks replay. playLoaded sets it to 1 and
	 * tickCooldowns turns it back to -1 on the next tick.
	 */
	private int[] playCooldowns;
	private int soundCount;
	Vibrator vibrator;

	public SoundManager(Context ctx) {
		this.context = ctx;
		this.seIndex = 0;
		this.bgmVolume = 100;
		this.seVolume = 100;
		this.vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
		for (int i = 0; i < 3; i++) {
			this.channelIds[i] = -1;
		}
		this.soundPool = null;
	}

	public static void init() {}

	/**
	 * Stops and frees every player, every active stream and every loaded clip, then the pool
	 * itself. initSound must run again before the pool is used.
	 */
	public final void release() {
		for (int i = 0; i < 4; i++) {
			if (this.players[i] != null) {
				this.players[i].stop();
				this.players[i].setOnCompletionListener(null);
				this.players[i].release();
				this.players[i] = null;
			}
		}

		if (this.streamIds != null) {
			for (int i = 0; i < this.soundCount; i++) {
				if (this.streamIds[i] > 0) {
					this.soundPool.stop(this.streamIds[i]);
					this.streamIds[i] = -1;
					this.playCooldowns[i] = -1;
				}
			}
		}

		if (this.soundIds != null) {
			for (int i = 0; i < this.soundCount; i++) {
				if (this.soundIds[i] >= 0) {
					this.soundPool.unload(this.soundIds[i]);
					this.soundIds[i] = -1;
				}
			}
		}

		this.soundPool.release();
		this.soundPool = null;
	}

	public final void setBgmVolume(int volume) {
		this.bgmVolume = volume;
		if (this.players[0] != null) {
			this.players[0].setVolume(this.bgmVolume / 100.0F, this.bgmVolume / 100.0F);
		}
	}

	public final void playBgm(String resName) {
		playBgmFrom(resName, 0);
	}

	/**
	 * Any current music is stopped first. Playback starts at startPos milliseconds, so a value
	 * saved from getBgmPosition resumes where it left off. If the resource cannot be created, the
	 * exception is swallowed and no music plays.
	 */
	public final void playBgmFrom(String resName, int startPos) {
		try {
			stopBgm();
			int resId = this.context.getResources()
				.getIdentifier(resName, "drawable", this.context.getPackageName());
			this.players[0] = MediaPlayer.create(this.context, resId);
			this.players[0].seekTo(startPos);
			this.players[0].start();
			this.players[0].setVolume(this.bgmVolume / 100.0F, this.bgmVolume / 100.0F);
			this.players[0].setLooping(true);
		} catch (Exception ignored) {}
	}

	/**
	 * Loads resNames[start .. start+count-1], stopping at soundCount (53). For example, start 50
	 * with count 10 loads only indexes 50 to 52.
	 */
	public final void loadSounds(String[] resNames, int start, int count) {
		for (int i = start; i < start + count && i < this.soundCount; i++) {
			int resId = this.context.getResources()
				.getIdentifier(resNames[i], "drawable", this.context.getPackageName());
			this.soundIds[i] = this.soundPool.load(this.context, resId, 1);
		}
	}

	public final void vibrate() {
		this.vibrator.vibrate(100L);
	}

	public final void setSeVolume(int volume) {
		this.seVolume = volume;
		for (int i = 1; i < 4; i++) {
			if (this.players[i] != null) {
				this.players[i].setVolume(this.seVolume / 100.0F, this.seVolume / 100.0F);
			}
		}
	}

	/**
	 * Replaces the player at the ring position, then advances the ring, wrapping after three. The
	 * fourth effect therefore reuses slot 1. If creating the player fails, the exception is caught
	 * before seIndex advances, so the same slot is reused next time.
	 */
	public final void playSe(String resName, int channel) {
		try {
			if (this.players[this.seIndex + 1] != null) {
				this.players[this.seIndex + 1].stop();
				this.players[this.seIndex + 1].release();
				this.players[this.seIndex + 1] = null;
			}
		} catch (Exception ignored) {}

		try {
			int resId = this.context.getResources()
				.getIdentifier(resName, "drawable", this.context.getPackageName());
			this.players[this.seIndex + 1] = MediaPlayer.create(this.context, resId);
			this.players[this.seIndex + 1].start();
			this.channelIds[this.seIndex] = channel;
			this.players[this.seIndex + 1].setVolume(this.seVolume / 100.0F, this.seVolume / 100.0F);
			this.seIndex++;
			if (this.seIndex >= 3) {
				this.seIndex = 0;
			}
		} catch (Exception ignored) {}
	}

	public final void stopBgm() {
		if (this.players[0] != null) {
			try {
				this.players[0].stop();
				this.players[0].setOnCompletionListener(null);
				this.players[0].release();
				this.players[0] = null;
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Plays clip index (0 to 52) at most once per tickCooldowns interval. Any earlier stream of
	 * the same clip is stopped first, so a clip never overlaps itself.
	 */
	public final void playLoaded(int index) {
		if (this.soundPool != null && this.soundIds != null && this.playCooldowns != null) {
			if (this.playCooldowns[index] > 0) {
				return;
			}
			if (this.streamIds[index] > 0) {
				this.soundPool.stop(this.streamIds[index]);
				this.streamIds[index] = -1;
				this.playCooldowns[index] = -1;
			}
			this.streamIds[index] = this.soundPool.play(this.soundIds[index],
				this.seVolume / 100.0F, this.seVolume / 100.0F, 5, 0, 1.0F);
			this.playCooldowns[index] = 1;
		}
	}

	public final void stopSe() {
		for (int i = 1; i < 4; i++) {
			if (this.players[i] == null) {
				continue;
			}
			try {
				this.players[i].stop();
				this.players[i].setOnCompletionListener(null);
				this.players[i].release();
				this.players[i] = null;
			} catch (Exception ignored) {}
		}
		for (int i = 0; i < 3; i++) {
			this.channelIds[i] = -1;
		}
	}

	public final int getBgmPosition() {
		return this.players[0] != null ? this.players[0].getCurrentPosition() : 0;
	}

	/**
	 * The pool allows 10 simultaneous streams. All ids and cooldowns start at -1, meaning not
	 * loaded, not playing and not throttled.
	 */
	public final void initSound() {
		this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		this.soundCount = 53;
		this.soundIds = new int[this.soundCount];
		this.streamIds = new int[this.soundCount];
		this.playCooldowns = new int[this.soundCount];
		for (int i = 0; i < this.soundCount; i++) {
			this.soundIds[i] = -1;
			this.streamIds[i] = -1;
			this.playCooldowns[i] = -1;
		}
	}

	/**
	 * Decrements every cooldown and clamps values at or below zero to -1. A clip played since the
	 * last tick (value 1) becomes playable again after this call.
	 */
	public final void tickCooldowns() {
		if (this.playCooldowns != null) {
			for (int i = 0; i < this.soundCount; i++) {
				this.playCooldowns[i]--;
				if (this.playCooldowns[i] <= 0) {
					this.playCooldowns[i] = -1;
				}
			}
		}
	}

	public final void stopAllStreams() {
		if (this.streamIds != null) {
			for (int i = 0; i < this.soundCount; i++) {
				if (this.streamIds[i] > 0) {
					this.soundPool.stop(this.streamIds[i]);
					this.streamIds[i] = -1;
					this.playCooldowns[i] = -1;
				}
			}
		}
	}

	public final void onCompletion(MediaPlayer player) {
		if (this.players[0] == null) {}
	}
}
