/*
 * Top-level node with no parent, so tasks insert it under the storage root; its title is kept both
 * in a field and in the node's "title" attribute.
 */
package cloud.renreria.com.wacomcloud.manager;

import java.util.Map;

public class CloudDocument<C extends CloudPage> extends CloudNode<C, CloudNode> {
    private static final String DOCUMENT_TITLE_KEY = "title";
    private String title;

    public CloudDocument() {
        super(null, DOCUMENT_TYPE);
    }

    /**
     * Runs each time setNode installs a node; a node without a title key leaves the previous title
     * in place.
     */
    @Override
    protected void fillAttributes(Map<String, String> attributes) {
        super.fillAttributes(attributes);
        if (attributes.containsKey(DOCUMENT_TITLE_KEY)) {
            this.title = attributes.get(DOCUMENT_TITLE_KEY);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        super.addAttribute(DOCUMENT_TITLE_KEY, title);
    }
}
