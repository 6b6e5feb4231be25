package registration.turboreg;

import ij.ImagePlus;

import java.util.Random;

/**
 * Runs several TurboReg alignments of one pair from random starting translations and keeps the
 * one with the lowest mean squared difference.
 */
public class TurboRegStochastic
{

    private final TurboReg turboreg;
    private final Random random = new Random();
    private ImagePlus transformed;

    public TurboRegStochastic(int nbCPU)
    {
        turboreg = new TurboReg(nbCPU);
    }

    /**
     * The upper crop bounds are exclusive. The first alignment starts from the identity, each
     * other one from a random translation of up to an eighth of the crop's width and height (a
     * quarter when Aggressive).
     */
    public void Align(ImagePlus source, int transformation, ImagePlus target, int nbIterations, boolean Aggressive, int sx0, int sy0, int sx1, int sy1, int tx0, int ty0, int tx1, int ty1) throws InterruptedException
    {
        // TurboReg takes inclusive bounds, so the upper ones are passed minus 1. A 400-wide crop
        // gives a range of 50, or 100 when Aggressive.
        int rangeX = (tx1 - tx0) / (Aggressive ? 4 : 8);
        int rangeY = (ty1 - ty0) / (Aggressive ? 4 : 8);
        int x = (tx0 + tx1) / 2, y = (ty0 + ty1) / 2, dx = 0, dy = 0;
        int qx = (tx1 - tx0) / 4, qy = (ty1 - ty0) / 4;
        double best = 0;
        transformed = null;
        for (int iteration = 0; iteration < nbIterations; iteration++)
        {
            if (iteration > 0)
            {
                // Uniform over -range..range; a range of 0 always gives 0.
                dx = random.nextInt(2 * rangeX + 1) - rangeX;
                dy = random.nextInt(2 * rangeY + 1) - rangeY;
            }
            // Three landmark pairs whose source points are moved by (dx, dy) define that
            // translation for every kind of transformation.
            turboreg.Align(source, transformation, target, sx0, sy0, sx1 - 1, sy1 - 1, tx0, ty0, tx1 - 1, ty1 - 1,
                    x + dx, y + dy, x, y,
                    x + qx + dx, y + dy, x + qx, y,
                    x + dx, y + qy + dy, x, y + qy);
            // The first result is always kept and ties keep the earlier one. With nbIterations of
            // 0 or less, transformed stays null.
            if (transformed == null || turboreg.error < best)
            {
                best = turboreg.error;
                // Each Align stores a new image, so this reference is not overwritten by later
                // runs.
                transformed = turboreg.getTransformedImage();
            }
        }
    }

    public ImagePlus getTransformedImage()
    {
        return transformed;
    }

}
