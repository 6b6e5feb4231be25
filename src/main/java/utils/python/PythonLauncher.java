package utils.python;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import utils.LogFile;
import utils.cmd.LaunchCMD;

/**
 * Writes a Python script to disk and runs it with the given interpreter.
 */
public class PythonLauncher
{

    private final String pythonPath;

    public PythonLauncher(String pythonPath)
    {
        this.pythonPath = pythonPath;
    }

    /**
     * Writes the script to scriptPath, then runs the interpreter with the options and the script.
     * An existing script file is replaced only when overwrite is true. True when Python exits 0.
     */
    public boolean Run(String scriptPath, StringBuilder script, String options, LogFile log, boolean overwrite) throws IOException, InterruptedException
    {
        File file = new File(scriptPath);
        if (file.exists() && overwrite == false)
        {
            if (log != null)
            {
                log.addNewException(new IOException("'" + scriptPath + "' already exists."), "The Python script was not written.");
            }
            return false;
        }
        // The absolute form ensures a bare relative name still has a parent folder to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        // Written as UTF-8, truncating any existing file.
        Files.writeString(file.toPath(), script);
        List<String> command = new ArrayList<>();
        command.add(pythonPath);
        // Split on single spaces, dropping the empty pieces left by repeated ones: "-u  -B" gives
        // "-u" and "-B". An option cannot contain a space.
        for (String option : options.split(" "))
        {
            if (option.isEmpty() == false)
            {
                command.add(option);
            }
        }
        command.add(scriptPath);
        // A null environment keeps this process's own.
        return new LaunchCMD().Run(command.toArray(new String[0]), null, log);
    }

}
