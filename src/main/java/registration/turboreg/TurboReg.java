package registration.turboreg;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Intensity-based aligner. It finds the transformation that maps target coordinates onto source
 * coordinates and minimises the mean squared grey-level difference between the target and the
 * interpolated source, refined coarse to fine over an image pyramid by Levenberg-Marquardt steps.
 * Transformation codes: 2 translation, 3 rotation and translation, 4 uniform scale, rotation and
 * translation, 6 affine.
 */
public class TurboReg
{

    private final int nbCPU;
    /**
     * The last alignment: its code, its parameters in full-resolution pixels, the centre of the
     * target crop that the linear part turns around, and the target's size.
     */
    private int transformation;
    private double[] parameters;
    private double cx, cy;
    private int width, height;
    private ImagePlus transformed;
    /**
     * Final mean squared difference of the last Align.
     */
    double error;

    /**
     * The pyramid level being refined: its images, sizes and scale, and the crops in
     * full-resolution pixels, inclusive.
     */
    private float[] src, srcdx, srcdy, tgt;
    private int sw, sh, tw, th;
    private double scale;
    private int sx0, sy0, sx1, sy1, tx0, ty0, tx1, ty1;

    public TurboReg(int nbCPU)
    {
        this.nbCPU = Math.max(1, nbCPU);
    }

    /**
     * Aligns source onto target. The crops are inclusive pixel bounds, and the landmarks come as
     * (sourceX, sourceY, targetX, targetY) groups that define the starting transformation.
     */
    public void Align(ImagePlus source, int transformation, ImagePlus target, int sx0, int sy0, int sx1, int sy1, int tx0, int ty0, int tx1, int ty1, int... landmarks) throws InterruptedException
    {
        double[] p = Identity(transformation);
        this.transformation = transformation;
        this.sx0 = sx0;
        this.sy0 = sy0;
        this.sx1 = sx1;
        this.sy1 = sy1;
        this.tx0 = tx0;
        this.ty0 = ty0;
        this.tx1 = tx1;
        this.ty1 = ty1;
        // The linear part turns about the crop centre, so in every mode the last two parameters
        // are the shift of that centre.
        cx = (tx0 + tx1) / 2.0;
        cy = (ty0 + ty1) / 2.0;
        width = target.getWidth();
        height = target.getHeight();
        // Must come after transformation, cx and cy are set, because Map reads them.
        FitLandmarks(p, landmarks);

        // Image pyramids, halved while the smaller crop side keeps at least 16 pixels.
        List<float[]> sources = new ArrayList<>();
        List<float[]> targets = new ArrayList<>();
        sources.add(Pixels(source));
        targets.add(Pixels(target));
        int levels = 0;
        // The test uses the crop extent, one less than its pixel count. A 301-pixel side (extent
        // 300) gives 150, 75, 37, 18, 9, so there are four reductions. There are at most 6.
        while (levels < 6 && Math.min(Math.min(tx1 - tx0, ty1 - ty0), Math.min(sx1 - sx0, sy1 - sy0)) >> (levels + 1) >= 16)
        {
            // Reduce drops an odd last row and column, which matches the >> used for the level
            // sizes below.
            sources.add(Reduce(sources.get(levels), source.getWidth() >> levels, source.getHeight() >> levels));
            targets.add(Reduce(targets.get(levels), width >> levels, height >> levels));
            levels++;
        }
        // Coarse to fine. p stays in full-resolution pixels, so it moves from level to level
        // unchanged.
        for (int level = levels; level >= 0; level--)
        {
            src = sources.get(level);
            tgt = targets.get(level);
            sw = source.getWidth() >> level;
            sh = source.getHeight() >> level;
            tw = width >> level;
            th = height >> level;
            scale = 1 << level;
            // Step 1 differentiates along x, and step sw (the row stride) along y.
            srcdx = Gradient(src, sw, sh, 1);
            srcdy = Gradient(src, sw, sh, sw);
            // Each level overwrites error, so the value kept is the one from level 0.
            error = Refine(p);
        }
        parameters = p;
        // Resample reads parameters, so they are stored first.
        transformed = Resample(source);
    }

    /**
     * The source of the last Align, or the image of the last Transform, in the target's frame.
     */
    public ImagePlus getTransformedImage()
    {
        return transformed;
    }

    /**
     * Resamples another image with the transformation found by the last Align.
     */
    public void Transform(ImagePlus image, int transformation)
    {
        // The parameter count and meaning depend on the code, so only the code of the last Align
        // is accepted. Before any Align, every call is refused.
        if (parameters == null || transformation != this.transformation)
        {
            throw new IllegalArgumentException("The transformation differs from the one of the last alignment.");
        }
        transformed = Resample(image);
    }

    private static double[] Identity(int transformation)
    {
        // Parameter layouts: translation (dx, dy); rigid body (angle in radians, dx, dy); scaled
        // rotation (a, b, dx, dy), where a and b are the scale times the cosine and sine; affine
        // (a11, a12, a21, a22, dx, dy).
        switch (transformation)
        {
            case StackRegistration.TRANSLATION:
                return new double[]{0, 0};
            case StackRegistration.RIGID_BODY:
                return new double[]{0, 0, 0};
            case StackRegistration.SCALED_ROTATION:
                return new double[]{1, 0, 0, 0};
            case StackRegistration.AFFINE:
                return new double[]{1, 0, 0, 1, 0, 0};
            default:
                throw new IllegalArgumentException("Invalid transformation.");
        }
    }

    /**
     * Maps the target point (x, y) to the source point q and, when jac is not null, writes the
     * derivatives of q with respect to the parameters.
     */
    private void Map(double[] p, double x, double y, double[] q, double[][] jac)
    {
        // u and v are relative to the target crop centre.
        double u = x - cx, v = y - cy;
        switch (transformation)
        {
            case StackRegistration.TRANSLATION:
                q[0] = x + p[0];
                q[1] = y + p[1];
                if (jac != null)
                {
                    jac[0] = new double[]{1, 0};
                    jac[1] = new double[]{0, 1};
                }
                break;
            case StackRegistration.RIGID_BODY:
                double cos = Math.cos(p[0]), sin = Math.sin(p[0]);
                q[0] = cx + cos * u - sin * v + p[1];
                q[1] = cy + sin * u + cos * v + p[2];
                if (jac != null)
                {
                    jac[0] = new double[]{-sin * u - cos * v, 1, 0};
                    jac[1] = new double[]{cos * u - sin * v, 0, 1};
                }
                break;
            case StackRegistration.SCALED_ROTATION:
                q[0] = cx + p[0] * u - p[1] * v + p[2];
                q[1] = cy + p[1] * u + p[0] * v + p[3];
                if (jac != null)
                {
                    jac[0] = new double[]{u, -v, 1, 0};
                    jac[1] = new double[]{v, u, 0, 1};
                }
                break;
            // Only AFFINE reaches here, because Identity rejects any other code before Map is ever
            // called.
            default:
                q[0] = cx + p[0] * u + p[1] * v + p[4];
                q[1] = cy + p[2] * u + p[3] * v + p[5];
                if (jac != null)
                {
                    jac[0] = new double[]{u, v, 0, 0, 1, 0};
                    jac[1] = new double[]{0, 0, u, v, 0, 1};
                }
        }
    }

    /**
     * Gauss-Newton fit of the parameters so that each target landmark maps onto its source
     * landmark.
     */
    private void FitLandmarks(double[] p, int[] landmarks)
    {
        int n = p.length;
        double[] q = new double[2];
        double[][] jac = new double[2][];
        // Map is linear in p except for the rigid-body angle, so the first step is already exact
        // there. The fixed 10 rounds serve the angle. With fewer than 4 values, p stays at the
        // identity.
        for (int iteration = 0; iteration < 10 && landmarks.length >= 4; iteration++)
        {
            double[] g = new double[n];
            double[][] hessian = new double[n][n];
            // An incomplete trailing group is ignored.
            for (int l = 0; l + 3 < landmarks.length; l += 4)
            {
                Map(p, landmarks[l + 2], landmarks[l + 3], q, jac);
                for (int c = 0; c < 2; c++)
                {
                    double r = q[c] - landmarks[l + c];
                    for (int k = 0; k < n; k++)
                    {
                        g[k] += jac[c][k] * r;
                        for (int m = 0; m < n; m++)
                        {
                            hessian[k][m] += jac[c][k] * jac[c][m];
                        }
                    }
                }
            }
            // No damping. A direction the landmarks leave undetermined (one pair in affine mode)
            // gets a zero step and stays at the identity.
            double[] d = Solve(hessian, g, 0);
            for (int k = 0; k < n; k++)
            {
                // Subtracted because d solves H d = J^T r, with r = mapped point minus source
                // landmark.
                p[k] -= d[k];
            }
        }
    }

    /**
     * Levenberg-Marquardt refinement of p at the current level; returns the final mean squared
     * difference.
     */
    private double Refine(double[] p) throws InterruptedException
    {
        int n = p.length;
        // Layout: [0] sum of squares, [1] count, then n gradient terms, then the n x n matrix row
        // by row. For n = 3 the gradient is 2..4 and the matrix is 5..13.
        double[] acc = Accumulate(p, true);
        // When no target pixel maps into the source crop the count is 0 and e is NaN. Then no
        // comparison succeeds and p stays unchanged.
        double e = acc[0] / acc[1];
        // Lambda carries over between iterations of this level and restarts at each level.
        double lambda = 1e-3;
        for (int iteration = 0; iteration < 100; iteration++)
        {
            double[][] hessian = new double[n][n];
            double[] g = new double[n];
            for (int k = 0; k < n; k++)
            {
                g[k] = acc[2 + k];
                System.arraycopy(acc, 2 + n + k * n, hessian[k], 0, n);
            }
            boolean improved = false;
            // Rejected steps raise the damping tenfold. From 1e-3 that allows at most 13 tries
            // before giving up.
            while (improved == false && lambda < 1e10)
            {
                double[] d = Solve(hessian, g, lambda);
                double[] trial = p.clone();
                for (int k = 0; k < n; k++)
                {
                    trial[k] -= d[k];
                }
                double[] a = Accumulate(trial, false);
                double et = a[0] / a[1];
                if (et < e)
                {
                    improved = true;
                    System.arraycopy(trial, 0, p, 0, n);
                    lambda /= 10;
                    // A relative gain below 1e-8 ends the level with the accepted step kept.
                    if (e - et < 1e-8 * e)
                    {
                        return et;
                    }
                    e = et;
                }
                else
                {
                    lambda *= 10;
                }
            }
            // No damped step lowers the error, so p is taken as the minimum for this level.
            if (improved == false)
            {
                break;
            }
            // Derivatives are recomputed only after an accepted step; trial steps need only the
            // error.
            acc = Accumulate(p, true);
        }
        return e;
    }

    /**
     * Sums over the target pixels of the level that lie in the target crop and map into the
     * source crop: the squared differences, their count and, with derivatives, the gradient and
     * the Gauss-Newton matrix. The rows are shared among nbCPU threads.
     */
    private double[] Accumulate(double[] p, boolean derivatives) throws InterruptedException
    {
        int n = p.length;
        // Each thread writes only its own row of parts, so no locking is needed. Sums are added in
        // thread order after each join.
        double[][] parts = new double[nbCPU][2 + n + n * n];
        Thread[] threads = new Thread[nbCPU];
        for (int t = 0; t < nbCPU; t++)
        {
            final int first = t;
            threads[t] = new Thread(() -> AccumulateRows(p, derivatives, first, parts[first]));
            threads[t].start();
        }
        double[] sum = new double[2 + n + n * n];
        for (int t = 0; t < nbCPU; t++)
        {
            threads[t].join();
            for (int k = 0; k < sum.length; k++)
            {
                sum[k] += parts[t][k];
            }
        }
        return sum;
    }

    private void AccumulateRows(double[] p, boolean derivatives, int first, double[] acc)
    {
        int n = p.length;
        // Level pixel i covers full-resolution pixels i*scale to i*scale + scale - 1, so this is
        // its centre. At scale 4, i = 2 gives 9.5, the middle of 8..11.
        double offset = (scale - 1) / 2;
        double[] q = new double[2];
        double[][] jac = new double[2][];
        // Rows are interleaved: thread t takes t, t + nbCPU, and so on.
        for (int j = first; j < th; j += nbCPU)
        {
            double y = j * scale + offset;
            if (y < ty0 || ty1 < y)
            {
                continue;
            }
            for (int i = 0; i < tw; i++)
            {
                double x = i * scale + offset;
                if (x < tx0 || tx1 < x)
                {
                    continue;
                }
                Map(p, x, y, q, derivatives ? jac : null);
                // Points mapped outside the source crop are dropped. The count changes with p,
                // which is why errors are compared as means.
                if (q[0] < sx0 || sx1 < q[0] || q[1] < sy0 || sy1 < q[1])
                {
                    continue;
                }
                // Inverse of the level-to-full-resolution mapping above.
                double u = (q[0] - offset) / scale, v = (q[1] - offset) / scale;
                double r = Interpolate(src, sw, sh, u, v) - tgt[j * tw + i];
                acc[0] += r * r;
                acc[1]++;
                if (derivatives)
                {
                    // Level gradients are per level pixel. Dividing by scale makes them per
                    // full-resolution pixel, the unit of jac. At scale 4, a step of 8 becomes 2.
                    double dx = Interpolate(srcdx, sw, sh, u, v) / scale;
                    double dy = Interpolate(srcdy, sw, sh, u, v) / scale;
                    for (int k = 0; k < n; k++)
                    {
                        double dk = dx * jac[0][k] + dy * jac[1][k];
                        acc[2 + k] += dk * r;
                        for (int m = 0; m < n; m++)
                        {
                            acc[2 + n + k * n + m] += dk * (dx * jac[0][m] + dy * jac[1][m]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Solves (H + lambda diag(H)) d = g by Gaussian elimination with partial pivoting; a
     * direction that H leaves undetermined gets a zero step.
     */
    private static double[] Solve(double[][] hessian, double[] g, double lambda)
    {
        int n = g.length;
        // Works on a copy, because Refine solves the same hessian again for each lambda.
        double[][] a = new double[n][n + 1];
        for (int k = 0; k < n; k++)
        {
            System.arraycopy(hessian[k], 0, a[k], 0, n);
            // Lambda scales the diagonal; 0 gives the plain Gauss-Newton step.
            a[k][k] *= 1 + lambda;
            a[k][n] = g[k];
        }
        for (int c = 0; c < n; c++)
        {
            int pivot = c;
            for (int r = c + 1; r < n; r++)
            {
                pivot = Math.abs(a[r][c]) > Math.abs(a[pivot][c]) ? r : pivot;
            }
            double[] swap = a[c];
            a[c] = a[pivot];
            a[pivot] = swap;
            // An absolute threshold, independent of the matrix scale. The column is skipped and
            // back substitution leaves its component 0.
            if (Math.abs(a[c][c]) < 1e-12)
            {
                continue;
            }
            for (int r = c + 1; r < n; r++)
            {
                double f = a[r][c] / a[c][c];
                // Starts at column c because earlier columns are already zero. It includes the
                // right-hand side at n.
                for (int k = c; k <= n; k++)
                {
                    a[r][k] -= f * a[c][k];
                }
            }
        }
        double[] d = new double[n];
        for (int c = n - 1; c >= 0; c--)
        {
            if (Math.abs(a[c][c]) < 1e-12)
            {
                continue;
            }
            double s = a[c][n];
            for (int k = c + 1; k < n; k++)
            {
                s -= a[c][k] * d[k];
            }
            d[c] = s / a[c][c];
        }
        return d;
    }

    /**
     * The image resampled into the target's frame and size. Points that map outside the image
     * are 0, and the pixel type stays the image's own, rounded and clamped.
     */
    private ImagePlus Resample(ImagePlus image)
    {
        int w = image.getWidth(), h = image.getHeight();
        float[] pixels = Pixels(image);
        ImageProcessor result = image.getProcessor().createProcessor(width, height);
        double[] q = new double[2];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // Covers the whole target frame, not just the crop, at scale 1 with no offset.
                Map(parameters, x, y, q, null);
                // Limited to the last pixel centre so nothing is extrapolated. Points past the
                // edge keep the processor's blank value.
                if (0 <= q[0] && q[0] <= w - 1 && 0 <= q[1] && q[1] <= h - 1)
                {
                    result.putPixelValue(x, y, Interpolate(pixels, w, h, q[0], q[1]));
                }
            }
        }
        return new ImagePlus("Transformed", result);
    }

    private static float[] Pixels(ImagePlus image)
    {
        return (float[]) image.getProcessor().convertToFloatProcessor().getPixels();
    }

    /**
     * Bilinear interpolation, the point clamped into the image.
     */
    private static double Interpolate(float[] image, int w, int h, double x, double y)
    {
        // Clamped to w - 2 and h - 2 so k + 1 and k + w exist; the image needs at least 2 x 2
        // pixels. With w = 10 and x = 9: x0 = 8, fx = 1, giving exactly the last column.
        int x0 = Math.max(0, Math.min(w - 2, (int) Math.floor(x)));
        int y0 = Math.max(0, Math.min(h - 2, (int) Math.floor(y)));
        // Clamping the fractions gives points outside the border value instead of an
        // extrapolation.
        double fx = Math.max(0, Math.min(1, x - x0)), fy = Math.max(0, Math.min(1, y - y0));
        int k = y0 * w + x0;
        return (1 - fy) * ((1 - fx) * image[k] + fx * image[k + 1]) + fy * ((1 - fx) * image[k + w] + fx * image[k + w + 1]);
    }

    /**
     * Central differences along x (step 1) or y (step w), one-sided at the borders.
     */
    private static float[] Gradient(float[] image, int w, int h, int step)
    {
        float[] gradient = new float[w * h];
        int length = step == 1 ? w : h;
        for (int k = 0; k < w * h; k++)
        {
            // The column for x derivatives, the row for y derivatives.
            int position = step == 1 ? k % w : k / w;
            int before = position > 0 ? k - step : k;
            int after = position < length - 1 ? k + step : k;
            // The distance is 2 steps inside and 1 at a border. For 3, 5, 9 the middle gets (9 -
            // 3) / 2 = 3. With a single pixel the difference is 0 and the max keeps the divisor at
            // 1.
            gradient[k] = (image[after] - image[before]) / (float) Math.max(1, (after - before) / step);
        }
        return gradient;
    }

    /**
     * Halves an image by averaging 2 x 2 blocks.
     */
    private static float[] Reduce(float[] image, int w, int h)
    {
        // An odd last row and column are dropped: 5 x 5 gives 2 x 2.
        int rw = w >> 1, rh = h >> 1;
        float[] reduced = new float[rw * rh];
        for (int y = 0; y < rh; y++)
        {
            for (int x = 0; x < rw; x++)
            {
                // Top-left pixel of the 2 x 2 block, with w as the row stride.
                int k = 2 * y * w + 2 * x;
                reduced[y * rw + x] = (image[k] + image[k + 1] + image[k + w] + image[k + w + 1]) / 4;
            }
        }
        return reduced;
    }

}
