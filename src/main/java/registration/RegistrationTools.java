package registration;

import imageTiTi.ImageFeatures;
import imageTiTi.ImageIO;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.Arrays;

public class RegistrationTools
{

    /**
     * For each pair of consecutive PNG images of folder, in name order, writes into checkFolder an
     * RGB image named after the second one: the first image in red and the second in green, each
     * scaled to 0-255 by its own maximum, so that what is aligned shows yellow.
     */
    public static void CreateCheckImages(String folder, String checkFolder) throws Exception
    {
        new File(checkFolder).mkdirs();
        // Takes only regular files, so a folder whose name ends in ".png" is skipped.
        File[] images = new File(folder).listFiles((dir, name) -> name.endsWith(".png") && new File(dir, name).isFile());
        // File order is by path text, so "img10.png" sorts before "img2.png".
        Arrays.sort(images);
        ImageFeatures features = new ImageFeatures();
        // Each image is read once, because the second of one pair is the first of the next. Fewer
        // than two images write nothing.
        BufferedImage second = images.length > 0 ? ImageIO.Read(images[0]) : null;
        for (int i = 1; i < images.length; i++)
        {
            BufferedImage first = second;
            second = ImageIO.Read(images[i]);
            Raster red = first.getRaster();
            Raster green = second.getRaster();
            // The floor of 1 keeps an all-black image from dividing by zero. A 16-bit maximum of
            // 4000 gives a scale of 255 / 4000 ≈ 0.064.
            double redScale = 255.0 / Math.max(1.0, features.Maximum(first));
            double greenScale = 255.0 / Math.max(1.0, features.Maximum(second));
            // Only the overlap of the two sizes is drawn, so every sample read stays in bounds.
            int width = Math.min(red.getWidth(), green.getWidth());
            int height = Math.min(red.getHeight(), green.getHeight());
            BufferedImage check = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    // Only band 0 is used, and blue stays 0.
                    int r = (int) Math.round(red.getSampleDouble(x, y, 0) * redScale);
                    int g = (int) Math.round(green.getSampleDouble(x, y, 0) * greenScale);
                    check.setRGB(x, y, r << 16 | g << 8);
                }
            }
            ImageIO.Write(check, new File(checkFolder, images[i].getName()).getPath(), 6);
        }
    }

}
