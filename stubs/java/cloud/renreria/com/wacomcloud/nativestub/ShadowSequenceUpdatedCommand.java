// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of SequenceUpdatedCommand.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.nativestub.Commands.Command;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "cloud.renreria.com.wacomcloud.cloud.SequenceUpdatedCommand")
public class ShadowSequenceUpdatedCommand {

    @Implementation
    protected byte[] nativeEncode(long handle) {
        return Heap.<Command>get(handle).encode();
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }

    @Implementation
    protected long nativeGetParentPayload(long handle) {
        return Heap.put(Heap.<Command>get(handle).parent);
    }
}
