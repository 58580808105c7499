// Stand-in for the host framework's interface (not the real thing): only what the GIS kit uses.
package calralia;

/**
 * Makes a value from an argument (the GIS kit asks for shapes and colours).
 */
public interface Generator {
    Object generate(Object object);
}
