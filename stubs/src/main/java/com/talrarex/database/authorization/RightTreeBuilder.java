/* Stand-in for the workflow platform (see README): builds the path of a right in the right tree,
 * e.g. System.Archive.DocClasses.12.read: the tree's nodes capitalized, the rights (read, modify, create,
 * view, or a custom one) as named. */
package com.talrarex.database.authorization;

public class RightTreeBuilder {

    private final StringBuilder path = new StringBuilder();

    public static RightTreeBuilder builder() {
        return new RightTreeBuilder();
    }

    private RightTreeBuilder add(String node) {
        if (path.length() > 0) {
            path.append('.');
        }
        path.append(node);
        return this;
    }

    public RightTreeBuilder system() { return add("System"); }
    public RightTreeBuilder admin() { return add("Admin"); }
    public RightTreeBuilder archive() { return add("Archive"); }
    public RightTreeBuilder docClasses() { return add("DocClasses"); }
    public RightTreeBuilder links() { return add("Links"); }
    public RightTreeBuilder workflow() { return add("Workflow"); }
    public RightTreeBuilder processes() { return add("Processes"); }
    public RightTreeBuilder create() { return add("create"); }
    public RightTreeBuilder calendar() { return add("Calendar"); }
    public RightTreeBuilder view() { return add("view"); }
    public RightTreeBuilder stats() { return add("Stats"); }
    public RightTreeBuilder reports() { return add("Reports"); }
    public RightTreeBuilder userAccount() { return add("UserAccount"); }
    public RightTreeBuilder plugins() { return add("Plugins"); }
    public RightTreeBuilder read() { return add("read"); }
    public RightTreeBuilder modify() { return add("modify"); }
    public RightTreeBuilder custom(Long id) { return add(String.valueOf(id)); }
    public RightTreeBuilder custom(String node) { return add(node); }

    public String build() {
        return path.toString();
    }
}
