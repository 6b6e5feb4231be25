/*
 * Command-line entry point that picks a job from the first argument and an exact argument count:
 * registering a folder's images with StackRegistration or segmenting with DapiDL, then printing
 * the time or result; any other input prints usage.
 */
import registration.turboreg.StackRegistration;

import segmentation.cells.DapiDL;

import utils.LogFile;

/**
 * Runs the library from the command line:
 * register FOLDER REFERENCE_NAME TRANSLATION|RIGID_BODY|SCALED_ROTATION|AFFINE RESULT_FOLDER
 * segment PYTHON_PATH FOLDER KEYWORD MODEL_NAME LOG_FILE
 */
public class Example
{

    public static void main(String[] args) throws Exception
    {
        if (args.length == 5 && args[0].equals("register"))
        {
            StackRegistration registration = new StackRegistration();
            // The mode name is read as a public static int field of StackRegistration, so an
            // unknown name throws NoSuchFieldException.
            int transformation = StackRegistration.class.getField(args[3]).getInt(null);
            // Only .png and .tif names pass the filter, and the work uses every available
            // processor.
            registration.Process(args[1], args[2], (dir, name) -> name.endsWith(".png") || name.endsWith(".tif"), null, transformation, args[4], Runtime.getRuntime().availableProcessors());
            System.out.println("Alignment time: " + registration.time + " s");
        }
        else if (args.length == 6 && args[0].equals("segment"))
        {
            DapiDL segmentation = new DapiDL(args[1], 20);
            segmentation.Keyword = args[3];
            segmentation.ModelName = args[4];
            System.out.println("Segmentation result: " + segmentation.Segmentation(args[2], false, new LogFile(args[5])));
        }
        else
        {
            System.out.println("Usage: register FOLDER REFERENCE_NAME TRANSLATION|RIGID_BODY|SCALED_ROTATION|AFFINE RESULT_FOLDER");
            System.out.println("       segment PYTHON_PATH FOLDER KEYWORD MODEL_NAME LOG_FILE");
        }
    }

}
