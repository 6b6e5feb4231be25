/*
 * Runs nuclei segmentation on the images of one directory by handing them to one of three external
 * Python tools, picked by the case-insensitive prefix of ModelName. The public fields must be set
 * before Segmentation is called, and that method checks ModelName and Keyword before dispatching.
 * For Mask R-CNN, one generated script processes the whole directory. For CellPose, the matching
 * PNGs are copied to a temporary folder, the cellpose module is run on them, and its masks are
 * converted into label images. For Mesmer, one script per image is generated and run. Each path
 * prints its progress, logs failures when a LogFile is given, and returns false on failure.
 */
package segmentation.cells;

import filesAndFolders.FilesFolders;

import imageTiTi.ImageFeatures;
import imageTiTi.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import utils.LogFile;
import utils.cmd.LaunchCMD;
import utils.python.PythonLauncher;

public class DapiDL {

    private final int Magnification;
    /**
     * Interpreter used both by PythonLauncher and as the first word of the CellPose command line.
     */
    private final String Python_Path;

    public DapiDL(String Python_Path, int Magnification){
        this.Python_Path = Python_Path;
        this.Magnification = Magnification;
    }

    /**
     * Substring that an image file name must contain to be segmented by CellPose or Mesmer. Mask
     * R-CNN receives it as an argument in its script.
     */
    public String Keyword = null;
    /**
     * Chooses the backend by prefix and also carries its parameters. Mask R-CNN reads a size and a
     * "_Norm=" code from it, CellPose reads four "_"-separated fields, and Mesmer reads an
     * optional "mpp=" field.
     */
    public String ModelName = null;
    /**
     * Only Mask R-CNN uses it, passed as BoxProbability. Values must lie strictly between 0 and 1.
     */
    public float Threshold = 0.13f; // Mask threshold: [0-1]
    /**
     * BatchSize, BorderEffectSize and CheckOverlap are copied only into the Mask R-CNN script.
     */
    public int BatchSize = 5;       // Number of images to process at the same time
    public int BorderEffectSize = 73;
    public int CheckOverlap = 7;

    /**
     * Only Mask R-CNN uses it, as SaveIndividualObject.
     */
    public boolean SaveNuclei = true;

    /**
     * The text as it goes between single quotes in a generated Python script: its backslashes and
     * quotes are escaped.
     */
    private static String PythonText(String text){
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again. For example, it's becomes it\'s, and a\b becomes a\\b.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Segmentation des noyaux avec le modele designe par ModelName (Mask R-CNN, CellPose ou Mesmer).
     * @param outputdir Repertoire contenant les images et recevant les resultats.
     * @param AllowMultipleGPUs Autorise l'utilisation de plusieurs GPUs (Mask R-CNN uniquement).
     * @param log
     * @throws java.lang.Exception
     */
    public boolean Segmentation(String outputdir, boolean AllowMultipleGPUs, LogFile log) throws Exception {
        if(ModelName == null)
            throw new IllegalArgumentException("No model name.");
        if(Keyword == null)
            throw new IllegalArgumentException("No keyword.");
        // The prefixes are tested in this order, so a name such as "CellPose_gpu_30_0.4" reaches
        // the CellPose branch. Any other prefix ends in the IllegalArgumentException below.
        if(ModelName.toLowerCase().startsWith("maskrcnn"))
            return SegmentationMaskRCNN(outputdir, AllowMultipleGPUs, log);
        if(ModelName.toLowerCase().startsWith("cellpose"))
            return SegmentationCellPose(outputdir, log);
        if(ModelName.toLowerCase().startsWith("mesmer"))
            return SegmentationMesmer(outputdir, log);
        throw new IllegalArgumentException("Unsupported model name: '"+ModelName+"'.");
    }
    
    private boolean SegmentationMaskRCNN(String outputdir, boolean AllowMultipleGPUs, LogFile log) throws IOException, InterruptedException{
        System.out.println("\n\nStarting nuclei segmentation using Mask R-CNN.");
        
        /* Dimension du modele de DL, lue dans son nom. */
        int ModelDim;
        // The first size tag found wins, so a name containing both sizes is read as 256.
        if(ModelName.contains("256x256"))
            ModelDim = 256;
        else if(ModelName.contains("512x512"))
            ModelDim = 512;
        else
            throw new IllegalArgumentException("Model dimensions not found.");
        
        /* Verification des donnees. */
        if(Threshold <= 0.0f || 1.0f <= Threshold)
            throw new IllegalArgumentException("Threshold <= 0.0f or 1.0f <= Threshold.");
        if(BorderEffectSize < 0)
            throw new IllegalArgumentException("BorderEffectSize < 0.");

        
        /* recuperation de la technique de normalisation. */
        int normpos = ModelName.indexOf("_Norm=");
        if(normpos < 0){
            IOException ex = new IOException("Nuclei segmentation model name does not respect the norm. (1)");
            if(log != null)
                log.addNewException(ex, "Normalization issue.");
            throw ex;
        }
        // The marker "_Norm=" is 6 characters long, so normpos now points at the first character
        // of the code. "B" gives Norm "B", "CR" gives Norm "CR", and anything else raises the
        // IOException.
        normpos += 6;
        String Norm = null;
        if(ModelName.charAt(normpos) == 'B')
            Norm = "B";
        else if(ModelName.charAt(normpos) == 'C' && ModelName.charAt(normpos+1) == 'R')
            Norm = "CR";
        else{
            IOException ex = new IOException("Nuclei segmentation model name does not respect the norm. (2)");
            if(log != null)
                log.addNewException(ex, "Normalization issue.");
            throw ex;
        }
        
        /* Affichage des donnees. */
        System.out.println("\nNuclei segmentation configuration:");
        System.out.println(" - Python_Path = "+Python_Path);
        System.out.println(" - ModelName = "+ModelName);
        System.out.println(" - Normalization = "+Norm);
        System.out.println(" - Threshold = "+Threshold);
        System.out.println(" - BatchSize = "+BatchSize);
        System.out.println(" - BorderEffectSize = "+BorderEffectSize);
        System.out.println(" - CheckOverlap = "+CheckOverlap);
        System.out.println("");
        
        /* Generation du script python d'execution. */
        String path = System.getProperty("user.dir");
        // The model file is resolved against the JVM working directory, not against outputdir.
        String Model_Path = path+"/DeepLearningModels/"+ModelName;
        StringBuilder sb = new StringBuilder(1001);
        sb.append("import os").append("\n");
        sb.append("import sys").append("\n");
        sb.append("import torch").append("\n");
        sb.append("from torch import nn").append("\n\n");
        sb.append("import FiReTiTiPyLib.Normalizers as Normalizers").append("\n");
        sb.append("import FiReTiTiPyLib.FiReTiTiPyTorchLib.FiReTiTiPyTorchLib_Segmentator as FiReTiTiPyTorchLib_Segmentator").append("\n\n");
        // The device is chosen when the script runs. On CPU, map_location lets torch load a model
        // saved from GPU tensors.
        sb.append("device = torch.device('cuda' if torch.cuda.is_available() else 'cpu')").append("\n");
        sb.append("warning = '' if str(device) == 'cuda' else \"WARNING - \"").append("\n");
        sb.append("print(warning + \"Device = \" + str(device))").append("\n\n");
        sb.append("if str(device) == 'cpu':").append("\n");
        sb.append("\tmodel = torch.load('").append(Model_Path).append("', map_location=torch.device('cpu'))").append("\n");
        sb.append("else:").append("\n");
        sb.append("\tmodel = torch.load('").append(Model_Path).append("')").append("\n\n");
        // Even when allowed, the script wraps the model in DataParallel only if CUDA is active and
        // more than one GPU is visible.
        if(AllowMultipleGPUs){
            sb.append("if str(device) == 'cuda' and 1 < torch.cuda.device_count():").append("\n");
            sb.append("\tprint(\"Let's use\", torch.cuda.device_count(), \"GPUs!\")").append("\n");
            sb.append("\tmodel = nn.DataParallel(model)").append("\n\n");
        }
        sb.append("model = model.to(device)").append("\n");
        sb.append("model.eval()").append("\n\n");
        // The script reads its inputs from outputdir and writes its results back to the same
        // directory through ResultsDirPath.
        sb.append("inputs = '").append(PythonText(outputdir)).append("'").append("\n");
        sb.append("dim = ").append(ModelDim).append("\n");
        switch(Norm){
            // The maximum is appended as a double, so the script receives the literal text
            // "65535.0" in both normalizer branches.
            case "B"  -> sb.append("InputsNormalizers = [Normalizers.Basic(MaxValue=").append(65535.0).append(")]").append("\n"); // on transmet le nombre sous forme de double, car Java transforme toujours en 65535.0
            case "CR" -> sb.append("InputsNormalizers = [Normalizers.CenterReduce(MaxValue=").append(65535.0).append(")]").append("\n");
            default   -> throw new IOException("Unknown normalization. Must not occur.");
        }
        sb.append("BatchSize = ").append(BatchSize).append("\n");
        sb.append("BorderEffectSize = ").append(BorderEffectSize).append("\n");
        sb.append("CheckFullOverlap = ").append(CheckOverlap).append("\n\n");
        sb.append("segmentator = FiReTiTiPyTorchLib_Segmentator.Segment()").append("\n");
        // Keyword and Model_Path are pasted between single quotes in the generated script as they
        // are, while the quotes and backslashes of outputdir are escaped.
        sb.append("segmentator.MaskRCNN(inputs, '"); sb.append(Keyword); sb.append("', model, device, CropSize=dim, BorderEffectSize=BorderEffectSize, ");
        sb.append("InputsNormalizers=InputsNormalizers, BatchSize=BatchSize, CheckFullOverlap=CheckFullOverlap, ");
        sb.append("ResultsDirPath='").append(PythonText(outputdir));
        sb.append("', SaveIndividualObject=").append(SaveNuclei ? "True" : "False");
        // The float is appended as Java prints it, so the default 0.13f appears as
        // BoxProbability=0.13.
        sb.append(", BoxProbability=").append(Threshold).append(")\n\n");
        sb.append("print('Segmentation Done!')").append("\n");
        sb.append("sys.exit(0)").append("\n");
        
        /* Execution du script python de segmentation. */
        PythonLauncher pl = new PythonLauncher(Python_Path);
        // The script is written under outputdir/tmp/Script.py, so a later run in the same
        // directory overwrites it.
        if(pl.Run(outputdir+"/tmp/Script.py", sb, "-X faulthandler", log, true)){
            System.out.println("Deep learning (Mask R-CNN) based nuclei segmentation done.");
            return true;
        }else{
            System.out.println("Deep learning (Mask R-CNN) based nuclei segmentation FAILURE!!!");
            System.err.println("Deep learning (Mask R-CNN) based nuclei segmentation FAILURE!!!");
            if(log != null)
                log.addNewError(new Error("Nuclei segmentation failure."), "Failed to segment nuclei.");
            return false;
        }
    }
    
    private boolean SegmentationCellPose(String outputdir, LogFile log) throws Exception {
        System.out.println("\n\nStarting nuclei segmentation using CellPose.");
        System.out.println("\033[32m"+" WARNING - CellPose extremely slow for big images: 25Kx25K => 44 hours. "+"\033[0m");
        
        /* Verification des donnees de la configuration. */
        String[] parts = ModelName.split("_");
        // The model name must split on "_" into exactly four fields. For example,
        // "CellPose_gpu_30_0.4" gives the fields CellPose, gpu, 30 and 0.4.
        if(parts == null || parts.length != 4) throw new IllegalArgumentException("Wrong format for CellPose. Expected: 'CellPose_[gpu/cpu]_diameter(int)_flow(float)'.");
        if(!parts[0].equalsIgnoreCase("CellPose")) throw new IllegalArgumentException("Wrong segmentation model calling. First element is not 'CellPose'.");
        
        /* Recuperation des valeurs. Diameter et Flow sont bornes. */
        boolean gpu;
        switch(parts[1].toLowerCase()){
            case "cpu" -> gpu = false;
            case "gpu" -> gpu = true;
            default -> throw new IllegalArgumentException("In CellPose, second element must be 'cpu' or 'gpu'.");
        }
        // Integer.valueOf and Float.valueOf throw NumberFormatException on non-numeric fields.
        // Out-of-range values are clamped: "-5" gives Diameter 0, and "1.7" gives Flow 1.0.
        int Diameter = Math.max(0, Integer.valueOf(parts[2]));
        float Flow = Math.max(0.0f, Math.min(1.0f, Float.valueOf(parts[3])));

        /* Affichage des donnees. */
        System.out.println("\nNuclei segmentation configuration:");
        System.out.println(" - Python_Path = "+Python_Path);
        System.out.println(" - ModelName = "+ModelName);
        System.out.println("\t => GPU = "+gpu);
        System.out.println("\t => Diameter = "+Diameter);
        System.out.println("\t => Flow = "+Flow);
        System.out.println("");
        
        /* Copy des images dans un repertoire temporaire. */
        File tmpdir = new File(outputdir+"/tmpImages/");
        // Copies go to a separate folder because CellPose is pointed at a whole directory, so only
        // the selected images are segmented.
        if(!tmpdir.exists()) tmpdir.mkdirs();
        File Images[] = new File(outputdir).listFiles((File dir, String name) -> {
            // Hidden names starting with '.' are skipped. A name is kept only if it contains
            // Keyword and ends in .png or .PNG.
            return name.charAt(0) != '.' && name.contains(Keyword) && (name.endsWith(".png") || name.endsWith(".PNG"));
        });
        for(File im : Images)
            FilesFolders.CopyFile(im, new File(tmpdir.getAbsolutePath()+"/"+im.getName()));
        
        /* Execution de CellPose en ligne de commande. */
        List<String> pa = new LinkedList<>();
        pa.add(Python_Path);
        pa.add("-m");
        pa.add("cellpose");
        pa.add("--dir");
        pa.add(tmpdir.getAbsolutePath());
        pa.add("--pretrained_model");
        pa.add("nuclei");
        pa.add("--chan");
        pa.add("0");
        if(gpu) pa.add("--use_gpu");
        pa.add("--diameter");
        pa.add(String.valueOf(Diameter));
        pa.add("--flow_threshold");
        pa.add(String.valueOf(Flow));
        pa.add("--save_tif");
        // The list always holds at least 14 entries, so toArray allocates a new array of the right
        // size instead of using the one-element argument.
        String cpcmd[] = pa.toArray(new String[]{""});
        // The launch is given a UTF-8 locale through these two variables.
        String[] env = new String[]{"LC_ALL=en_US.UTF-8", "LANG=en_US.UTF-8"};
        if(new LaunchCMD().Run(cpcmd, env, log)){
            System.out.println("Deep learning (cellPose) based nuclei segmentation done.\n");
        }else{
            System.out.println("Deep learning (CellPose) based nuclei segmentation FAILURE!!!\n");
            System.err.println("Deep learning (CellPose) based nuclei segmentation FAILURE!!!\n");
            if(log != null)
                log.addNewException(new Exception("Nuclei segmentation failure."), "Failed to segment nuclei.");
            // On failure the temporary copies are deleted before returning, so they do not remain
            // next to the results.
            FilesFolders.Delete(tmpdir);
            return false;
        }
        
        /* Conversion des labels et copy dans le repertory de resultats. */
        ImageFeatures IF = new ImageFeatures();
        // Only the "_cp_masks.tif" files that --save_tif produced are converted. The copied inputs
        // in the folder do not match this suffix.
        File CPRes[] = tmpdir.listFiles((File dir, String name) -> {
            return name.charAt(0) != '.' && name.endsWith("_cp_masks.tif");
        });
        BufferedImage image;
        for(File im : CPRes){
            image = ImageIO.Read(im);
            // A highest label up to 65535 fits 16 bits and is written as PNG, and larger counts go
            // to TIF. For example, "img_cp_masks.tif" becomes "img - Labels.png".
            int max = (int)IF.Maximum(image);
            if(max <= 65535)
                ImageIO.Write(image, outputdir+"/"+im.getName().replace("_cp_masks.tif", " - Labels.png"), 6);
            else
                ImageIO.Write(image, outputdir+"/"+im.getName().replace("_cp_masks.tif", " - Labels.tif"), 8);
                        
            // The reference is dropped so that the previous image can be reclaimed before the next
            // one is read.
            image = null;
        }
        
        /* Suppression du repertoire temporaire. */
        FilesFolders.Delete(tmpdir);
        return true;
    }

    private boolean SegmentationMesmer(String outputdir, LogFile log) throws IOException, InterruptedException {
        System.out.println("\n\nStarting nuclei segmentation using Mesmer.");
        
        /* Recuperation des parametres. */
        String parts[] = ModelName.split("_");
        if(2 < parts.length){
            System.out.println("Mesmer - more than one argument found. Expected: Mesmer_mpp=???\n");
            System.err.println("Mesmer - more than one argument found. Expected: Mesmer_mpp=???\n");
            if(log != null)
                log.addNewException(new Exception("Mesmer - more than one argument found."), "Mesmer - more than one argument found.");
            return false;
        }
        String image_mpp = "None";
        for(int i = 1; i < parts.length; ++i){
            // The prefix test ignores case, so "MPP=0.5" is accepted too. substring(4) removes the
            // four characters "mpp=" whatever their case.
            if(parts[i].toLowerCase().startsWith("mpp=")){
                image_mpp = parts[i].substring(4);
            }else{
                String txt = "Mesmer - unknown argument: '"+parts[i]+"'.";
                System.out.println(txt); System.err.println(txt); if(log != null) log.addNewException(new Exception(txt), txt);
                return false;
            }
        }
        
        /* Affichage des donnees. */
        System.out.println("\nNuclei segmentation configuration:");
        System.out.println(" - Python_Path = "+Python_Path);
        System.out.println(" - ModelName = "+ModelName);
        System.out.println("\t => Micron per pixel = "+image_mpp);
        System.out.println("");
        PythonLauncher pl = new PythonLauncher(Python_Path);
                
        /* Generation du repertoire temporaire de scripts et d'executables. */
        File tmpdir = new File(outputdir+"/tmp/");
        if(!tmpdir.exists()) tmpdir.mkdirs();
        
        /* Execution de la segmentation. */
        File Images[] = new File(outputdir).listFiles((File dir, String name) -> {
            return name.charAt(0) != '.' && name.contains(Keyword) && (name.endsWith(".png") || name.endsWith(".PNG"));
        });
        for(File im : Images){
            StringBuilder sb = new StringBuilder(1001);
            sb.append("import sys").append("\n");
            sb.append("import numpy").append("\n");
            sb.append("import FiReTiTiPyLib.ImagesIO as imIO").append("\n\n");
            sb.append("from deepcell.applications import Mesmer").append("\n");
            sb.append("from skimage.io import imread").append("\n\n");
            sb.append("path = '").append(PythonText(im.getAbsolutePath())).append("'\n");
            sb.append("print('Segmenting: ' + path)\n");
            sb.append("image = imread(path)\n");
            // The single-channel image is stacked twice so that the same pixels feed both of
            // Mesmer's input channels. expand_dims then adds a batch axis of size 1.
            sb.append("imstack = numpy.stack((image, image), axis=-1)\n");
            sb.append("imstack = numpy.expand_dims(imstack, 0)\n\n");
            sb.append("app = Mesmer()\n");
            // image_mpp is pasted into the script as raw Python text. "None" lets Mesmer use its
            // default, and a number such as 0.5 becomes a float literal.
            sb.append("labels = app.predict(imstack, batch_size=1, image_mpp=").append(image_mpp).append(", compartment='nuclear')\n");
            sb.append("labels = labels.squeeze()\n");  
            // The output path replaces every occurrence of Keyword in the file name, not in the
            // directory names, with "Nuclei Labels.".
            sb.append("imIO.Write(labels, True, '").append(PythonText(new File(im.getParentFile(), im.getName().replace(Keyword, "Nuclei Labels.")).getAbsolutePath())).append("')\n\n");
            sb.append("print('Nuclei segmentation done.')\n");
            sb.append("sys.exit(0)\n");
            
            // Each image runs in its own Python process, and every image rewrites the same
            // tmp/Script.py. The first failure returns false, and later images are not segmented.
            if(!pl.Run(tmpdir.getAbsolutePath()+"/Script.py", sb, "-X faulthandler", log, true)){
                System.out.println("Deep learning (Mesmer) based nuclei segmentation FAILURE!!!");
                System.err.println("Deep learning (Mesmer) based nuclei segmentation FAILURE!!!");
                if(log != null)
                    log.addNewError(new Error("Nuclei segmentation failure for image '"+im.getAbsolutePath()+"'."), "Failed to segment nuclei for image '"+im.getAbsolutePath()+"'.");
                return false;
            }else{
                System.out.println("Deep learning (Mesmer) based nuclei segmentation done.");
            }
        }
        
        /* Suppression du repertoire temporaire. */
        FilesFolders.Delete(tmpdir);
        // True is reached only after every matching image has returned success.
        return true;
    }
}
