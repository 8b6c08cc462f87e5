/*
 * Wraps a native sync command handle. Its getters ask the native library for the command's parent
 * payload, edits and shadow edits, and wrap each returned handle in a Payload or DiffSyncEdits
 * object. The static encode turns those three objects back into bytes. The library loads when the
 * class initializes, before any native call, and finalization hands the handle back to native
 * code.
 */
package cloud.renreria.com.wacomcloud.cloud;

import cloud.renreria.com.wacomcloud.Logger;
import cloud.renreria.com.wacomcloud.diffsync.DiffSyncEdits;
import cloud.renreria.com.wacomcloud.diffsync.Payload;

class SyncCommand {
    static {
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    SyncCommand(long handle) {
        this.handle = handle;
    }

    Payload getParentPayload() {
        long handle = nativeGetParentPayload(this.handle);
        return new Payload(handle);
    }

    public DiffSyncEdits getEdits() {
        long handle = nativeGetEdits(this.handle);
        return new DiffSyncEdits(handle);
    }

    DiffSyncEdits getShadowEdits() {
        long diffSyncEditsHandle = nativeGetShadowEdits(handle);
        DiffSyncEdits edits = null;
        // A zero handle means the command carries no shadow edits, so null is returned instead of
        // a wrapper.
        if(diffSyncEditsHandle != 0) {
            Logger.logi(SyncCommand.class, "getShadowEdits diffSyncEditsHandle: " + diffSyncEditsHandle);
            edits = new DiffSyncEdits(diffSyncEditsHandle);
        }
        return edits;
    }

    public static byte[] encode(Payload parentPayload, DiffSyncEdits edits, DiffSyncEdits shadowEdits) {
        // A null shadowEdits is sent as handle 0, the same value getShadowEdits reads as absent.
        return nativeEncode(parentPayload.handle, edits.handle, shadowEdits != null ? shadowEdits.handle : 0);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeFinalize(handle);
        super.finalize();
    }

    public native void nativeFinalize(long handle);

    public native long nativeGetParentPayload(long handle);

    public native long nativeGetEdits(long handle);

    public native long nativeGetShadowEdits(long handle);

    public static native byte[] nativeEncode(long parentPayloadHandle, long diffSyncEditsHandle, long shadowEditsHandle);
}
