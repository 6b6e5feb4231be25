package filesAndFolders;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FilesFolders
{

    /**
     * Copies a file, replacing the destination if it exists.
     */
    public static void CopyFile(File from, File to) throws IOException
    {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void Delete(File file) throws IOException
    {
        // listFiles gives null for a plain file, so a file skips the loop and only it is deleted.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                Delete(child);
            }
        }
        // Children go first because a folder must be empty to be deleted; a path already gone is
        // not an error.
        Files.deleteIfExists(file.toPath());
    }

}
