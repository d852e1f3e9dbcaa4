/*
 * Builds a tree of named menu entries, where each node keeps a cursor index over its own children
 * and a screen position. The public constructor builds a node with leaf children from a name
 * array, and setChildren replaces them. handleKey reports select or back and moves index within
 * the children, wrapping at both ends.
 */
package app.quiz;

public final class MenuNode {
    private int keyState;
    public String name;
    public String description;
    public MenuNode parent;
    private MenuNode[] children;
    public int index;
    public int x, y;

    /**
     * Builds a leaf: children stays null, so childCount is 0 and getChild returns null until
     * setChildren is called.
     */
    private MenuNode(String aName, MenuNode aParent) {
        keyState = 0;
        this.name = aName;
        this.parent = aParent;
    }

    public MenuNode(String aName, MenuNode aParent, String[] names) {
        keyState = 0;
        this.name = aName;
        this.parent = aParent;
        setChildren(names);
    }

    public final void setChildren(String[] names) {
        MenuNode[] mns = new MenuNode[names.length];
        for (int i = 0; i < names.length; i++) {
            mns[i] = new MenuNode(names[i], this);
        }
        children = mns;
    }

    public final int childCount() {
        if (children == null) {
            return 0;
        }
        return children.length;
    }

    public final MenuNode getChild(int i) {
        // An out-of-range index, or any index on a leaf, returns null rather than throwing.
        if (i >= 0 && i < childCount()) {
            return children[i];
        }
        return null;
    }

    public final MenuNode findChild(String aName) {
        for (int i = 0; i < childCount(); i++) {
            // Calls equals on aName, so aName must not be null; the first match in array order
            // wins.
            if (aName.equals(children[i].name)) {
                return children[i];
            }
        }
        return null;
    }

    // returns 1 for select, 2 for back, 0 otherwise
    public final int handleKey(char keyCode) {
        // Key values follow Mid.mapKey: 0 and 1 are the soft keys, 2 is fire, 5 and 6 are up and
        // down, and '2', '5' and '8' are keypad digits. Select and back are reported independently
        // of the cursor movement below.
        keyState = 0;
        if (keyCode == 0 || keyCode == 2 || keyCode == '5') {
            keyState = 1;
        }
        else if (keyCode == 1) {
            keyState = 2;
        }
        // up
        if ((keyCode == 5 || keyCode == '2') && children != null) {
            // Wraps: with three children, up from index 0 gives 2 and down from 2 gives 0. On a
            // leaf neither branch runs.
            index--;
            if (index < 0) {
                index = children.length - 1;
            }
        }
        // down
        if ((keyCode == 6 || keyCode == '8') && children != null) {
            index++;
            if (index > (children.length - 1)) {
                index = 0;
            }
        }
        return keyState;
    }

    public final void setPosition(int aX, int aY) {
        x = aX;
        y = aY;

    }

}
