/*
 * Builds a normalised two-dimensional Gaussian weight matrix of radius × radius entries, stored
 * row by row in one flat array, once in each constructor; getKernel hands out that array itself.
 * radius defaults to 5 and sigma to 1.
 */
package com.obtatec.navil.ui.algorithm;

/**This class implements the model of GaussianKernel
 */
class GaussianKernel {
    private double[] kernel;
    private int radius = 5;
    private float sigma = 1f;

    public GaussianKernel()
    {
        kernel = makeKernel();
    }

    /**
     * 构造方法，设置半径
     * 
     * @param radius
     *            radius
     */
    public GaussianKernel(int radius)
    {
        this.radius = radius;
        this.kernel = makeKernel();
    }

    public GaussianKernel(int radius, float sigma)
    {
        this.radius = radius;
        this.sigma = sigma;
        this.kernel = makeKernel();
    }

    private double[] makeKernel()
    {
        // Entries are centred on radius/2 with integer division, so radius 5 gives offsets -2 to
        // 2. Each weight is e^(-(xx²+yy²)/(2σ²)), so the centre is 1 and with σ = 1 a corner is
        // e^-4, about 0.018. Dividing by the sum then makes all weights add up to 1.
        this.kernel = new double[this.radius * this.radius];
        float sum = 0;
        for (int y = 0; y < this.radius; y++)
        {
            for (int x = 0; x < this.radius; x++)
            {
                int off = y * this.radius + x;
                int xx = x - this.radius / 2;
                int yy = y - this.radius / 2;
                this.kernel[off] = (float) Math.pow(Math.E, -(xx * xx + yy
                        * yy)
                        / (2 * this.sigma * this.sigma));
                sum += this.kernel[off];
            }
        }
        // Calculate weight matrix
        for (int i = 0; i < this.kernel.length; i++)
        {
            this.kernel[i] = this.kernel[i] / sum;
        }
        return this.kernel;
    }

    /**
     * Prints one column per line, which matches a row view because the kernel is symmetric about
     * its centre.
     */
    public void dump()
    {
        for (int x = 0; x < this.radius; x++)
        {
            for (int y = 0; y < this.radius; y++)
            {
                System.out.print(this.kernel[y * this.radius + x] + "\t");
            }
            System.out.println();
        }
    }

    public double[] getKernel()
    {
        return this.kernel;
    }
}
