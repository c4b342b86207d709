import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**********************************
 *		FaceAnimator
 **********************************/
public final class FaceAnimator
{
	private static FaceAnimator instance = null;

	private AnimatedSprite face = null;

	private long animTimerA = 0L;
	private long animTimerB = 0L;
	private int frameA = 0;
	private int frameB = 0;
	private int offsetA;
	private int offsetB;
	private Random random = new Random();

	private FaceAnimator()
	{
		instance = this;

		try
		{
			// If loading fails face stays null and drawFace will throw.
			face = new AnimatedSprite(Image.createImage("/face.png"), getClass().getResourceAsStream("/face.ssd"));
		}
		catch (IOException e)
		{
		}

		// Timers start at random values in 0..511 so the two faces do not blink in step.
		animTimerA = random.nextInt() & 0x1FF;
		animTimerB = random.nextInt() & 0x1FF;
		// Offsets start in 0..32767 ms; a negative offset selects the alternate frame until it
		// drops below -200 and is rerolled.
		offsetA = random.nextInt() & 0x7FFF;
		offsetB = random.nextInt() & 0x7FFF;
	}

	public static FaceAnimator getInstance()
	{
		if (instance == null)
			new FaceAnimator();
		return instance;
	}

	public final void drawFace(Graphics g, boolean mirror, int mood, long dt, int x, int y)
	{
		int currentFrame;
		int currentOffset;
		int eyeOffset;
		int current;

		// update animation frame
		if (mirror)
		{
			animTimerB -= dt;
			if (animTimerB < 0L)
			{
				animTimerB = random.nextInt() & 0x1FF;
				// Animation cycles through three frames, 0..2.
				frameB = (frameB + 1) % 3;
			}
			currentFrame = frameB;

			offsetB -= dt;
			if (offsetB < -200)
				offsetB = random.nextInt() & 0x7FFF;
			currentOffset = offsetB;

			eyeOffset = 0;
		}
		else
		{
			animTimerA -= dt;
			if (animTimerA < 0L)
			{
				animTimerA = random.nextInt() & 0x1FF;
				frameA = (frameA + 1) % 3;
			}
			currentFrame = frameA;

			offsetA -= dt;
			if (offsetA < -200)
				offsetA = random.nextInt() & 0x7FFF;
			currentOffset = offsetA;

			eyeOffset = 10;
		}

		// pick the frame for the mood
		current = 9;
		switch (mood)
		{
			case 0:
				current = currentFrame + 5;
				break;

			case 1:
				current = 8;
				break;
		}

		face.setSize(x, y);

		// draw the face frames
		face.setFrameIndex(eyeOffset);
		face.paint(g);
		
		face.setFrameIndex(eyeOffset + 1);
		face.paint(g);
		
		face.setFrameIndex(eyeOffset + (currentOffset < 0 ? 2 : 3));
		face.paint(g);
		
		face.setFrameIndex(eyeOffset + 4);
		face.paint(g);
		
		face.setFrameIndex(eyeOffset + current);
		face.paint(g);
	}
}
