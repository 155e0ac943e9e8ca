/*
 * Shows one of seven animations on a black screen with a gradient banner along the bottom, picked
 * by GameState.artifactCount when start() runs. start() sets phase 1. The next update() sets the
 * animation time (0, or 5000 when looping) and moves to phase 2, where time keeps running. Setting
 * phase 3 through setPhase makes the next update() return 2 and drop to phase 0. All other calls
 * return 0, and counts above 6 make update() and paint() do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class ArtifactPanel {

	private int phase = 0;
	private int timer;
	private int artifactIndex;
	private int anchorY;
	private Animation[] images;
	private boolean looping;

	private static final int[] DRAW_Y_ANCHORS = new int[] { 160, 160, 150, 70,
			-20, -115, -175 };

	public final void initialize() {
		this.phase = 0;
		images = new Animation[7];
		
		images[0] = AnimationCache.getAnimation(131382);
		images[0].setSequence(0, 1, false);
		
		images[1] = AnimationCache.getAnimation(131357);
		images[1].setSequence(0, 1, false);
		
		images[2] = AnimationCache.getAnimation(131359);
		images[2].setSequence(0, 1, false);
		
		images[3] = AnimationCache.getAnimation(131362);
		images[3].setSequence(0, 1, false);
		
		images[4] = AnimationCache.getAnimation(131378);
		images[4].setSequence(0, 1, false);
		
		images[5] = AnimationCache.getAnimation(131375);
		images[5].setSequence(0, 1, false);
		
		images[6] = AnimationCache.getAnimation(131355);
		images[6].setSequence(0, 1, false);
		
		// Half the screen height in fixed point with 7 fraction bits: a 320-pixel screen gives 160
		// << 7 = 20480, and paint shifts it back to 160.
		this.anchorY = Platform.getScreenHeight() >> 1 << 7;
	}

	public final void start(boolean looping) {
		this.looping = looping;
		this.phase = 1;
		this.artifactIndex = GameState.artifactCount;
		if (!looping) {
			this.timer = 0;
		} else {
			this.timer = 5000;
		}
		System.out.println("artifact count = " + artifactIndex);
	}

	public final int update(int elapsed) {
		if (this.phase == 0) {
			return 0;
		}
		if (GameState.artifactCount > 6) {
			return 0;
		}
		if (this.phase == 1) {
			if (this.looping) {
				this.timer = 5000;
			} else {
				this.timer = 0;
			}
			images[this.artifactIndex].setTime(this.timer);
			this.phase = 2;
			return 0;
		} else if (this.phase == 2) {
			this.timer += elapsed;
			// After the first pass the time cycles within 5000..10000: 9990 plus 20 gives 10010,
			// which becomes 5010.
			if (this.timer >= 10000) {
				this.timer -= 5000;
			}
			return 0;
		} else if (this.phase == 3) {
			this.phase = 0;
			return 2;
		}
		return 0;
	}

	public final int getPhase() {
		return this.phase;
	}

	public final void setPhase(int s) {
		this.phase = s;
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
		// Unless looping, only the playing phase draws over the black fill; counts above 6 draw
		// nothing, as in update.
		if (this.phase != 2 && !this.looping || GameState.artifactCount > 6) {
			return;
		}
		int sw = Platform.getScreenWidth();
		int bannerY = Platform.getScreenHeight() - images[this.artifactIndex].getHeight();

		Dialog.drawGradientBox(g, 0, bannerY, sw, images[this.artifactIndex].getHeight(), 4424191,
				10354645, 4);

		images[this.artifactIndex].setTime(this.timer);
		images[this.artifactIndex].paint(g, sw >> 1, this.anchorY >> 7);
	}
}
