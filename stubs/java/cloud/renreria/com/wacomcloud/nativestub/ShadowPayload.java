// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of Payload.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.diffsync.Payload;
import cloud.renreria.com.wacomcloud.nativestub.Model.PayloadData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.Arrays;
import java.util.List;

@DoNotInstrument
@Implements(Payload.class)
public class ShadowPayload {

    @Implementation
    protected int nativeGetType(long handle) {
        return Heap.<PayloadData>get(handle).type();
    }

    @Implementation
    protected long nativeInitialize(byte[] content, int type) {
        return Heap.put(new PayloadData(type, content));
    }

    @Implementation
    protected long nativeInitializeWithPayload(long payload) {
        return Heap.put(Heap.get(payload));
    }

    @Implementation
    protected long nativeInitializeWithData(byte[] encodedData) {
        return Heap.put(new PayloadData(encodedData));
    }

    @Implementation
    protected long nativeEmptyInitialize() {
        return Heap.put(new PayloadData(Model.SEQUENCE, new byte[0]));
    }

    @Implementation
    protected byte[] nativeGetEncodedData(long handle) {
        return Heap.<PayloadData>get(handle).encoded.clone();
    }

    @Implementation
    protected byte[] nativeGetContent(long handle) {
        return Heap.<PayloadData>get(handle).content();
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }

    @Implementation
    protected static long[] nativeDecodeSequence(byte[] data) {
        List<PayloadData> payloads = Model.decodePayloads(data);
        long[] handles = new long[payloads.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = Heap.put(payloads.get(i));
        }
        return handles;
    }

    @Implementation
    protected boolean nativeIsEquals(long handle, long otherHandle) {
        return Arrays.equals(Heap.<PayloadData>get(handle).encoded, Heap.<PayloadData>get(otherHandle).encoded);
    }
}
