/*
 * Checks the timing rules of Animation: when one-shot and looping animations finish, how play
 * counts and frame setting change that, and that drawing at a given time leaves the clock alone.
 * Each test first launches to the main menu so the animations can load. In these tests, frameCount
 * is the full running time and stepCount is the number of frames shown, so frameCount / stepCount
 * is the time of one frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The time rules of Animation that the screens rest on.
 */
public class AnimationTest {
	@Before
	public void launch() throws Exception {
		Host.toMenu();
	}

	private static Animation make(int id, boolean loop) {
		return new Animation(AnimationLoader.load(id), loop);
	}

	@Test
	public void oneShotFinishesOnItsLastFrameAndSetFrameRestartsIt() {
		Animation a = new Animation(AnimationLoader.load(131215, false)); // GameScreen bannerIn
		int length = a.frameCount();
		// One time unit short of the full length, the animation is not yet finished; the last unit
		// finishes it.
		a.advance(length - 1);
		assertFalse(a.isFinished());
		a.advance(1);
		assertTrue(a.isFinished());
		// Time past the end keeps it parked on its last frame rather than wrapping.
		a.advance(length);
		assertEquals(a.stepCount() - 1, a.currentFrame());
		a.setFrame(0);
		assertFalse(a.isFinished());
		assertEquals(0, a.currentFrame());
	}

	@Test
	public void loopWrapsAndNeverFinishes() {
		Animation a = make(131253, true);
		int step = a.frameCount() / a.stepCount();
		// Three whole loops bring it back to frame 0, and the time of one more frame moves it to
		// frame 1.
		a.update(a.frameCount() * 3 + step);
		assertFalse(a.isFinished());
		assertEquals(1, a.currentFrame());
	}

	@Test
	public void setPlayCountsPlays() {
		Animation a = make(131196, true); // energyBar
		// A play count of 0 finishes at once, -1 repeats without end, and 1 finishes after one
		// full length.
		a.setPlay(0, 0, true); // at rest
		assertTrue(a.isFinished());
		a.setPlay(0, -1, true); // blinking
		a.advance(a.frameCount() * 5);
		assertFalse(a.isFinished());
		a.setPlay(0, 1, true); // as the event animations: once
		a.advance(a.frameCount());
		assertTrue(a.isFinished());
		a.setSequence(0, 1, false); // driven by the caller's time
		a.advance(a.frameCount());
		assertFalse(a.isFinished());
		assertEquals(0, a.currentFrame());
	}

	@Test
	public void setFrameClampsSoTheLengthParksOnTheLastFrame() {
		Animation a = make(131254, false);
		a.setFrame(a.getFrameCount() - 1); // GameScreen2 sharedSprites
		assertEquals(a.stepCount() - 1, a.currentFrame());
		// Parked on the last frame, one frame's time is enough to finish it.
		a.update(a.frameCount() / a.stepCount());
		assertTrue(a.isFinished());
	}

	@Test
	public void drawAtATimeLeavesTheClockAlone() {
		Animation a = make(131254, true);
		a.setFrame(2);
		a.draw(Image.createImage(240, 320).getGraphics(), 30, 40, a.frameCount() - 1); // GoldVeinManager: one animation, a time per cell
		assertEquals(2, a.currentFrame());
	}
}
