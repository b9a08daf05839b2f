/*
 * Mutable holder for two strings with public fields and no validation, so either may be null.
 */
package data.pair;

public class StringPair {
    public String first;
    public String second;
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
