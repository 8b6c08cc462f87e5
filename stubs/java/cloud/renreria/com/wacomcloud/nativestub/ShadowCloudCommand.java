// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of CloudCommand.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.nativestub.Commands.Command;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "cloud.renreria.com.wacomcloud.cloud.CloudCommand")
public class ShadowCloudCommand {

    @Implementation
    protected long nativeTryDecode(byte[] data) {
        Command command = Commands.tryDecode(data);
        return command == null ? 0 : Heap.put(command);
    }

    @Implementation
    protected long nativeDecode(byte[] data) {
        Command command = Commands.tryDecode(data);
        if (command == null) throw new IllegalArgumentException("incomplete command");
        return Heap.put(command);
    }

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }

    @Implementation
    protected int nativeGetReadCount(long handle) {
        return Heap.<Command>get(handle).readCount;
    }

    @Implementation
    protected long nativeGetSyncCommand(long handle) {
        return Heap.put(Heap.get(handle));
    }

    @Implementation
    protected long nativeGetSyncFailedCommand(long handle) {
        return Heap.put(Heap.get(handle));
    }

    @Implementation
    protected long nativeGetSequenceUpdatedCommand(long handle) {
        return Heap.put(Heap.get(handle));
    }

    @Implementation
    protected int nativeGetType(long handle) {
        return Heap.<Command>get(handle).type;
    }
}
