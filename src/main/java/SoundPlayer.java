/*
 * Keeps a static registry of MMAPI players addressed by 1-based handles, where handle n is slot n
 * - 1 of three parallel vectors holding player, resource name and audio type. loadSound realizes
 * and appends a player. playSound stops the others, recreates a closed player from its stored name
 * and type, rewinds it, sets loop count and volume, and starts it. A SoundPlayer must be
 * constructed before loading, since its class opens the resources.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 *  Class to play all Sound of the Game
 */
public final class SoundPlayer
{

    /**
     * Indexed by the audioType byte passed to loadSound.
     */
    private static String mimeTypes[];

    private static Vector players;

    private static Vector soundNames;

    private static Vector soundTypes;

    private static int soundCount = 0;

    /**
     * Slot of the sound last loaded or started, or -1 after stopAll. When playSound gets this
     * slot, it restarts it in place instead of stopping the others.
     */
    private static int playingIndex = -1;

    /**
     * Level 0..100 applied through VolumeControl; setVolume sets it in steps of 20.
     */
    private static int volume = 100;

    private static SoundPlayer instance = null;

    private static boolean needsRefresh = false;

    public SoundPlayer()
    {
	// Only the first instance is kept, and its class serves the getResourceAsStream lookups.
	if (SoundPlayer.instance == null)
	{
	    SoundPlayer.instance = this;
	}
    }

    static
    {
	SoundPlayer.players = new Vector();
	SoundPlayer.soundNames = new Vector();
	SoundPlayer.soundTypes = new Vector();
	SoundPlayer.mimeTypes = new String[] { "audio/x-wav", "audio/mpeg", "audio/x-mmf", "audio/amr", "audio/midi",
		"audio/x-tone-seq" };
	SoundPlayer.needsRefresh = false;
	SoundPlayer.instance = null;
    }

    public static final int loadSound(String name, byte audioType)
    {
	Player player = null;
	InputStream inpStream = null;
	// Type 5, the last mimeTypes entry, is not loaded and yields 0 just like a failure.
	if (audioType == 5)
	{
	    return 0;
	}
	try
	{
	    inpStream = SoundPlayer.instance.getClass().getResourceAsStream(name);
	    player = Manager.createPlayer(inpStream, SoundPlayer.mimeTypes[audioType]);
	    player.realize();
	    SoundPlayer.players.addElement(player);
	    SoundPlayer.soundNames.addElement(name);
	    SoundPlayer.soundTypes.addElement(new Byte(audioType));
	    SoundPlayer.playingIndex = SoundPlayer.soundCount;
	    SoundPlayer.soundCount++;
	}
	catch (Exception e)
	{
	    // What the failed load opened is let go: the player, or without one the stream.
	    try
	    {
		if (player != null)
		{
		    player.close();
		}
		else if (inpStream != null)
		{
		    inpStream.close();
		}
	    }
	    catch (Exception ex)
	    {
	    }
	    return 0;
	}
	// The count after incrementing is the new sound's 1-based handle, so the first load returns 1.
	return SoundPlayer.soundCount;
    }

    public static final int releaseSound(int soundNumber)
    {

	soundNumber -= 1;
	if ((soundNumber >= SoundPlayer.players.size()) || (soundNumber < 0))
	{
	    return 0;
	}
	Player player = (Player) SoundPlayer.players.elementAt(soundNumber);

	if (player != null)
	{
	    player.close();
	}
	// Slots are nulled rather than removed, so other handles keep their indexes; playSound then
	// ignores this handle.
	SoundPlayer.players.setElementAt(null, soundNumber);
	SoundPlayer.soundNames.setElementAt(null, soundNumber);
	SoundPlayer.soundTypes.setElementAt(null, soundNumber);
	return 0;
    }

    public static final void playSound(int soundNumber, int loopCount)
    {

	soundNumber -= 1;
	if ((soundNumber >= SoundPlayer.players.size()) || (soundNumber < 0))
	{
	    return;
	}
	Player player = (Player) SoundPlayer.players.elementAt(soundNumber);

	// Nothing plays for a released handle, a muted volume or a loop count of 0.
	if ((player == null) || (volume == 0) || (loopCount == 0))
	{
	    if (player == null)
	    {
		return;
	    }
	    if (volume == 0)
	    {
		return;
	    }
	    if (loopCount == 0)
	    {
		return;
	    }
	    return;
	}

	if (soundNumber != SoundPlayer.playingIndex)
	{
	    stopAll();

	    // A closed player cannot be reused, so it is recreated from the stored name and type.
	    if (player.getState() == Player.CLOSED)
	    {
		try
		{
		    InputStream inpStream = SoundPlayer.instance.getClass().getResourceAsStream(
			    (String) SoundPlayer.soundNames.elementAt(soundNumber));
		    player = Manager.createPlayer(inpStream, SoundPlayer.mimeTypes[((Byte) SoundPlayer.soundTypes
			    .elementAt(soundNumber)).byteValue()]);
		    player.realize();
		    SoundPlayer.players.setElementAt(player, soundNumber);
		}
		catch (Exception e)
		{
		    return;
		}
	    }
	    SoundPlayer.playingIndex = soundNumber;
	    try
	    {
		player.prefetch();
	    }
	    catch (Exception e)
	    {
	    }

	}
	else
	{
	    try
	    {
		player.stop();
	    }
	    catch (Exception e)
	    {
	    }
	}

	try
	{
	    player.setMediaTime(0);
	}
	catch (Exception e)
	{
	}

	if (loopCount < -1)
	{
	    loopCount = -1;
	}
	// Both branches above leave the player stopped, because setLoopCount is not allowed on a
	// started player. A count of -1 loops indefinitely, and lower values are mapped to it.
	player.setLoopCount(loopCount);

	VolumeControl vol = (VolumeControl) ((Controllable) player).getControl("VolumeControl");

	if (vol != null)
	{
	    vol.setMute(false);
	    vol.setLevel(volume);
	}

	try
	{
	    player.start();
	}
	catch (Exception e)
	{
	}
	SoundPlayer.needsRefresh = false;
    }

    public static final void stopAll()
    {

	Player p = null;

	SoundPlayer.needsRefresh = false;
	SoundPlayer.playingIndex = -1;
	// Covers every slot ever loaded, including released ones, which are null and skipped.
	for (int id = 0; id < SoundPlayer.soundCount; id++)
	{
	    p = (Player) SoundPlayer.players.elementAt(id);
	    // deallocate drops a prefetched or started player back to REALIZED to free device resources.
	    if ((p != null) && ((p.getState() == Player.PREFETCHED) || (p.getState() == Player.STARTED)))
	    {
		try
		{
		    p.stop();
		}
		catch (Exception e)
		{
		}
		try
		{
		    p.deallocate();
		}
		catch (Exception e)
		{
		}
	    }
	}
    }

    public static final int setVolume(int amount)
    {
	if (amount < 0)
	{
	    amount = 0;
	}
	if (amount > 5)
	{
	    amount = 5;
	}
	// Clamps amount to 0..5 and scales it by 20, so amount 3 sets volume 60 and returns 3. Takes
	// effect at the next playSound.
	SoundPlayer.volume = amount * 20;

	return amount;
    }

    public static final void vibrate(int duration)
    {
	Context.midletDisplay.vibrate(duration);
    }
}
