// Stand-in for a piece of the outside media library: the ITU-T T.35 header that starts HDR10+
// data in VP9 block additions (country 0xB5, provider 0x003C, oriented code 0x0001, application 4).
package base;

public final class Vp9Signature {
    public static final byte[] SIGNATURE = {(byte) 0xB5, 0x00, 0x3C, 0x00, 0x01, 0x04};

    private Vp9Signature() {
    }
}
