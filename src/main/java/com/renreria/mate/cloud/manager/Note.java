/*
 * Models a note as a cloud document with exactly one Page child, and forwards most geometry,
 * template, language, recognized-text and layer calls to that page. The constructor builds the
 * page, sets its dates, size and orientation, and then installs it through setChildren, which
 * caches it in the page field. The note's own state is a nimbus id and version, kept both in
 * fields and in the document's attribute map. fillAttributes reads them back from that map. PDF
 * pixel sizes are chosen from fixed pairs according to orientation and whether the page has the
 * exact A4 dp size.
 */
package com.renreria.mate.cloud.manager;

import android.util.Log;

import cloud.renreria.com.wacomcloud.diffsync.Payload;
import cloud.renreria.com.wacomcloud.manager.CloudDocument;
import com.renreria.mate.controller.SparkConfig;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Note extends CloudDocument<Page> {

    private static final String NIMBUS_ID_KEY = "nimbusId";
    private static final String NIMBUS_VERSION_KEY = "nimbusVersion";

    private String nimbusId;
    /**
     * -1 until setNimbusVersion runs or a nimbusVersion attribute is read.
     */
    private int nimbusVersion = -1;
    private Page page;

    /**
     * Leaves page null until setChildren runs. getPage can also recover it from the first child.
     */
    Note() {
    }

    /**
     * A note of this app's stream.
     */
    public Note(long creationDate, int orientation, int widthDP, int heightDP) {
        this(creationDate, orientation, widthDP, heightDP, MateConfiguration.getAppStream());
    }

    public Note(long creationDate, int orientation, int widthDP, int heightDP, String appStream) {
        // The app stream must be set before the page is created, because the Page constructor
        // copies a non-empty app stream from its parent.
        super.setAppStream(appStream);
        page = new Page(this);
        setCreationDate(creationDate);
        page.setCreationDate(creationDate);
        page.updateLastModifiedDate();
        page.setNoteDimensions(widthDP, heightDP, orientation);
        page.setChildren(new ArrayList<Layer>());
        // 2 is reverse portrait
        if (Utils.isMontblancVariant() && orientation == 2) {
            // On the variant that Utils checks, a reverse-portrait note starts with its template
            // flipped.
            setTemplateFlipped(true);
        }
        List<Page> pages = new ArrayList<>();
        pages.add(page);
        // Passing a one-element list makes setChildren re-cache the same page object.
        setChildren(pages);
    }

    @Override
    public void setCreationDate(long date) {
        super.setCreationDate(date);
        // page is still null on a note built with the no-arg constructor, so the guard updates
        // only the document's own date in that case.
        if (page != null) {
            page.setCreationDate(date);
        }
    }

    @Override
    public void setLastModifiedDate(long lastModifiedDate) {
        super.setLastModifiedDate(lastModifiedDate);
    }

    @Override
    protected void fillAttributes(Map<String, String> attributes) {
        super.fillAttributes(attributes);
        if (attributes.containsKey(NIMBUS_ID_KEY)) {
            this.nimbusId = attributes.get(NIMBUS_ID_KEY);
        }
        if (attributes.containsKey(NIMBUS_VERSION_KEY)) {
            // A value that is not an integer makes parseInt throw NumberFormatException.
            this.nimbusVersion = Integer.parseInt(attributes.get(NIMBUS_VERSION_KEY));
        }
    }

    public String getNimbusId() {
        return nimbusId;
    }

    public void setNimbusId(String nimbusId) {
        this.nimbusId = nimbusId;
        // A null id removes the attribute instead of storing it. The document's modified date is
        // updated in both cases.
        if (null != nimbusId) {
            super.addAttribute(NIMBUS_ID_KEY, nimbusId);
        } else {
            super.removeAttribute(NIMBUS_ID_KEY);
        }
        super.updateLastModifiedDate();
    }

    public int getNimbusVersion() {
        return nimbusVersion;
    }

    public void setNimbusVersion(int nimbusVersion) {
        this.nimbusVersion = nimbusVersion;
        // The version is stored as a decimal string, so 5 becomes "5", which fillAttributes parses
        // back.
        super.addAttribute(NIMBUS_VERSION_KEY, String.valueOf(nimbusVersion));
        super.updateLastModifiedDate();
    }

    public Payload getId() {
        return getPayload();
    }

    public int getOrientation() {
        return page.getOrientation();
    }

    public void setOrientation(int orientation) {
        page.setOrientation(orientation);
        page.updateLastModifiedDate();
    }

    public String getIdentifier() {
        // Returns the Base64 text of this document's payload, not of the page's payload.
        return getPayload().getBase64EncodedData();
    }

    public Payload getPageId() {
        return page.getPayload();
    }

    public String getTemplateId() {
        return page.getTemplateId();
    }

    /**
     * @param templateId it can be null.
     */
    public void setTemplateId(String templateId) {
        page.setTemplateId(templateId);
        page.updateLastModifiedDate();
    }

    public  String getPageIdentifier() {
        return page.getPayload().getBase64EncodedData();
    }

    public int getWidthDP() {
        return page.getWidthDP();
    }

    public void setLanguage(String language) {
        page.setLanguage(language);
    }

    public String getLanguage() {
        return page.getLanguage();
    }

    public void setRecognizedText(String recognizedText) {
        page.setRecognizedText(recognizedText);
        page.updateLastModifiedDate();
    }

    public String getRecognizedText() {
        return page.getRecognizedText();
    }

    public int getWidthDPForOrientation() {
        // Returns width and height swapped for landscape. For example, a 600x800 dp note in
        // landscape returns 800 here.
        if (OrientationUtils.isInLandscape(getOrientation())) {
            return getHeightDP();
        }
        return getWidthDP();
    }

    public int getPDFWidthForOrientation() {
        // Fixed pixel sizes: an A4 note in landscape is 3508 wide, and a non-A4 note in portrait
        // is 1748 wide.
        if (OrientationUtils.isInLandscape(getOrientation())) {
            return isA4Size() ? 3508 : 2551;
        } else {
            return isA4Size() ? 2551 : 1748;
        }
    }

    public int getPDFHeightForOrientation() {
        // Mirrors the width method with the pairs swapped: A4 portrait is 3508 high, and non-A4
        // landscape is 1748 high.
        if (OrientationUtils.isInLandscape(getOrientation())) {
            return isA4Size() ? 2551 : 1748;
        } else {
            return isA4Size() ? 3508 : 2551;
        }
    }

    public int getHeightDP() {
        return page.getHeightDP();
    }

    public int getHeightDPForOrientation() {
        // Same swap as getWidthDPForOrientation. For example, 600x800 in landscape returns 600.
        if (OrientationUtils.isInLandscape(page.getOrientation())) {
            return getWidthDP();
        }
        return getHeightDP();
    }

    public List<Layer> getLayers() {
        return page.getLayers();
    }

    public void setLayers(List<Layer> pageLayers) {
        page.setLayers(pageLayers);
    }

    public void addLayer(Layer newLayer) {
        page.addLayer(newLayer);
    }

    public Page getPage() {
        // Falls back to the first child when the field is unset. An empty child list makes get(0)
        // throw.
        if (page == null) {
            page = this.getChildren().get(0);
        }
        return page;
    }

    @Override
    public void setChildren(List<Page> children) {
        super.setChildren(children);
        // Only a one-element list updates the cached page. Otherwise super still receives the new
        // list, but page keeps its previous value and an error is logged.
        if (children != null && children.size() == 1) {
            page = children.get(0);
        } else {
            Log.e("Note", "invalid children");
        }
    }

    public boolean hasPages() {
        // True only when there is exactly one child, matching the rule in setChildren.
        return (getChildren() != null && (getChildren().size() == 1));
    }

    public boolean isTemplateFlipped() {
        return page.isTemplateFlipped();
    }

    public void setTemplateFlipped(boolean isTemplateFlipped) {
        page.setTemplateFlipped(isTemplateFlipped);
    }

    public boolean isA4Size() {
        // Both stored dimensions must equal the A4 constants exactly, as stored. The check does
        // not swap width and height for orientation.
        return page.getWidthDP() == SparkConfig.A4_WIDTH_DP &&
                page.getHeightDP() == SparkConfig.A4_HEIGHT_DP;
    }
}
