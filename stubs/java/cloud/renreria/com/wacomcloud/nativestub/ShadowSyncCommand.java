// Stand-in for the missing native library libRenreriaCloud (JNI): the native methods of SyncCommand.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.nativestub.Commands.Command;
import cloud.renreria.com.wacomcloud.nativestub.Model.EditsData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "cloud.renreria.com.wacomcloud.cloud.SyncCommand")
public class ShadowSyncCommand {

    @Implementation
    protected void nativeFinalize(long handle) {
        Heap.free(handle);
    }

    @Implementation
    protected long nativeGetParentPayload(long handle) {
        return Heap.put(Heap.<Command>get(handle).parent);
    }

    @Implementation
    protected long nativeGetEdits(long handle) {
        return Heap.put(Heap.<Command>get(handle).edits);
    }

    @Implementation
    protected long nativeGetShadowEdits(long handle) {
        EditsData shadowEdits = Heap.<Command>get(handle).shadowEdits;
        return shadowEdits == null ? 0 : Heap.put(shadowEdits);
    }

    @Implementation
    protected static byte[] nativeEncode(long parentPayloadHandle, long diffSyncEditsHandle, long shadowEditsHandle) {
        Command command = new Command();
        command.type = Commands.SYNC;
        command.parent = Heap.get(parentPayloadHandle);
        command.edits = Heap.get(diffSyncEditsHandle);
        command.shadowEdits = shadowEditsHandle == 0 ? null : Heap.get(shadowEditsHandle);
        return command.encode();
    }
}
