// Stand-in for a piece of the outside media library: a method-execution join point.
package aspect;

public interface MethodExecution {
    String describe();
}
