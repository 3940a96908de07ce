/*
 * Abstract item that keeps its raw id alongside a display name derived from it.
 */
package unnamed;

public abstract class NamedItem implements Comparable<String> {

    private final String id;
    private final String name;

    public NamedItem(String name) {
        this.id = name;
        // 8-character ids get an "x" appended for display
        this.name = name.length() == 8 ? name + "x" : name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(String name) {
        // Compares against the display name, not the id, with the operands reversed. The result is
        // positive when the argument sorts after this item's name.
        return name.compareTo(this.name);
    }
}
