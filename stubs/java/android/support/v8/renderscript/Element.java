// Stand-in for the RenderScript support library's Element: the kind of one cell of an Allocation.
// Only 4 unsigned bytes (a bitmap's ARGB pixel) are used here.
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
