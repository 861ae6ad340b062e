// Stand-in for the outside runtime's marker interface of wrapper classes; it has no members.
package x3;

public interface a_2 {
}
