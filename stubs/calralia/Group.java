// Stand-in for the host framework's class (not the real thing): only what the GIS kit uses.
package calralia;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that holds other elements; moving the group moves its children by the same amount.
 */
public class Group extends Node {
    private final List children = new ArrayList();

    public void addChild(Element child) {
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    public void removeChild(Element child) {
        children.remove(child);
    }

    public List getChildren() {
        return new ArrayList(children);
    }

    public void setLocation(double x, double y) {
        double dx = x - getX();
        double dy = y - getY();
        super.setLocation(x, y);
        for (int i = 0; i < children.size(); i++) {
            Element child = (Element) children.get(i);
            child.setLocation(child.getX() + dx, child.getY() + dy);
        }
    }
}
