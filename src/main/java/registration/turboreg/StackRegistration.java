/*
 * Registers a sequence of grayscale image files to one reference image and writes the aligned
 * frames as PNG files, either by a landmark-based TurboReg or by a TurboRegStochastic search. The
 * folder-based runs list and sort the files, locate the reference by name and write it first. They
 * then walk forward and then backward from it, each frame being aligned to the registered result
 * of its neighbour nearer the reference. The registration time accumulates in the shared `time`
 * field. A final pass builds check images under a "Check" subfolder. Other entry points register
 * one image pair in memory, or compute one transformation and apply it to a whole folder.
 */
package registration.turboreg;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import imageJ.IJInterfacor;

import imageTiTi.ImageIO;
import imageTiTi.ImageTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import processing.filters.SignalFilter;

import registration.RegistrationTools;

import utils.strings.StringToolsImageDV;
import utils.times.Chronometer;

public class StackRegistration
{

    /**
     * One chronometer is shared by every method: each registration takes its own marker and frees
     * it right after reading the elapsed time, so markers do not pile up across frames or calls.
     */
    private final Chronometer chrono = new Chronometer();
    /**
     * Accumulated registration time of the last run. It sums only the span from starting Align to
     * getting the transformed image, so file reading, filtering and writing are excluded. Each
     * folder run and each single-pair stochastic call resets it to 0 before adding.
     */
    public double time = 0;

    /**
     * Transformation codes accepted by every entry point. They are passed unchanged to Align and
     * Transform, and any other value makes the switch throw IllegalArgumentException.
     */
    public static final int TRANSLATION = 2, RIGID_BODY = 3, SCALED_ROTATION = 4, AFFINE = 6;

    /**
     * Runs one folder registration per acquisition tag, in list order, with the middle file of
     * each tag as reference. Each inner run resets `time`, so afterwards it holds only the last
     * tag's time. All runs write into the same result folder.
     */
    public void Process(String folderpath, List<String> subacq, Comparator<File> cmpf, int transformation, String resultpath, int nbCPU) throws Exception, Error
    {
        Iterator<String> iter = subacq.iterator();
        while (iter.hasNext())
        {
            final String acq = iter.next();
            // Keeps files whose name contains the tag, does not start with a dot, and contains
            // ".tif" or ".png" anywhere. So "a.tiff" matches, and a tag that is a substring of
            // another tag also picks up that other tag's files.
            FilenameFilter acqfnf = (dir, name) -> name.contains(acq) && name.charAt(0) != '.' && (name.contains(".tif") || name.contains(".png"));
            File[] images = new File(folderpath).listFiles(acqfnf);
            // The reference is chosen from the natural path order, even when cmpf sorts
            // differently in the inner run; only the name is passed on, so the inner run finds it
            // wherever cmpf puts it. For 9 files, 9 >> 1 = 4 selects the fifth file.
            Arrays.sort(images);
            // With no matching file, the index 0 >> 1 = 0 is read from an empty array and an
            // ArrayIndexOutOfBoundsException stops the whole loop before later tags are processed.
            System.out.println("Registration (" + acq + "), " + images.length + " images, Middle = " + images[images.length >> 1].getName());
            // The same filter built for the tag is reused so that the inner listing selects
            // exactly the files counted here.
            Process(folderpath, images[images.length >> 1].getName(), acqfnf, cmpf, transformation, resultpath, nbCPU);
            images = null;
            acqfnf = null;
        }
        iter = null;
    }

    /**
     * Same as the cropping overload with a crop margin of 0, so the registration box spans the
     * whole image.
     */
    public void Process(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, String resultpath, int nbCPU) throws Exception, Error
    {
        Process(folderpath, imagename, fnf, cmpf, transformation, 0, resultpath, nbCPU);
    }

    /**
     * Registers every file accepted by fnf to the file named imagename. Frames after the reference
     * are chained forward and frames before it backward. Each registered frame becomes the target
     * for the next, so alignment propagates step by step outward from the reference rather than
     * each frame going straight to it.
     */
    public void Process(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int crop, String resultpath, int nbCPU) throws Exception, Error
    {
        // A single TurboReg instance serves both passes; Align and getTransformedImage must be
        // called in that order for each frame, since the result is read from the instance
        // afterwards.
        TurboReg turboreg = new TurboReg(nbCPU);
        File resfolder = new File(resultpath);
        if (resfolder.exists() == false)
        {
            // The result folder is created if needed, including its parents. Its existing files
            // are not removed, so a rerun overwrites only files with the same names.
            resfolder.mkdirs();
        }

        // Create the image list
        File[] images = new File(folderpath).listFiles(fnf);
        // Sort if necessary
        if (cmpf == null)
        {
            // The sorted order defines the neighbour chain: each frame is aligned to whichever
            // frame sits next to it, on the reference side, in this order.
            Arrays.sort(images);
        }
        else
        {
            Arrays.sort(images, cmpf);
        }

        // Find the target image
        int pos = 0;
        // The comparison ignores case, so "Img05.TIF" matches a request for "img05.tif". If two
        // files differ only in case, the first in sorted order wins.
        while (pos < images.length && images[pos].getName().equalsIgnoreCase(imagename) == false)
        {
            pos++;
        }
        if (images.length <= pos)
        {
            // Thrown before any frame is registered, though the result folder may already have
            // been created.
            throw new IllegalArgumentException("The image name was not found.");
        }

        // Initialize the registration
        BufferedImage target = ImageIO.Read(images[pos].getAbsolutePath());
        // The reference is never transformed: it only serves as the first target of both passes.
        ImagePlus imptarget = IJInterfacor.BufferedImageToImagePlus(target);
        String ext = StringToolsImageDV.FindExtension(images[pos].getName());
        // The reference is copied to the results as PNG under its own name with its extension
        // replaced, so the output folder holds a complete stack including the unmoved frame.
        ImageIO.Write(target, resultpath + '/' + images[pos].getName().replace(ext, "png"), 6);
        int width = target.getWidth();
        int height = target.getHeight();
        // Reset here, after the reference is written, so only the frame registrations below are
        // timed.
        time = 0;
        // Process the next images
        for (int i = pos + 1; i < images.length; ++i)
        {
            // Load the next image
            BufferedImage source = ImageIO.Read(images[i].getAbsoluteFile());
            // Check conditions
            if (ImageTools.areDimensionsAndTypeEqual(source, target) == false)
            {
                // The check compares the new frame with the previous raw frame (the reference on
                // the first step), not with the registered result. Any change of size or type in
                // the sequence stops the run, leaving the frames already written on disk.
                System.out.println("source = " + source.getType() + " => " + source.getWidth() + " x " + source.getHeight());
                System.out.println("target = " + target.getType() + " => " + target.getWidth() + " x " + target.getHeight());
                throw new IllegalArgumentException("Images have different types and dimensions.");
            }

            // Register and save to disk
            ImagePlus impsource = IJInterfacor.BufferedImageToImagePlus(source);
            // The timed span covers only the alignment and the retrieval of its output.
            int marker = chrono.NewMarker();
            // Both crop boxes run from (crop, crop) to (width - crop - 1, height - crop - 1). For
            // a 512-pixel width and crop 10 that is x from 10 to 501. Each landmark is given twice
            // with the same coordinates, first for the source and then for the target, so
            // registration starts from the identity.
            switch (transformation)
            {
                // One landmark at the centre: for 512 x 400 that is (256, 200).
                case TRANSLATION:
                    turboreg.Align(impsource, TRANSLATION, imptarget,
                            crop, crop, width - crop - 1, height - crop - 1,
                            crop, crop, width - crop - 1, height - crop - 1,
                            width >> 1, height >> 1,
                            width >> 1, height >> 1);
                    break;
                // Three landmarks on the vertical centre line. `3 * height >> 2` evaluates the
                // product first, so for a height of 400 the points are (256, 200), (256, 100) and
                // (256, 300) when width is 512.
                case RIGID_BODY:
                    turboreg.Align(impsource, RIGID_BODY, imptarget,
                            crop, crop, width - crop - 1, height - crop - 1,
                            crop, crop, width - crop - 1, height - crop - 1,
                            width >> 1, height >> 1,
                            width >> 1, height >> 1,
                            width >> 1, height >> 2,
                            width >> 1, height >> 2,
                            width >> 1, 3 * height >> 2,
                            width >> 1, 3 * height >> 2);
                    break;
                // Two landmarks on the horizontal centre line at a quarter and three quarters of
                // the width. For 512 x 400 these are (128, 200) and (384, 200).
                case SCALED_ROTATION:
                    turboreg.Align(impsource, SCALED_ROTATION, imptarget,
                            crop, crop, width - crop - 1, height - crop - 1,
                            crop, crop, width - crop - 1, height - crop - 1,
                            width >> 2, height >> 1,
                            width >> 2, height >> 1,
                            3 * width >> 2, height >> 1,
                            3 * width >> 2, height >> 1);
                    break;
                // Three landmarks forming a triangle: top centre and the two lower quarters. For
                // 512 x 400 they are (256, 100), (128, 300) and (384, 300).
                case AFFINE:
                    turboreg.Align(impsource, AFFINE, imptarget,
                            crop, crop, width - crop - 1, height - crop - 1,
                            crop, crop, width - crop - 1, height - crop - 1,
                            width >> 1, height >> 2,
                            width >> 1, height >> 2,
                            width >> 2, 3 * height >> 2,
                            width >> 2, 3 * height >> 2,
                            3 * width >> 2, 3 * height >> 2,
                            3 * width >> 2, 3 * height >> 2);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid transformation.");
            }
            // The transformed source becomes the next frame's target, so it must be read before
            // the next Align replaces it.
            ImagePlus result = turboreg.getTransformedImage();
            // Time is added before the marker is freed, because the elapsed time is read from that
            // marker.
            time += chrono.getTimeSinceMarker(marker);
            chrono.FreeMarker(marker);
            // Save result image
            switch (source.getType())
            {
                // The output format follows the type of the input file, not that of the result.
                // 8-bit inputs are written from the result as returned by ImagePlus.
                case BufferedImage.TYPE_BYTE_GRAY:
                    ImageIO.Write(result.getBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    break;
                // For 16-bit inputs the result is written as 16-bit data. A float result is first
                // scanned for its range and then scaled into 16 bits, so its grey values are
                // stretched to the result's own minimum and maximum rather than kept.
                case BufferedImage.TYPE_USHORT_GRAY:
                    if (result.getProcessor() instanceof ShortProcessor)
                    {
                        ImageIO.Write(((ShortProcessor) result.getProcessor()).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    }
                    else if (result.getProcessor() instanceof FloatProcessor)
                    {
                        FloatProcessor processor = (FloatProcessor) result.getProcessor();
                        processor.findMinAndMax();
                        ImageIO.Write(processor.convertToShortProcessor(true).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    }
                    else
                    {
                        throw new IllegalStateException("Image encoding not supported (yet).");
                    }
                    break;
                // Any other input type fails only after the frame has been registered and timed,
                // and earlier frames stay on disk.
                default:
                    throw new IllegalStateException("Image type not supported");
            }
            // The raw frame is kept for the next size and type check, while its registered version
            // becomes the next alignment target.
            target = source;
            imptarget = result;
            impsource = null;
            source = null;
        }
        // Frees the forward chain's images before the backward pass reloads the reference.
        System.gc();

        // The backward pass restarts from the reference as read from disk, so frames before it are
        // chained from the unmoved reference and not from any forward result.
        target = ImageIO.Read(images[pos].getAbsoluteFile());
        imptarget = IJInterfacor.BufferedImageToImagePlus(target);
        // Process the previous images
        for (int i = pos - 1; i >= 0; --i)
        {
            // Load the next image
            BufferedImage source = ImageIO.Read(images[i].getAbsoluteFile());
            // Check conditions
            if (ImageTools.areDimensionsAndTypeEqual(source, target) == false)
            {
                System.out.println("source = " + source.getType() + " => " + source.getWidth() + " x " + source.getHeight());
                System.out.println("target = " + target.getType() + " => " + target.getWidth() + " x " + target.getHeight());
                throw new IllegalArgumentException("Images have different types and dimensions.");
            }

            // Register and save to disk
            ImagePlus impsource = IJInterfacor.BufferedImageToImagePlus(source);
            int marker = chrono.NewMarker();
            switch (transformation)
            {
                case TRANSLATION:
                    turboreg.Align(impsource, TRANSLATION, imptarget,
                            crop, crop, width - crop - 1, height - crop - 1,
                            crop, crop, width - crop - 1, height - crop - 1,
                            width >> 1, height >> 1,
                            width >> 1, height >> 1);
                    break;
                case RIGID_BODY:
                    turboreg.Align(impsource, RIGID_BODY, imptarget,
                            crop, crop, width - crop - 1, height - crop - 1,
                            crop, crop, width - crop - 1, height - crop - 1,
                            width >> 1, height >> 1,
                            width >> 1, height >> 1,
                            width >> 1, height >> 2,
                            width >> 1, height >> 2,
                            width >> 1, 3 * height >> 2,
                            width >> 1, 3 * height >> 2);
                    break;
                case SCALED_ROTATION:
                    turboreg.Align(impsource, SCALED_ROTATION, imptarget,
                            crop, crop, width - crop - 1, height - crop - 1,
                            crop, crop, width - crop - 1, height - crop - 1,
                            width >> 2, height >> 1,
                            width >> 2, height >> 1,
                            3 * width >> 2, height >> 1,
                            3 * width >> 2, height >> 1);
                    break;
                case AFFINE:
                    turboreg.Align(impsource, AFFINE, imptarget,
                            crop, crop, width - crop - 1, height - crop - 1,
                            crop, crop, width - crop - 1, height - crop - 1,
                            width >> 1, height >> 2,
                            width >> 1, height >> 2,
                            width >> 2, 3 * height >> 2,
                            width >> 2, 3 * height >> 2,
                            3 * width >> 2, 3 * height >> 2,
                            3 * width >> 2, 3 * height >> 2);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid transformation.");
            }
            ImagePlus result = turboreg.getTransformedImage();
            time += chrono.getTimeSinceMarker(marker);
            chrono.FreeMarker(marker);

            // Save result image
            switch (source.getType())
            {
                case BufferedImage.TYPE_BYTE_GRAY:
                    ImageIO.Write(result.getBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    break;
                case BufferedImage.TYPE_USHORT_GRAY:
                    if (result.getProcessor() instanceof ShortProcessor)
                    {
                        ImageIO.Write(((ShortProcessor) result.getProcessor()).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    }
                    else if (result.getProcessor() instanceof FloatProcessor)
                    {
                        FloatProcessor processor = (FloatProcessor) result.getProcessor();
                        processor.findMinAndMax();
                        ImageIO.Write(processor.convertToShortProcessor(true).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    }
                    else
                    {
                        throw new IllegalStateException("Image encoding not supported (yet).");
                    }
                    break;
                default:
                    throw new IllegalStateException("Image type not supported");
            }
            // As in the forward pass, frame i - 1 is next aligned to the registered frame i,
            // moving step by step toward the start of the list.
            target = source;
            imptarget = result;
            impsource = null;
            source = null;
        }

        // Create checking images
        RegistrationTools.CreateCheckImages(resultpath, resultpath + "/Check/");
        // Display timing
        System.out.println("Total Time = " + time);
        turboreg = null;
        resfolder = null;
        images = null;
    }

    /**
     * Same as the cropping overload with a margin of 0.
     */
    public void StochasticProcess(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int nbIterations, boolean Aggressive, SignalFilter filter, String resultpath, int nbCPU) throws Exception, Error
    {
        StochasticProcess(folderpath, imagename, fnf, cmpf, transformation, 0, nbIterations, Aggressive, filter, resultpath, nbCPU);
    }

    /**
     * Applies one margin to all four sides.
     */
    public void StochasticProcess(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int crop, int nbIterations, boolean Aggressive, SignalFilter filter, String resultpath, int nbCPU) throws Exception, Error
    {
        StochasticProcess(folderpath, imagename, fnf, cmpf, transformation, crop, crop, crop, crop, nbIterations, Aggressive, filter, resultpath, nbCPU);
    }

    /**
     * Folder registration with TurboRegStochastic instead of landmarks. When a filter is given it
     * is applied to the reference and to every frame before registration, and the written images
     * are the registered filtered frames. The crop margins are given per side: left, top, right
     * and bottom.
     */
    public void StochasticProcess(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int cropX0, int cropY0, int cropX1, int cropY1, int nbIterations, boolean Aggressive, SignalFilter filter, String resultpath, int nbCPU) throws Exception, Error
    {
        // Checked first, so a value below 7 fails before any folder is created or file read.
        if (nbIterations < 7)
        {
            throw new IllegalArgumentException("At least 7 iterations are required.");
        }

        TurboRegStochastic turboreg = new TurboRegStochastic(nbCPU);
        File resfolder = new File(resultpath);
        if (resfolder.exists() == false)
        {
            resfolder.mkdirs();
        }

        // Create the image list
        File[] images = new File(folderpath).listFiles(fnf);
        // Sort if necessary
        if (cmpf == null)
        {
            Arrays.sort(images);
        }
        else
        {
            Arrays.sort(images, cmpf);
        }

        // Find the target image
        int pos = 0;
        while (pos < images.length && images[pos].getName().equalsIgnoreCase(imagename) == false)
        {
            pos++;
        }
        if (images.length <= pos)
        {
            throw new IllegalArgumentException("The image name was not found.");
        }

        // Initialize the registration
        BufferedImage target = ImageIO.Read(images[pos].getAbsolutePath());

        // The filtered reference is what gets written to the results and used as the first target.
        if (filter != null)
        {
            target = filter.Filter(target, nbCPU);
        }

        ImagePlus imptarget = IJInterfacor.BufferedImageToImagePlus(target);
        String ext = StringToolsImageDV.FindExtension(images[pos].getName());
        ImageIO.Write(target, resultpath + '/' + images[pos].getName().replace(ext, "png"), 6);
        // Width and height are taken after filtering, so the crop boxes are measured in the
        // filtered image's size.
        int width = target.getWidth();
        int height = target.getHeight();
        time = 0;

        // Process the next images
        for (int i = pos + 1; i < images.length; ++i)
        {
            // Load the next image
            BufferedImage source = ImageIO.Read(images[i].getAbsoluteFile());
            // Check conditions
            if (ImageTools.areDimensionsAndTypeEqual(source, target) == false)
            {
                System.out.println("source = " + source.getType() + " => " + source.getWidth() + " x " + source.getHeight());
                System.out.println("target = " + target.getType() + " => " + target.getWidth() + " x " + target.getHeight());
                throw new IllegalArgumentException("Images have different types and dimensions.");
            }
            //filter images if requested
            if (filter != null)
            {
                // Filtering happens after the size and type check, so the check sees the frame as
                // loaded from disk.
                source = filter.Filter(source, nbCPU);
            }

            // Register and save to disk
            ImagePlus impsource = IJInterfacor.BufferedImageToImagePlus(source);
            int marker = chrono.NewMarker();
            // All four cases pass the same arguments apart from the code; no landmarks are given.
            // The box runs from (cropX0, cropY0) to (width - cropX1, height - cropY1): for 512 x
            // 400 with margins 10, 20, 10, 20 it is (10, 20) to (502, 380), and with zero margins
            // it is (0, 0) to (512, 400).
            switch (transformation)
            {
                case TRANSLATION:
                    turboreg.Align(impsource, TRANSLATION, imptarget,
                            nbIterations, Aggressive,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1);
                    break;
                case RIGID_BODY:
                    turboreg.Align(impsource, RIGID_BODY, imptarget,
                            nbIterations, Aggressive,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1);
                    break;
                case SCALED_ROTATION:
                    turboreg.Align(impsource, SCALED_ROTATION, imptarget,
                            nbIterations, Aggressive,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1);
                    break;
                case AFFINE:
                    turboreg.Align(impsource, AFFINE, imptarget,
                            nbIterations, Aggressive,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid transformation.");
            }
            ImagePlus result = turboreg.getTransformedImage();
            time += chrono.getTimeSinceMarker(marker);
            chrono.FreeMarker(marker);
            // Save result image
            switch (source.getType())
            {
                case BufferedImage.TYPE_BYTE_GRAY:
                    ImageIO.Write(result.getBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    break;
                case BufferedImage.TYPE_USHORT_GRAY:
                    if (result.getProcessor() instanceof ShortProcessor)
                    {
                        ImageIO.Write(((ShortProcessor) result.getProcessor()).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    }
                    else if (result.getProcessor() instanceof FloatProcessor)
                    {
                        FloatProcessor processor = (FloatProcessor) result.getProcessor();
                        processor.findMinAndMax();
                        ImageIO.Write(processor.convertToShortProcessor(true).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    }
                    else
                    {
                        throw new IllegalStateException("Image encoding not supported (yet).");
                    }
                    break;
                default:
                    throw new IllegalStateException("Image type not supported");
            }
            // The filtered frame is kept as the next target reference for the checks, and its
            // registered version as the next alignment target.
            target = source;
            imptarget = result;
            impsource = null;
            source = null;
        }
        System.gc();

        // The backward pass starts again from the reference file as read from disk, filtered as in
        // the forward pass.
        target = ImageIO.Read(images[pos].getAbsoluteFile());
        if (filter != null)
        {
            target = filter.Filter(target, nbCPU);
        }
        imptarget = IJInterfacor.BufferedImageToImagePlus(target);
        // Process the previous images
        for (int i = pos - 1; i >= 0; --i)
        {
            // Load the next image
            BufferedImage source = ImageIO.Read(images[i].getAbsoluteFile());
            // Check conditions
            if (ImageTools.areDimensionsAndTypeEqual(source, target) == false)
            {
                System.out.println("source = " + source.getType() + " => " + source.getWidth() + " x " + source.getHeight());
                System.out.println("target = " + target.getType() + " => " + target.getWidth() + " x " + target.getHeight());
                throw new IllegalArgumentException("Images have different types and dimensions.");
            }
            // Same order as forward: check the raw frame first, then filter it.
            if (filter != null)
            {
                source = filter.Filter(source, nbCPU);
            }

            // Register and save to disk
            ImagePlus impsource = IJInterfacor.BufferedImageToImagePlus(source);
            int marker = chrono.NewMarker();
            switch (transformation)
            {
                case TRANSLATION:
                    turboreg.Align(impsource, TRANSLATION, imptarget,
                            nbIterations, Aggressive,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1);
                    break;
                case RIGID_BODY:
                    turboreg.Align(impsource, RIGID_BODY, imptarget,
                            nbIterations, Aggressive,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1);
                    break;
                case SCALED_ROTATION:
                    turboreg.Align(impsource, SCALED_ROTATION, imptarget,
                            nbIterations, Aggressive,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1);
                    break;
                case AFFINE:
                    turboreg.Align(impsource, AFFINE, imptarget,
                            nbIterations, Aggressive,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1,
                            cropX0, cropY0,
                            width - cropX1, height - cropY1);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid transformation.");
            }
            ImagePlus result = turboreg.getTransformedImage();
            time += chrono.getTimeSinceMarker(marker);
            chrono.FreeMarker(marker);
            // Save result image
            switch (source.getType())
            {
                case BufferedImage.TYPE_BYTE_GRAY:
                    ImageIO.Write(result.getBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    break;
                case BufferedImage.TYPE_USHORT_GRAY:
                    if (result.getProcessor() instanceof ShortProcessor)
                    {
                        ImageIO.Write(((ShortProcessor) result.getProcessor()).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    }
                    else if (result.getProcessor() instanceof FloatProcessor)
                    {
                        FloatProcessor processor = (FloatProcessor) result.getProcessor();
                        processor.findMinAndMax();
                        ImageIO.Write(processor.convertToShortProcessor(true).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
                    }
                    else
                    {
                        throw new IllegalStateException("Image encoding not supported (yet).");
                    }
                    break;
                default:
                    throw new IllegalStateException("Image type not supported");
            }
            target = source;
            // The registered frame becomes the target for frame i - 1.
            imptarget = result;
            impsource = null;
            source = null;
        }

        // Create checking images
        RegistrationTools.CreateCheckImages(resultpath, resultpath + "/Check/");
        // Display timing
        System.out.println("Total Time = " + time);
        turboreg = null;
        resfolder = null;
        images = null;
    }

    /**
     * Registers one pair in memory with no cropping; nothing is written to disk.
     */
    public BufferedImage StochasticProcess(BufferedImage source, BufferedImage target, int transformation, int nbIterations, boolean Aggressive, int nbCPU) throws Exception, Error
    {
        return StochasticProcess(source, target, transformation, 0, nbIterations, Aggressive, nbCPU);
    }

    /**
     * Applies one margin to all four sides.
     */
    public BufferedImage StochasticProcess(BufferedImage source, BufferedImage target, int transformation, int crop, int nbIterations, boolean Aggressive, int nbCPU) throws Exception, Error
    {
        return StochasticProcess(source, target, transformation, crop, crop, crop, crop, nbIterations, Aggressive, nbCPU);
    }

    /**
     * Registers source onto target with TurboRegStochastic and returns the transformed source in
     * the source's pixel depth. It uses the same crop box convention as the folder version, takes
     * no filter, and resets and refills `time` for this single registration.
     */
    public BufferedImage StochasticProcess(BufferedImage source, BufferedImage target, int transformation, int cropX0, int cropY0, int cropX1, int cropY1, int nbIterations, boolean Aggressive, int nbCPU) throws Exception, Error
    {
        if (nbIterations < 7)
        {
            throw new IllegalArgumentException("At least 7 iterations are required.");
        }

        TurboRegStochastic turboreg = new TurboRegStochastic(nbCPU);
        ImagePlus imptarget = IJInterfacor.BufferedImageToImagePlus(target);
        int width = target.getWidth();
        int height = target.getHeight();
        // Reset before the check, so a mismatch leaves `time` at 0.
        time = 0;

        // Check conditions
        if (ImageTools.areDimensionsAndTypeEqual(source, target) == false)
        {
            // Unlike the folder runs, the mismatch details go to the error stream.
            System.err.println("source = " + source.getType() + " => " + source.getWidth() + " x " + source.getHeight());
            System.err.println("target = " + target.getType() + " => " + target.getWidth() + " x " + target.getHeight());
            throw new IllegalArgumentException("Images have different types or dimensions.");
        }

        // Register
        ImagePlus impsource = IJInterfacor.BufferedImageToImagePlus(source);
        int marker = chrono.NewMarker();
        switch (transformation)
        {
            case TRANSLATION:
                turboreg.Align(impsource, TRANSLATION, imptarget,
                        nbIterations, Aggressive,
                        cropX0, cropY0,
                        width - cropX1, height - cropY1,
                        cropX0, cropY0,
                        width - cropX1, height - cropY1);
                break;
            case RIGID_BODY:
                turboreg.Align(impsource, RIGID_BODY, imptarget,
                        nbIterations, Aggressive,
                        cropX0, cropY0,
                        width - cropX1, height - cropY1,
                        cropX0, cropY0,
                        width - cropX1, height - cropY1);
                break;
            case SCALED_ROTATION:
                turboreg.Align(impsource, SCALED_ROTATION, imptarget,
                        nbIterations, Aggressive,
                        cropX0, cropY0,
                        width - cropX1, height - cropY1,
                        cropX0, cropY0,
                        width - cropX1, height - cropY1);
                break;
            case AFFINE:
                turboreg.Align(impsource, AFFINE, imptarget,
                        nbIterations, Aggressive,
                        cropX0, cropY0,
                        width - cropX1, height - cropY1,
                        cropX0, cropY0,
                        width - cropX1, height - cropY1);
                break;
            default:
                throw new IllegalArgumentException("Invalid transformation.");
        }
        ImagePlus result = turboreg.getTransformedImage();
        time += chrono.getTimeSinceMarker(marker);
        chrono.FreeMarker(marker);
        // Only the returned BufferedImage leaves the method; the ImagePlus wrappers are dropped
        // here.
        impsource = null;
        imptarget = null;
        // Convert result image
        switch (source.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
                return result.getBufferedImage();
            // A float result is rescaled to its own minimum and maximum before conversion, as in
            // the folder runs, so returned grey levels are not those of the float output.
            case BufferedImage.TYPE_USHORT_GRAY:
                if (result.getProcessor() instanceof ShortProcessor)
                {
                    return ((ShortProcessor) result.getProcessor()).get16BitBufferedImage();
                }
                else if (result.getProcessor() instanceof FloatProcessor)
                {
                    FloatProcessor processor = (FloatProcessor) result.getProcessor();
                    processor.findMinAndMax();
                    return processor.convertToShortProcessor(true).get16BitBufferedImage();
                }
                else
                {
                    throw new IllegalStateException("Image encoding not supported (yet).");
                }
            default:
                // Any source type other than 8-bit or 16-bit grey is rejected after the
                // registration has run and been timed.
                throw new IllegalStateException("Image type not supported");
        }
    }

    //--------------------------------------------------------------------------
    public void Process(BufferedImage source, BufferedImage target, String folderpath, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int crop, String resultpath, int nbCPU) throws Exception, Error
    {
        // Computes one transformation, aligning source onto target, and applies that same
        // transformation to every file accepted by fnf. All frames therefore move together rather
        // than being chained. The method neither times the registration nor resets `time`, and
        // builds no check images.
        TurboReg turboreg = new TurboReg(nbCPU);
        File resfolder = new File(resultpath);
        if (resfolder.exists() == false)
        {
            resfolder.mkdirs();
        }

        // Create the image list
        File[] images = new File(folderpath).listFiles(fnf);
        // Sort if necessary
        if (cmpf == null)
        {
            Arrays.sort(images);
        }
        else
        {
            // Sorting only fixes the processing order here, since each file is transformed
            // independently.
            Arrays.sort(images, cmpf);
        }

        // Initialize the registration
        ImagePlus imptarget = IJInterfacor.BufferedImageToImagePlus(target);
        int width = target.getWidth();
        int height = target.getHeight();

        // Compute the transformation from the source to the target
        ImagePlus impsrc = IJInterfacor.BufferedImageToImagePlus(source);
        // Landmarks and crop boxes are set exactly as in the chained folder run, with the box and
        // points derived from the target's size.
        switch (transformation)
        {
            case TRANSLATION:
                turboreg.Align(impsrc, TRANSLATION, imptarget,
                        crop, crop, width - crop - 1, height - crop - 1,
                        crop, crop, width - crop - 1, height - crop - 1,
                        width >> 1, height >> 1,
                        width >> 1, height >> 1);
                break;
            case RIGID_BODY:
                turboreg.Align(impsrc, RIGID_BODY, imptarget,
                        crop, crop, width - crop - 1, height - crop - 1,
                        crop, crop, width - crop - 1, height - crop - 1,
                        width >> 1, height >> 1,
                        width >> 1, height >> 1,
                        width >> 1, height >> 2,
                        width >> 1, height >> 2,
                        width >> 1, 3 * height >> 2,
                        width >> 1, 3 * height >> 2);
                break;
            case SCALED_ROTATION:
                turboreg.Align(impsrc, SCALED_ROTATION, imptarget,
                        crop, crop, width - crop - 1, height - crop - 1,
                        crop, crop, width - crop - 1, height - crop - 1,
                        width >> 2, height >> 1,
                        width >> 2, height >> 1,
                        3 * width >> 2, height >> 1,
                        3 * width >> 2, height >> 1);
                break;
            case AFFINE:
                turboreg.Align(impsrc, AFFINE, imptarget,
                        crop, crop, width - crop - 1, height - crop - 1,
                        crop, crop, width - crop - 1, height - crop - 1,
                        width >> 1, height >> 2,
                        width >> 1, height >> 2,
                        width >> 2, 3 * height >> 2,
                        width >> 2, 3 * height >> 2,
                        3 * width >> 2, 3 * height >> 2,
                        3 * width >> 2, 3 * height >> 2);
                break;
            default:
                throw new IllegalArgumentException("Invalid transformation.");
        }
        // Only the turboreg instance keeps the computed transformation from here on; the pair's
        // ImagePlus wrappers are no longer needed.
        impsrc = null;
        imptarget = null;

        // Apply the transformation to the images
        for (int i = images.length - 1; 0 <= i; --i)
        {
            // Files are processed from last to first. There is no size or type check against the
            // pair used for the alignment.
            BufferedImage image = ImageIO.Read(images[i]);
            ImagePlus impim = IJInterfacor.BufferedImageToImagePlus(image);
            // Reuses the transformation stored by the Align call above; Align must have run first
            // on this same instance.
            turboreg.Transform(impim, transformation);
            ImageProcessor processor = turboreg.getTransformedImage().getProcessor();
            // The output depth follows the processor class of the transformed image, not the input
            // file type.
            if (processor instanceof ByteProcessor)
            {
                ImageIO.Write(((ByteProcessor) processor).getBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
            }
            else if (processor instanceof ShortProcessor)
            {
                // A 16-bit processor is written with its values unchanged.
                ImageIO.Write(((ShortProcessor) processor).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
            }
            else if (processor instanceof FloatProcessor)
            {
                ((FloatProcessor) processor).findMinAndMax();
                // A float result is rescaled to its own range into 16 bits. A processor of any
                // other class writes no file for that image, and the loop moves on.
                ImageIO.Write(((FloatProcessor) processor).convertToShortProcessor(true).get16BitBufferedImage(), resultpath + '/' + PngName(images[i].getName()), 6);
            }
            processor = null;
            impim = null;
            image = null;
        }

        turboreg = null;
        resfolder = null;
        images = null;
    }

    /**
     * The name of a result image: only a ".tiff" or ".tif" in the name is changed to ".png". Names
     * that are already .png keep their name.
     */
    private static String PngName(String name)
    {
        // ".tiff" must be replaced before ".tif"; in the other order "a.tiff" would become
        // "a.pngf". Every occurrence is replaced, so "x.tif_1.tif" becomes "x.png_1.png".
        return name.replace(".tiff", ".png").replace(".tif", ".png");
    }

}
