// Stand-in for a piece of the outside media library: one Matroska track entry as it is read.
package matroska;

import extractor.DrmInitData;

/**
 * Every field starts at Java's zero, false or null, whereas the library's track starts with, among
 * others, flagDefault true, language "eng", one channel and an 8000 Hz sample rate.
 */
public final class TrackInfo {
    public Object output;
    public String name;
    public String codecId;
    public String language;
    public int number;
    public int type;
    public long uid;
    public boolean isWebm;
    public boolean flagDefault;
    public boolean flagForced;
    public boolean flagOriginal;
    public boolean hasContentEncryption;
    public DrmInitData cryptoData;
    public byte[] codecPrivate;
    public byte[] sampleStrippedBytes;
    public byte[] projectionData;
    public byte[] dolbyVisionConfigBytes;
    public int defaultSampleDurationNs;
    public int maxBlockAdditionId;
    public int blockAddIdType;
    public long codecDelayNs;
    public long seekPreRollNs;
    public int width;
    public int height;
    public int bitsPerChannel;
    public int displayWidth;
    public int displayHeight;
    public int displayUnit;
    public int projectionType;
    public float projectionPoseYaw;
    public float projectionPosePitch;
    public float projectionPoseRoll;
    public int stereoMode;
    public int colorSpace;
    public int colorTransfer;
    public int colorRange;
    public int maxContentLuminance;
    public int maxFrameAverageLuminance;
    public float primaryRChromaticityX;
    public float primaryRChromaticityY;
    public float primaryGChromaticityX;
    public float primaryGChromaticityY;
    public float primaryBChromaticityX;
    public float primaryBChromaticityY;
    public float whitePointChromaticityX;
    public float whitePointChromaticityY;
    public float maxMasteringLuminance;
    public float minMasteringLuminance;
    public int channelCount;
    public int audioBitDepth;
    public int pcmEncoding;
    public int sampleRate;
}
