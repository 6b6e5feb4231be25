package imageJ;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import java.awt.image.BufferedImage;

/**
 * Conversions between Java images and ImageJ images.
 */
public class IJInterfacor
{

    /**
     * 8-bit gray gives a ByteProcessor and 16-bit gray a ShortProcessor, with the pixel values
     * unchanged. Other types are left to ImageJ.
     */
    public static ImagePlus BufferedImageToImagePlus(BufferedImage image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        switch (image.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
                // With the full bounds, getDataElements returns one packed array of width * height
                // samples, row after row, which is the layout the processor takes.
                return new ImagePlus("", new ByteProcessor(width, height, (byte[]) image.getRaster().getDataElements(0, 0, width, height, null)));
            case BufferedImage.TYPE_USHORT_GRAY:
                // The null is the colour model.
                return new ImagePlus("", new ShortProcessor(width, height, (short[]) image.getRaster().getDataElements(0, 0, width, height, null), null));
            default:
                return new ImagePlus("", image);
        }
    }

}
