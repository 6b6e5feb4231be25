package imageTiTi;

import java.awt.image.BufferedImage;

public class ImageTools
{

    /**
     * True when both images have the same width, height and BufferedImage type.
     */
    public static boolean areDimensionsAndTypeEqual(BufferedImage image1, BufferedImage image2)
    {
        // Two TYPE_CUSTOM images count as the same type even when their sample layouts differ.
        return image1.getWidth() == image2.getWidth() && image1.getHeight() == image2.getHeight() && image1.getType() == image2.getType();
    }

}
