// Stand-in for the RenderScript support library's blur script: a Gaussian blur of ARGB pixels in
// plain Java, done as a horizontal then a vertical pass. The kernel reaches radius pixels each way
// (sigma = radius / 3); pixels past the edge repeat the edge pixel.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int width = input.type.width;
        int height = input.type.height;
        float[] kernel = kernel();
        int[] horizontal = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                horizontal[y * width + x] = weigh(input.pixels, kernel, y * width, 1, x, width);
            }
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                output.pixels[y * width + x] = weigh(horizontal, kernel, x, width, y, height);
            }
        }
    }

    private float[] kernel() {
        int reach = (int) Math.ceil(radius);
        float sigma = Math.max(radius / 3f, 0.5f);
        float[] kernel = new float[2 * reach + 1];
        float sum = 0;
        for (int i = -reach; i <= reach; i++) {
            kernel[i + reach] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + reach];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /**
     * The kernel-weighted ARGB of the pixel at index pos of the line that starts at start and
     * steps by step through length pixels.
     */
    private static int weigh(int[] pixels, float[] kernel, int start, int step, int pos, int length) {
        int reach = kernel.length / 2;
        float a = 0, r = 0, g = 0, b = 0;
        for (int i = -reach; i <= reach; i++) {
            int p = Math.min(Math.max(pos + i, 0), length - 1);
            int pixel = pixels[start + p * step];
            float w = kernel[i + reach];
            a += w * (pixel >>> 24);
            r += w * ((pixel >> 16) & 0xff);
            g += w * ((pixel >> 8) & 0xff);
            b += w * (pixel & 0xff);
        }
        return (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
    }
}
