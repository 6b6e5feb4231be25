package processing.filters;

import java.awt.image.BufferedImage;

/**
 * A filter applied to an image before it is aligned. The library's caller provides it.
 */
public interface SignalFilter
{

    /**
     * May throw any exception, which the caller must handle or pass on.
     */
    BufferedImage Filter(BufferedImage image, int nbCPU) throws Exception;

}
