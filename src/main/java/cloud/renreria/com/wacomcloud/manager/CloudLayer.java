/*
 * Middle level of the tree: a node typed as a layer that sits under a page and holds data
 * children.
 */
package cloud.renreria.com.wacomcloud.manager;

import androidx.annotation.NonNull;

public class CloudLayer<C extends CloudData, P extends CloudPage> extends CloudNode<C, P> {
    public CloudLayer(@NonNull P parent) {
        super(parent, LAYER_TYPE);
    }
}
