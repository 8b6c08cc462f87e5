/*
 * Wraps a native payload object, reached through the long handle, that carries content bytes and a
 * Type and can be turned into encoded bytes. A payload can be built from raw content plus a Type,
 * from encoded bytes or their Base64 text, or by copying another payload's native object;
 * decodeSequence instead adopts handles returned by native code. Encoded bytes are fetched from
 * native code once and cached, and hashCode and equals both rest on that cache. dispose releases
 * the native object and zeroes the handle, after which getEncodedData throws; finalize calls
 * dispose when the object is collected.
 */
package cloud.renreria.com.wacomcloud.diffsync;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Payload {
    static {
        // Loaded once at class initialisation, before any native method below can be called.
        System.loadLibrary("RenreriaCloud");
    }

    /**
     * 0 means no native object is held; dispose sets it, and getEncodedData refuses it.
     */
    public long handle = 0;

    private byte[] encodedData;
    /**
     * -1 marks "not computed yet"; if the real hash happens to be -1 it is simply recomputed on
     * each call.
     */
    private int hashCode = -1;

    /**
     * Stores the given native handle as is; decodeSequence uses this constructor for each handle
     * it receives.
     */
    public Payload(long handle) {
        this.handle = handle;
    }

    /**
     * Asks native code for a new object built from the other payload, so this instance gets its
     * own handle instead of sharing payload.handle.
     */
    public Payload(Payload payload) {
        this.handle = nativeInitializeWithPayload(payload.handle);
    }

    public Payload(byte[] encodedData) {
        this.handle = nativeInitializeWithData(encodedData);
    }

    public Payload(byte[] content, Type type) {
        int typeValue = type.getValue();
        this.handle = nativeInitialize(content, typeValue);
    }

    /**
     * NO_WRAP matches getBase64EncodedData, so a string produced there decodes back through this
     * constructor.
     */
    public Payload(String base64) {
        this(Base64.decode(base64, Base64.NO_WRAP));
    }

    public byte[] getContent() {
        return nativeGetContent(handle);
    }

    /**
     * Native codes 1 and 2 mirror Type.SEQUENCE and Type.DATA; any other code throws.
     */
    public Type getType() {
        int type = nativeGetType(handle);

        switch (type) {
            case 1:
                return Type.SEQUENCE;
            case 2:
                return Type.DATA;
            default:
                throw new IllegalArgumentException("Invalid payload type");

        }
    }

    /**
     * True for SEQUENCE payloads, false for DATA ones.
     */
    public boolean isUnique() {
        return getType() != Type.DATA;
    }

    public byte[] getEncodedData() {
        // The handle check comes before the cache, so after dispose this throws even when
        // encodedData was already fetched.
        if (handle == 0) {
            throw new RuntimeException("handle == 0");
        }

        if (encodedData == null) {
            encodedData = nativeGetEncodedData(handle);
        }

        return encodedData;
    }

    /**
     * Wraps each returned handle in order; an empty result gives an empty list.
     */
    public static List<Payload> decodeSequence(byte[] encodedData) {
        long[] result = nativeDecodeSequence(encodedData);
        List<Payload> payloads = new ArrayList<>();
        for (long i : result) {
            payloads.add(new Payload(i));
        }

        return payloads;
    }

    public Payload() {
        this.handle = nativeEmptyInitialize();
    }

    public static Payload createUnique() {
        UUID uuid = UUID.randomUUID();
        // Writes the high 8 bytes and then the low 8 bytes of a random UUID, big-endian as
        // ByteBuffer defaults, so each call gives new 16-byte SEQUENCE content.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return new Payload(bb.array(), Type.SEQUENCE);
    }

    /**
     * Content is the UTF-8 bytes of the string, so equal strings give equal content, unlike
     * createUnique.
     */
    public static Payload createUniqueWithContent(String content) {
        return new Payload(content.getBytes(Charset.forName("UTF-8")), Type.SEQUENCE);
    }

    private native int nativeGetType(long handle);

    private native long nativeInitialize(byte[] content, int type);

    private native long nativeInitializeWithPayload(long payload);

    private native long nativeInitializeWithData(byte[] encodedData);

    private native long nativeEmptyInitialize();

    private native byte[] nativeGetEncodedData(long handle);

    private native byte[] nativeGetContent(long handle);

    private native void nativeFinalize(long handle);

    private static native long[] nativeDecodeSequence(byte[] data);

    private native boolean nativeIsEquals(long handle, long otherHandle);

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Payload)) {
            return false;
        }

        Payload p = (Payload) obj;
        // Calling hashCode() on both sides first fills each encodedData cache, so Arrays.equals
        // compares real arrays; a hash mismatch short-circuits before the array comparison.
        return hashCode() == p.hashCode() && Arrays.equals(encodedData, p.encodedData);
    }

    @Override
    public int hashCode() {
        if (hashCode == -1) {
            hashCode = Arrays.hashCode(getEncodedData());
        }

        return hashCode;
    }

    public String getBase64EncodedData() {
        return Base64.encodeToString(getEncodedData(), Base64.NO_WRAP);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public void dispose() {
        nativeFinalize(handle);
        handle = 0;
    }

    public enum Type {
        SEQUENCE(1),
        DATA(2);

        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
