/*
 * Runs DapiDL segmentation through a stub python3 executable on a 16-bit image of three bright
 * disks, for Mask R-CNN, CellPose and Mesmer model names. Each valid run must leave a 16-bit label
 * image holding exactly background plus three labels. The last test sorts bad model names by
 * outcome: some throw IllegalArgumentException and log nothing, some throw IOException, and some
 * return false, the last two adding lines to the log file.
 */
package segmentation.cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.LogFile;

public class DapiDLTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolved against the working directory when the class loads, so every run gets the same
     * absolute path.
     */
    private static final String PYTHON = new File("stubs/python3").getAbsolutePath();

    /**
     * The Mask R-CNN models that the tests load, made as a user would.
     */
    @BeforeClass
    public static void MakeModels() throws Exception
    {
        // Model files go under the working directory; their names are the two that
        // MaskRCNNLabelsEachNucleus uses. The stub must exit with 0 for each.
        new File("DeepLearningModels").mkdirs();
        for (String name : new String[]{"MaskRCNN_256x256_Norm=B", "MaskRCNN_512x512_Norm=CR"})
        {
            Process process = new ProcessBuilder(PYTHON, "-c", "import torch; torch.save(torch.nn.Identity(), 'DeepLearningModels/" + name + "')").inheritIO().start();
            assertEquals(0, process.waitFor());
        }
    }

    /**
     * A folder named as the keyword, holding a 16-bit image with three bright disks on a dark
     * ground, the keyword in its name too.
     */
    private File Folder() throws IOException
    {
        // The folder itself is named DAPI inside a fresh temporary folder.
        File folder = new File(tmp.newFolder(), "DAPI");
        folder.mkdir();
        BufferedImage image = new BufferedImage(90, 70, BufferedImage.TYPE_USHORT_GRAY);
        int[][] centres = {{20, 20}, {65, 25}, {40, 52}};
        for (int y = 0; y < 70; y++)
        {
            for (int x = 0; x < 90; x++)
            {
                // The background is 900. A pixel within squared distance 64 (radius 8) of any
                // centre becomes 42000. The centres lie at least about 36 pixels apart, so the
                // disks never touch.
                int value = 900;
                for (int[] c : centres)
                {
                    value = (x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) < 64 ? 42000 : value;
                }
                image.getRaster().setSample(x, y, 0, value);
            }
        }
        javax.imageio.ImageIO.write(image, "png", new File(folder, "cells_DAPI.png"));
        return folder;
    }

    private static DapiDL Segmenter(String model)
    {
        DapiDL dapi = new DapiDL(PYTHON, 20);
        dapi.Keyword = "DAPI";
        dapi.ModelName = model;
        return dapi;
    }

    private static void assertLabels(File file) throws IOException
    {
        BufferedImage labels = javax.imageio.ImageIO.read(file);
        assertEquals(BufferedImage.TYPE_USHORT_GRAY, labels.getType());
        int[] values = labels.getRaster().getSamples(0, 0, labels.getWidth(), labels.getHeight(), 0, (int[]) null);
        // Samples are unsigned. Four distinct values with a maximum of 3 can therefore only be 0,
        // 1, 2 and 3.
        assertEquals(4, Arrays.stream(values).distinct().count());
        assertEquals(3, Arrays.stream(values).max().getAsInt());
    }

    private int LogLines(File log) throws IOException
    {
        // Gives 0 before anything has been logged.
        return log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
    }

    @Test
    public void MaskRCNNLabelsEachNucleus() throws Exception
    {
        for (String model : new String[]{"MaskRCNN_256x256_Norm=B", "MaskRCNN_512x512_Norm=CR"})
        {
            File folder = Folder();
            assertTrue(Segmenter(model).Segmentation(folder.getPath(), false, null));
            // The Mask R-CNN run must leave its script under tmp in the image folder.
            assertTrue(new File(folder, "tmp/Script.py").exists());
            assertLabels(new File(folder, "cells_DAPI - Labels.png"));
        }
    }

    @Test
    public void CellPoseLabelsEachNucleus() throws Exception
    {
        File folder = Folder();
        assertTrue(Segmenter("CellPose_cpu_30_0.4").Segmentation(folder.getPath(), false, null));
        assertLabels(new File(folder, "cells_DAPI - Labels.png"));
        // The CellPose run must leave no tmpImages folder behind.
        assertFalse(new File(folder, "tmpImages").exists());
    }

    @Test
    public void MesmerLabelsEachNucleus() throws Exception
    {
        File folder = Folder();
        assertTrue(Segmenter("Mesmer_mpp=0.5").Segmentation(folder.getPath(), false, null));
        assertLabels(new File(folder, "cells_Nuclei Labels..png"));
    }

    @Test
    public void WrongSettingsAndFailedRunsAreReported() throws Exception
    {
        String folder = Folder().getPath();
        File log = new File(tmp.getRoot(), "log.txt");
        LogFile logfile = new LogFile(log.getPath());
        DapiDL noKeyword = Segmenter("Mesmer");
        noKeyword.Keyword = null;
        // A null model name or null keyword is rejected.
        assertThrows(IllegalArgumentException.class, () -> Segmenter(null).Segmentation(folder, false, logfile));
        assertThrows(IllegalArgumentException.class, () -> noKeyword.Segmentation(folder, false, logfile));
        // Each of these names must be rejected up front, and the check after the loop requires
        // that none of them writes to the log.
        for (String model : new String[]{"UNet", "MaskRCNN_128x128_Norm=B", "CellPose_cpu_30", "CellPose_tpu_30_0.4"})
        {
            assertThrows(IllegalArgumentException.class, () -> Segmenter(model).Segmentation(folder, false, logfile));
        }
        assertEquals(0, LogLines(log));
        // Each of these throws IOException and adds one log line, giving 2.
        for (String model : new String[]{"MaskRCNN_256x256", "MaskRCNN_256x256_Norm=X"})
        {
            assertThrows(IOException.class, () -> Segmenter(model).Segmentation(folder, false, logfile));
        }
        assertEquals(2, LogLines(log));
        // Each of these returns false and adds one line, bringing the total to 4.
        assertFalse(Segmenter("Mesmer_mpp=0.5_x").Segmentation(folder, false, logfile));
        assertFalse(Segmenter("Mesmer_size=3").Segmentation(folder, false, logfile));
        assertEquals(4, LogLines(log));
        // A well-formed name with no model file behind it returns false and logs at least one more
        // line.
        assertFalse(Segmenter("MaskRCNN_256x256_Norm=B_absent").Segmentation(folder, false, logfile));
        assertTrue(LogLines(log) > 4);
    }

}
