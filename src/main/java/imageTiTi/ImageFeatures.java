/*
 * Finds an image's largest sample value over every band, reading one whole band at a time.
 */
package imageTiTi;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

public class ImageFeatures
{

    /**
     * The largest sample of all pixels and bands.
     */
    public double Maximum(BufferedImage image)
    {
        Raster raster = image.getRaster();
        double max = Double.NEGATIVE_INFINITY;
        for (int b = 0; b < raster.getNumBands(); b++)
        {
            // Passing a null array makes getSamples allocate a new double array holding the band's
            // samples.
            for (double value : raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), b, (double[]) null))
            {
                max = Math.max(max, value);
            }
        }
        return max;
    }

}
