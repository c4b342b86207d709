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
	private int blinkTimerA;
	private int blinkTimerB;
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

		// Timers start at random values in 0..511 so the two faces do not animate in step.
		animTimerA = random.nextInt() & 0x1FF;
		animTimerB = random.nextInt() & 0x1FF;
		// Blink timers start in 0..32767 ms; a negative timer selects the alternate eye frame until
		// it drops below -200 and is rerolled.
		blinkTimerA = random.nextInt() & 0x7FFF;
		blinkTimerB = random.nextInt() & 0x7FFF;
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
		int blinkTimer;
		int frameBase;
		int mouthFrame;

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

			blinkTimerB -= dt;
			if (blinkTimerB < -200)
				blinkTimerB = random.nextInt() & 0x7FFF;
			blinkTimer = blinkTimerB;

			frameBase = 0;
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

			blinkTimerA -= dt;
			if (blinkTimerA < -200)
				blinkTimerA = random.nextInt() & 0x7FFF;
			blinkTimer = blinkTimerA;

			frameBase = 10;
		}

		// pick the frame for the mood
		mouthFrame = 9;
		switch (mood)
		{
			case 0:
				mouthFrame = currentFrame + 5;
				break;

			case 1:
				mouthFrame = 8;
				break;
		}

		face.setPosition(x, y);

		// draw the face frames
		face.setFrameIndex(frameBase);
		face.paint(g);
		
		face.setFrameIndex(frameBase + 1);
		face.paint(g);
		
		face.setFrameIndex(frameBase + (blinkTimer < 0 ? 2 : 3));
		face.paint(g);
		
		face.setFrameIndex(frameBase + 4);
		face.paint(g);
		
		face.setFrameIndex(frameBase + mouthFrame);
		face.paint(g);
	}
}
