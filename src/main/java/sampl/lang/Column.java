package sampl.lang;

/** A table's data column (smallest form; tables issue). */
public class Column {
    private final String name;

    public Column(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
