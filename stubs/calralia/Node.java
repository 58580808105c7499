// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

/**
 * A plain element drawn as a box with its name; 20 x 20 unless resized.
 */
public class Node extends Element {
    public Node() {
        width = 20;
        height = 20;
    }
}
