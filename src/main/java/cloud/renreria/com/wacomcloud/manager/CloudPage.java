/*
 * A page node whose parent is a document, holding layers, created with node type "page".
 */
package cloud.renreria.com.wacomcloud.manager;

import androidx.annotation.NonNull;

public class CloudPage<C extends CloudLayer, P extends CloudDocument> extends CloudNode<C, P> {

    public CloudPage(@NonNull P parent){

        super(parent, "page");
    }
}
