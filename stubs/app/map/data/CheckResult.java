// Stand-in for the map engine's check result: a named finding with a message and a level
// (negative: an error).
package app.map.data;

public class CheckResult {
    private final String name;
    private final String message;
    private final int level;

    public CheckResult(String name, String message, int level) {
        this.name = name;
        this.message = message;
        this.level = level;
    }

    public String getName() { return name; }
    public String getMessage() { return message; }
    public int getLevel() { return level; }
    public boolean isError() { return level < 0; }
}
