// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.awt.BasicStroke;
import java.awt.Insets;
import java.awt.Stroke;

public final class CalraLiaConst {
    public static final Insets NONE_INSETS = new Insets(0, 0, 0, 0);

    public static final Stroke DASHED_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
            new float[] { 5f, 5f }, 0f);

    private CalraLiaConst() {
    }
}
