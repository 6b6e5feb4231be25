/*
 * Checks the stack registration entry points against synthetic grayscale images moved by known
 * shifts, rotations, scalings and affine maps. Pattern draws the moved texture and Folder writes
 * the images to a fresh temporary folder. The registration runs on that folder, or on images in
 * memory, and assertAligned reads each output back. An output passes when it keeps the reference's
 * image type and its mean interior difference from the unmoved pattern is small. The last test
 * checks which bad inputs must raise IllegalArgumentException.
 */
package registration.turboreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.filters.SignalFilter;

public class StackRegistrationTest
{

    /**
     * The rule gives each test a fresh root, so every test can reuse the names "out" and "stack".
     * Within one test the folder names must still differ, which is why the loop in
     * EachTransformationBringsBackItsOwnMotion appends the kind to each name.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Images are 96 by 96 pixels; Difference skips a 16-pixel border, leaving 64 by 64 = 4096
     * compared pixels.
     */
    private static final int SIZE = 96;
    /**
     * Selects files by a lower-case ".png" suffix only.
     */
    private static final FilenameFilter PNG = (dir, name) -> name.endsWith(".png");
    private final StackRegistration registration = new StackRegistration();

    /**
     * A smooth textured pattern seen through the affine motion (a, b, c, d) about the centre,
     * followed by the shift (e, f): pixel (x, y) shows the pattern at that moved point.
     */
    private static BufferedImage Pattern(int type, double a, double b, double c, double d, double e, double f)
    {
        BufferedImage image = new BufferedImage(SIZE, SIZE, type);
        WritableRaster raster = image.getRaster();
        // The pattern value lies between 100-45-35 = 20 and 100+45+35+60 = 240, which fits 8 bits.
        // A 16-bit image scales it by 200 to 4000 to 48000, within 0 to 65535. h = 48 is the
        // centre.
        double gain = type == BufferedImage.TYPE_USHORT_GRAY ? 200 : 1, h = SIZE / 2.0;
        for (int y = 0; y < SIZE; y++)
        {
            for (int x = 0; x < SIZE; x++)
            {
                // With the identity motion and e = 3, pixel x = 10 shows the pattern at px = 13,
                // so the content appears moved 3 pixels left.
                double px = h + a * (x - h) + b * (y - h) + e, py = h + c * (x - h) + d * (y - h) + f;
                // Two slow waves plus a Gaussian bump centred at (30, 40); the bump breaks the
                // periodicity of the waves.
                double value = 100 + 45 * Math.sin(px / 6 + py / 15) + 35 * Math.cos(py / 8 - px / 20) + 60 * Math.exp(-((px - 30) * (px - 30) + (py - 40) * (py - 40)) / 150);
                // Only band 0 is written; the rounded value fits the chosen type by the ranges
                // above.
                raster.setSample(x, y, 0, Math.round(gain * value));
            }
        }
        return image;
    }

    private static BufferedImage Shifted(double dx, double dy)
    {
        return Pattern(BufferedImage.TYPE_BYTE_GRAY, 1, 0, 0, 1, dx, dy);
    }

    private File Folder(String name, BufferedImage... images) throws Exception
    {
        // Creating a folder whose name already exists under the temporary root fails.
        File folder = tmp.newFolder(name);
        for (int i = 0; i < images.length; i++)
        {
            // Files are named img0.png, img1.png and so on in argument order; tests refer to them
            // by these indices.
            javax.imageio.ImageIO.write(images[i], "png", new File(folder, "img" + i + ".png"));
        }
        return folder;
    }

    /**
     * Mean absolute difference between two images away from the borders.
     */
    private static double Difference(BufferedImage image, BufferedImage reference)
    {
        double sum = 0;
        int count = 0;
        // The border is left out, where moved content leaves the frame.
        for (int y = 16; y < SIZE - 16; y++)
        {
            for (int x = 16; x < SIZE - 16; x++, count++)
            {
                sum += Math.abs(image.getRaster().getSampleDouble(x, y, 0) - reference.getRaster().getSampleDouble(x, y, 0));
            }
        }
        return sum / count;
    }

    private static void assertAligned(BufferedImage reference, File... files) throws Exception
    {
        for (File file : files)
        {
            BufferedImage image = javax.imageio.ImageIO.read(file);
            assertEquals(reference.getType(), image.getType());
            // The tolerance is 2.5 grey levels for 8-bit images, or 2.5 × 200 = 500 for 16-bit,
            // matching the gain used in Pattern.
            assertTrue(file + " differs by " + Difference(image, reference), Difference(image, reference) < 2.5 * (reference.getType() == BufferedImage.TYPE_USHORT_GRAY ? 200 : 1));
        }
    }

    @Test
    public void ProcessAlignsTheStackOutwardFromTheReference() throws Exception
    {
        // The unmoved image is img1, with moved images on both sides of it.
        File folder = Folder("stack", Shifted(-3, 2), Shifted(0, 0), Shifted(4, -1), Shifted(6, 3));
        File out = new File(tmp.getRoot(), "out");
        // The reference name differs in case from the file written as img1.png.
        registration.Process(folder.getPath(), "IMG1.png", PNG, null, StackRegistration.TRANSLATION, out.getPath(), 2);
        // All four outputs, the reference itself included, must match the unmoved pattern.
        assertAligned(Shifted(0, 0), new File(out, "img0.png"), new File(out, "img1.png"), new File(out, "img2.png"), new File(out, "img3.png"));
        // For img1 to img3, a three-band image is expected under the Check subfolder of the
        // output.
        for (String name : new String[]{"img1.png", "img2.png", "img3.png"})
        {
            assertEquals(3, javax.imageio.ImageIO.read(new File(out, "Check/" + name)).getRaster().getNumBands());
        }
    }

    @Test
    public void ProcessTakesTheMiddleFileOfEachAcquisitionAsReference() throws Exception
    {
        File folder = tmp.newFolder("acquisitions");
        // Stack A moves by (-2, 1), (0, 0), (3, -1); stack B moves by (3, 0), (5, 0), (8, 0). The
        // middle file of each is index 1, so A aligns to Shifted(0, 0) and B aligns to Shifted(5,
        // 0).
        double[] shifts = {-2, 0, 3};
        for (int i = 0; i < 3; i++)
        {
            javax.imageio.ImageIO.write(Shifted(shifts[i], 1 - i), "png", new File(folder, "A_" + i + ".png"));
            // The B files are TIFF, yet their outputs are read back under .png names below.
            javax.imageio.ImageIO.write(Shifted(shifts[i] + 5, 0), "tiff", new File(folder, "B_" + i + ".tiff"));
        }
        File out = new File(tmp.getRoot(), "out");
        registration.Process(folder.getPath(), List.of("A_", "B_"), null, StackRegistration.TRANSLATION, out.getPath(), 2);
        assertAligned(Shifted(0, 0), new File(out, "A_0.png"), new File(out, "A_2.png"));
        assertAligned(Shifted(5, 0), new File(out, "B_0.png"), new File(out, "B_2.png"));
    }

    @Test
    public void StochasticProcessFiltersEveryImageOnBothSidesOfTheReference() throws Exception
    {
        File folder = Folder("stack", Shifted(-3, 2), Shifted(0, 0), Shifted(4, -1));
        File out = new File(tmp.getRoot(), "out");
        // Inverts band 0 as 255 minus the sample, which suits 8-bit images only.
        SignalFilter invert = (image, nbCPU) ->
        {
            BufferedImage inverted = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
            for (int y = 0; y < image.getHeight(); y++)
            {
                for (int x = 0; x < image.getWidth(); x++)
                {
                    inverted.getRaster().setSample(x, y, 0, 255 - image.getRaster().getSample(x, y, 0));
                }
            }
            return inverted;
        };
        registration.StochasticProcess(folder.getPath(), "img1.png", PNG, null, StackRegistration.TRANSLATION, 7, false, invert, out.getPath(), 2);
        // The expected result is the same filter applied to the unmoved pattern. Comparing img1
        // too shows the reference is filtered as well.
        BufferedImage inverted = invert.Filter(Shifted(0, 0), 1);
        assertAligned(inverted, new File(out, "img0.png"), new File(out, "img1.png"), new File(out, "img2.png"));
        // Writes into the same output folder; the checks that follow expect unfiltered, aligned
        // img0 and img2 there.
        registration.StochasticProcess(folder.getPath(), "img1.png", PNG, null, StackRegistration.TRANSLATION, 4, 7, true, null, out.getPath(), 2);
        assertAligned(Shifted(0, 0), new File(out, "img0.png"), new File(out, "img2.png"));
    }

    @Test
    public void StochasticProcessAlignsAPairInMemory() throws Exception
    {
        // The result is written to a PNG only so that assertAligned can check it as a file.
        BufferedImage result = registration.StochasticProcess(Shifted(5, -4), Shifted(0, 0), StackRegistration.TRANSLATION, 7, false, 2);
        File file = new File(tmp.getRoot(), "result.png");
        javax.imageio.ImageIO.write(result, "png", file);
        assertAligned(Shifted(0, 0), file);
    }

    @Test
    public void ProcessAppliesThePairTransformationToTheFolder() throws Exception
    {
        // img1 is moved half a pixel further in x than img0.
        File folder = Folder("stack", Shifted(3, -2), Pattern(BufferedImage.TYPE_BYTE_GRAY, 1, 0, 0, 1, 3.5, -2));
        File out = new File(tmp.getRoot(), "out");
        // The motion found for the pair, from (3, -2) back to (0, 0), is applied to every folder
        // file. img0 then matches Shifted(0, 0), and img1 keeps its extra half pixel, matching
        // Shifted(0.5, 0).
        registration.Process(Shifted(3, -2), Shifted(0, 0), folder.getPath(), PNG, null, StackRegistration.TRANSLATION, 0, out.getPath(), 2);
        assertAligned(Shifted(0, 0), new File(out, "img0.png"));
        assertAligned(Shifted(0.5, 0), new File(out, "img1.png"));
    }

    @Test
    public void EachTransformationBringsBackItsOwnMotion() throws Exception
    {
        double angle = Math.toRadians(5), cos = Math.cos(angle), sin = Math.sin(angle);
        int[] kinds = {StackRegistration.TRANSLATION, StackRegistration.RIGID_BODY, StackRegistration.SCALED_ROTATION, StackRegistration.AFFINE};
        // The motions by kind: a pure shift of (4, -3), a 5 degree rotation with shift (2, 1), the
        // same rotation scaled by 1.06 with shift (-1, 2), and a general affine map with shear.
        BufferedImage[] moved = {
            Shifted(4, -3),
            Pattern(BufferedImage.TYPE_BYTE_GRAY, cos, -sin, sin, cos, 2, 1),
            Pattern(BufferedImage.TYPE_BYTE_GRAY, 1.06 * cos, -1.06 * sin, 1.06 * sin, 1.06 * cos, -1, 2),
            Pattern(BufferedImage.TYPE_BYTE_GRAY, 1.03, 0.08, -0.02, 0.97, 1, -2)};
        for (int k = 0; k < kinds.length; k++)
        {
            File out = new File(tmp.getRoot(), "out" + kinds[k]);
            // img0 is the unmoved pattern and serves as reference; only img1 is checked.
            registration.Process(Folder("kind" + kinds[k], Shifted(0, 0), moved[k]).getPath(), "img0.png", PNG, null, kinds[k], 4, out.getPath(), 2);
            assertAligned(Shifted(0, 0), new File(out, "img1.png"));
        }
    }

    @Test
    public void SixteenBitStacksStaySixteenBit() throws Exception
    {
        BufferedImage reference = Pattern(BufferedImage.TYPE_USHORT_GRAY, 1, 0, 0, 1, 0, 0);
        File folder = Folder("stack16", reference, Pattern(BufferedImage.TYPE_USHORT_GRAY, 1, 0, 0, 1, 3, 2));
        File out = new File(tmp.getRoot(), "out");
        // The shift (3, 2) is recovered with the affine kind, and assertAligned also requires the
        // outputs to stay TYPE_USHORT_GRAY.
        registration.Process(folder.getPath(), "img0.png", PNG, null, StackRegistration.AFFINE, 2, out.getPath(), 2);
        assertAligned(reference, new File(out, "img0.png"), new File(out, "img1.png"));
    }

    @Test
    public void TheCheckedErrorsAreThrown() throws Exception
    {
        File folder = Folder("stack", Shifted(0, 0), Shifted(1, 0));
        String out = new File(tmp.getRoot(), "out").getPath();
        // The named reference does not exist in the folder.
        assertThrows(IllegalArgumentException.class, () -> registration.Process(folder.getPath(), "missing.png", PNG, null, StackRegistration.TRANSLATION, out, 1));
        assertThrows(IllegalArgumentException.class, () -> registration.Process(folder.getPath(), "img0.png", PNG, null, 5, out, 1));
        // The pair mixes an 8-bit image with a 16-bit one.
        assertThrows(IllegalArgumentException.class, () -> registration.StochasticProcess(Shifted(0, 0), Pattern(BufferedImage.TYPE_USHORT_GRAY, 1, 0, 0, 1, 0, 0), StackRegistration.TRANSLATION, 7, false, 1));
        // Differs from the passing calls only in 6 instead of 7.
        assertThrows(IllegalArgumentException.class, () -> registration.StochasticProcess(Shifted(0, 0), Shifted(0, 0), StackRegistration.TRANSLATION, 6, false, 1));
        // A 40 by 40 image now sits among the 96 by 96 ones, and the folder must then be rejected.
        javax.imageio.ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY), "png", new File(folder, "img2.png"));
        assertThrows(IllegalArgumentException.class, () -> registration.Process(folder.getPath(), "img0.png", PNG, null, StackRegistration.TRANSLATION, out, 1));
    }

}
