// Stand-in for a piece of the outside media library: a type its callers only pass along.
package parse;

public final class ParseContext {
}
