// Stand-in for a piece of the outside media library: something started and shut down.
package observer;

public interface Observer {
    void start();

    void shutdown();
}
