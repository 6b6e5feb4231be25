package utils.times;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures elapsed times from markers. A freed marker id is given again by a later NewMarker.
 */
public class Chronometer
{

    private final List<Long> markers = new ArrayList<>();

    /**
     * Starts a marker and returns its id.
     */
    public int NewMarker()
    {
        // Reuses the first freed slot, so ids stay small; the list never shrinks.
        int id = markers.indexOf(null);
        if (id < 0)
        {
            id = markers.size();
            markers.add(null);
        }
        markers.set(id, System.nanoTime());
        return id;
    }

    /**
     * Seconds since the marker was started.
     */
    public double getTimeSinceMarker(int id)
    {
        // A freed id holds null, so reading it throws NullPointerException on unboxing.
        return (System.nanoTime() - markers.get(id)) / 1e9;
    }

    public void FreeMarker(int id)
    {
        markers.set(id, null);
    }

}
