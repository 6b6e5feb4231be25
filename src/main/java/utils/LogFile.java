/*
 * Appends one line per report to the file path given at construction: the timestamp, the message,
 * the throwable's class name and its message.
 */
package utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * Appends one dated line per reported problem to a text file.
 */
public class LogFile
{

    private final String path;

    public LogFile(String path)
    {
        this.path = path;
    }

    public void addNewException(Exception exception, String message)
    {
        addLine(exception, message);
    }

    public void addNewError(Error error, String message)
    {
        addLine(error, message);
    }

    private void addLine(Throwable throwable, String message)
    {
        // The file is opened in append mode for each line and closed by try-with-resources, so no
        // handle stays open between reports.
        try (PrintWriter writer = new PrintWriter(new FileWriter(path, true)))
        {
            writer.println(LocalDateTime.now() + " - " + message + " - " + throwable.getClass().getName() + ": " + throwable.getMessage());
        }
        catch (IOException ex)
        {
            // A write failure is only printed to standard error, so a report never throws.
            System.err.println("Cannot write to the log file '" + path + "': " + ex.getMessage());
        }
    }

}
