/**
 * The settings handed to Effects (GameScreen.loadLevel phase 5).
 */
public final class SpawnConfig
{
    public int rateB;

    public int rateC;

    public int rateD;

    public int rateE;

    public int rateF;

    public int rateG;

    public int[] rates;
}
