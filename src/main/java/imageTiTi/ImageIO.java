package imageTiTi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Reads and writes images on disk through javax.imageio.
 */
public class ImageIO
{

    public static BufferedImage Read(String path) throws IOException
    {
        return Read(new File(path));
    }

    /**
     * Reads a PNG or TIFF file. A file that no reader takes throws IOException.
     */
    public static BufferedImage Read(File file) throws IOException
    {
        BufferedImage image = javax.imageio.ImageIO.read(file);
        // javax.imageio returns null instead of throwing when no reader recognises the file.
        if (image == null)
        {
            throw new IOException("No reader for '" + file + "'.");
        }
        return image;
    }

    /**
     * Writes the image as PNG when type is 6 and as TIFF when type is 8. Gray images keep their
     * depth.
     */
    public static void Write(BufferedImage image, String path, int type) throws IOException
    {
        String format;
        // Only codes 6 and 8 are accepted; any other code throws before a file is touched.
        switch (type)
        {
            case 6:
                format = "png";
                break;
            case 8:
                format = "tif";
                break;
            default:
                throw new IllegalArgumentException("Unknown output type: " + type);
        }
        // write reports a missing or unwilling writer by returning false, not by throwing.
        if (javax.imageio.ImageIO.write(image, format, new File(path)) == false)
        {
            throw new IOException("No " + format + " writer for this image.");
        }
    }

}
