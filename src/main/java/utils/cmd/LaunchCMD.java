package utils.cmd;

import java.io.IOException;

import utils.LogFile;

/**
 * Runs an external command, its output shown on the console, and waits for it.
 */
public class LaunchCMD
{

    /**
     * The environment holds exactly the "NAME=value" entries of env; a null env keeps this
     * process's environment. True when the command exits 0.
     */
    public boolean Run(String[] command, String[] env, LogFile log) throws InterruptedException
    {
        // The child uses this console directly, so no pipe needs draining and waitFor cannot stall
        // on a full buffer.
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        if (env != null)
        {
            builder.environment().clear();
            for (String entry : env)
            {
                // Every entry must hold '='. The first one splits, so "A=b=c" sets A to "b=c".
                int eq = entry.indexOf('=');
                builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        try
        {
            int code = builder.start().waitFor();
            if (code == 0)
            {
                return true;
            }
            if (log != null)
            {
                // A nonzero exit is logged with its code and gives false.
                log.addNewException(new IOException("Exit code " + code + "."), "Command failed: " + String.join(" ", command));
            }
        }
        catch (IOException ex)
        {
            if (log != null)
            {
                log.addNewException(ex, "Command could not start: " + String.join(" ", command));
            }
        }
        return false;
    }

}
