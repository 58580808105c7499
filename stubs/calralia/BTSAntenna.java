// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

/**
 * An antenna node; the GIS kit leaves antennas where they are.
 */
public class BTSAntenna extends Node {
}
