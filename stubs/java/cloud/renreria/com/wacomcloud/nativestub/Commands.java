// Stand-in for the missing native library libRenreriaCloud (JNI): the sync commands and their
// wire encoding. A command = int length of the rest + byte type + body (integers big-endian;
// "bytes" = int length + the bytes):
//   1 sync:             bytes(parent payload) + bytes(edits) + byte hasShadow [+ bytes(shadow edits)]
//   2 sync failed:      bytes(parent payload) + int reason (1 parent not found, 2 shadow not
//                       found, 3 server error, 4 timeout)
//   3 sequence updated: bytes(parent payload)
// Payloads and edits are encoded as Model describes.
package cloud.renreria.com.wacomcloud.nativestub;

import cloud.renreria.com.wacomcloud.nativestub.Model.EditsData;
import cloud.renreria.com.wacomcloud.nativestub.Model.PayloadData;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.IOException;

@DoNotInstrument
final class Commands {
    static final int SYNC = 1;
    static final int SYNC_FAILED = 2;
    static final int SEQUENCE_UPDATED = 3;

    private Commands() {
    }

    @DoNotInstrument
    static final class Command {
        int type;
        int readCount;
        PayloadData parent;
        EditsData edits;
        EditsData shadowEdits;
        int reason;

        byte[] encode() {
            Model.Out body = new Model.Out();
            try {
                body.out.writeByte(type);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            body.bytes(parent.encoded);
            if (type == SYNC) {
                body.bytes(Model.encodeEdits(edits));
                try {
                    body.out.writeByte(shadowEdits != null ? 1 : 0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                if (shadowEdits != null) body.bytes(Model.encodeEdits(shadowEdits));
            } else if (type == SYNC_FAILED) {
                body.integer(reason);
            }
            Model.Out out = new Model.Out();
            out.bytes(body.toByteArray());
            return out.toByteArray();
        }
    }

    /**
     * Decodes the command at the start of data; null when data does not hold a whole command yet.
     */
    static Command tryDecode(byte[] data) {
        if (data.length < 4) return null;
        int length = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        if (length < 1 || data.length - 4 < length) return null;
        try {
            Model.In in = new Model.In(data);
            in.in.readInt();
            Command command = new Command();
            command.readCount = 4 + length;
            command.type = in.in.readByte();
            command.parent = new PayloadData(in.bytes());
            if (command.type == SYNC) {
                command.edits = Model.decodeEdits(in.bytes());
                if (in.in.readByte() != 0) command.shadowEdits = Model.decodeEdits(in.bytes());
            } else if (command.type == SYNC_FAILED) {
                command.reason = in.in.readInt();
            }
            return command;
        } catch (IOException e) {
            throw new IllegalArgumentException("bad command encoding", e);
        }
    }
}
