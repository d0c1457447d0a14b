// Stand-in for a piece of the outside media library (Media3's MediaSourceHolder, shrunk and
// renamed): a source and its uid.
package j;

public final class y0_2 {
    public final q.a_2 a;
    public final Object b = new Object();
    public final boolean c;

    public y0_2(q.a_2 source, boolean useLazyPreparation) {
        a = source;
        c = useLazyPreparation;
    }
}
