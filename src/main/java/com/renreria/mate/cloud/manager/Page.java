/*
 * A Note's page: it holds the note's layers as its children, along with its size, orientation,
 * dpi, language, recognized text and template settings. Setters write a field and usually the
 * matching string in the cloud attribute map, and fillAttributes reverses this when a page is
 * loaded. Orientation is an int from 0 to 3 (portrait, landscape, reverse portrait, reverse
 * landscape). It is encoded as a 2x2 rotation plus translation in the "transform" attribute. The
 * "boundingBox" attribute stores landscape pages with width and height swapped, and the width and
 * height fields do not swap. The copy constructor builds a page under the same Note with new Layer
 * objects made from each source layer's strokes.
 */
package com.renreria.mate.cloud.manager;

import android.graphics.RectF;

import cloud.renreria.com.wacomcloud.manager.CloudPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Page extends CloudPage<Layer, Note> {

    private static final String TRANSFORMATION_KEY = "transform";
    private static final String BOUNDING_BOX_KEY = "boundingBox";
    private static final String LANGUAGE_KEY = "locale";
    private static final String DEFAULT_LANGUAGE = "en_US";
    private static final String RECOGNIZED_TEXT_KEY = "recognizedText";
    private static final String TEMPLATE_ID_KEY = "templateId";
    private static final String IS_TEMPLATE_FLIPPED_KEY = "isTemplateFlipped";
    private static final String DPI_KEY = "dpi";

    // Rotation matrices written to the transform attribute, one per orientation
    private static final float ROTATION_PORTRAIT[] = {1, 0, 0, 1};
    /**
     * Orientation 1. Along with the other three matrices, it is matched exactly when parsing.
     */
    private static final float ROTATION_LANDSCAPE[] = {0, 1, -1, 0};
    /**
     * Float.toString writes -0 as "-0.0", which parses back to -0.0f. That value compares equal to
     * 0, so matching still works.
     */
    private static final float ROTATION_REVERSE_PORTRAIT[] = {-1, 0, -0, -1};
    private static final float ROTATION_REVERSE_LANDSCAPE[] = {0, -1, 1, 0};
    /**
     * Used until setDpi runs or a dpi attribute is read.
     */
    private static final int DEFAULT_DPI = 100;

    private int widthDP;
    private int heightDP;
    private int orientation;
    private String language = DEFAULT_LANGUAGE;
    private String recognizedText;
    private boolean isTemplateFlipped;
    private String templateId;
    private int dpi = DEFAULT_DPI;

    Page(Note parent) {
        super(parent);
        // A parent with an empty app stream leaves this page's app stream at whatever CloudPage
        // sets.
        if (!parent.getAppStream().isEmpty()) {
            setAppStream(parent.getAppStream());
        }
    }

    public Page(Page page) {
        // super must run first, because copyLayers uses getParent. The new page is not added to
        // the Note's children.
        super((Note) page.getParent());
        copyLayers(page.getLayers());
        setCreationDate(page.getCreationDate());
        updateLastModifiedDate();
        setNoteDimensions(page.getWidthDP(), page.getHeightDP(), page.getOrientation());
        setDpi(page.dpi);
        setLanguage(page.language);
        setRecognizedText(page.recognizedText);
        setTemplateId(page.templateId);
        setTemplateFlipped(page.isTemplateFlipped);
        setAppStream(page.getAppStream());
    }

    public String getLanguage() {
        return language;
    }

    private void copyLayers(List<Layer> layers) {
        List<Layer> copiedLayers = new ArrayList<>();
        for (Layer layer : layers) {
            // Each copy is built from the source layer's strokes list and creation date, with the
            // Note as its parent.
            Layer copiedLayer = new Layer(getParent(), layer.getStrokes(), layer.getCreationDate());
            copiedLayers.add(copiedLayer);
        }
        setLayers(copiedLayers);
    }

    @Override
    protected void fillAttributes(Map<String, String> attributes) {
        super.fillAttributes(attributes);
        if (attributes.containsKey(TRANSFORMATION_KEY)) {
            String transformationString = attributes.get(TRANSFORMATION_KEY);
            // Orientation is decoded before the bounding box because it decides whether the box's
            // sides are swapped. Without a transform key, the current orientation is used.
            orientation = parseTransformationString(transformationString);
        }
        if (attributes.containsKey(BOUNDING_BOX_KEY)) {
            String boundingBoxString = attributes.get(BOUNDING_BOX_KEY);
            RectF rectF = parseBoundingBoxString(boundingBoxString);
            // 1 and 3 are the landscape orientations
            if (orientation == 3 || orientation == 1) {
                // Reverses the swap done by createBoundingBoxString. For example, "rect(0.0 0.0
                // 800.0 600.0)" at orientation 1 gives widthDP 600 and heightDP 800. The (int)
                // cast truncates fractions.
                widthDP = (int) rectF.bottom;
                heightDP = (int) rectF.right;
            } else {
                heightDP = (int) rectF.bottom;
                widthDP = (int) rectF.right;
            }
        }
        if (attributes.containsKey(DPI_KEY)) {
            // A value that is not an integer makes parseInt throw NumberFormatException.
            dpi = Integer.parseInt(attributes.get(DPI_KEY));
        }
        if (attributes.containsKey(LANGUAGE_KEY)) {
            language = attributes.get(LANGUAGE_KEY);
        }
        if (attributes.containsKey(RECOGNIZED_TEXT_KEY)) {
            recognizedText = attributes.get(RECOGNIZED_TEXT_KEY);
        }
        if (attributes.containsKey(TEMPLATE_ID_KEY)) {
            templateId = attributes.get(TEMPLATE_ID_KEY);
        }
        if (attributes.containsKey(IS_TEMPLATE_FLIPPED_KEY)) {
            // Boolean.valueOf yields true only for "true", ignoring case. Any other text yields
            // false.
            isTemplateFlipped = Boolean.valueOf(attributes.get(IS_TEMPLATE_FLIPPED_KEY));
        }
    }

    public List<Layer> getLayers() {
        return super.getChildren();
    }

    public void setLayers(List<Layer> pageLayers) {
        super.setChildren(pageLayers);
    }

    public void addLayer(Layer newLayer) {
        // Appends to the list held by super, so it changes the same list object that was passed to
        // setLayers.
        getLayers().add(newLayer);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // Both attributes depend on orientation, so both are rewritten from the current width and
        // height, which this method leaves unchanged.
        super.addAttribute(TRANSFORMATION_KEY, createTransformationString(orientation, widthDP, heightDP));
        super.addAttribute(BOUNDING_BOX_KEY, createBoundingBoxString(orientation, widthDP, heightDP));
    }

    public int getWidthDP() {
        return widthDP;
    }

    public int getHeightDP() {
        return heightDP;
    }

    public void setNoteDimensions(int widthDP, int heightDP, int orientation) {
        // The width and height fields keep the sizes exactly as passed in. Only the boundingBox
        // attribute swaps them for landscape.
        this.widthDP = widthDP;
        this.heightDP = heightDP;
        this.orientation = orientation;
        super.addAttribute(TRANSFORMATION_KEY, createTransformationString(orientation, widthDP, heightDP));
        super.addAttribute(BOUNDING_BOX_KEY, createBoundingBoxString(orientation, widthDP, heightDP));
    }

    public void setLanguage(String language) {
        this.language = language;
        super.addAttribute(LANGUAGE_KEY, language);
        super.updateLastModifiedDate();
    }

    public String getRecognizedText() {
        return recognizedText;
    }

    public void setRecognizedText(String recognizedText) {
        // A null is ignored: the previous text and attribute stay as they were, and the modified
        // date is not updated.
        if (recognizedText != null) {
            this.recognizedText = recognizedText;
            super.addAttribute(RECOGNIZED_TEXT_KEY, recognizedText);
            super.updateLastModifiedDate();
        }
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
        super.addAttribute(DPI_KEY, String.valueOf(dpi));
    }

    public static String createBoundingBoxString(int orientation, int widthDP, int heightDP) {
        float fWidthDP = widthDP;
        float fHeightDP = heightDP;
        // landscape orientations swap width and height
        if (orientation == 1 || orientation == 3) {
            float tmp = fWidthDP;
            fWidthDP = fHeightDP;
            fHeightDP = tmp;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale is.
        return String.format(Locale.US,  "rect(%1$.1f %2$.1f %3$.1f %4$.1f)", 0.0f, 0.0f, fWidthDP, fHeightDP);
    }

    public static RectF parseBoundingBoxString(String boundingBoxString) {
        // Takes the first parenthesised group and splits it on single whitespace characters, which
        // needs at least four numbers. Input with no parentheses returns null.
        Pattern pattern = Pattern.compile("\\((.*?)\\)");
        Matcher matcher = pattern.matcher(boundingBoxString);
        if (matcher.find()) {
            String bbContentString = matcher.group(1);
            String[] parts = bbContentString.split("\\s");
            return new RectF(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]));
        } else {
            return null;
        }
    }

    public static String createTransformationString(int orientation, int widthDP, int heightDP) {
        // Any orientation outside 0–3 keeps the portrait matrix and zero translation.
        float[] rotationMatrix = ROTATION_PORTRAIT;
        float translateX = 0.0f;
        float translateY = 0.0f;
        if (orientation == 0) {
            rotationMatrix = ROTATION_PORTRAIT;
        } else if (orientation == 1) {
            rotationMatrix = ROTATION_LANDSCAPE;
            // For example, orientation 2 at 600x800 gives "matrix(-1.0 0.0 -0.0 -1.0 600.0
            // 800.0)".
            translateX = heightDP;
        } else if (orientation == 2) {
            rotationMatrix = ROTATION_REVERSE_PORTRAIT;
            translateX = widthDP;
            translateY = heightDP;
        } else if (orientation == 3) {
            rotationMatrix = ROTATION_REVERSE_LANDSCAPE;
            translateY = widthDP;
        }
        // The rotation string ends with a space, so the translation follows directly in the
        // format.
        return String.format(Locale.US, "matrix(%1$s%2$.1f %3$.1f)", getRotationString(rotationMatrix), translateX, translateY);
    }

    private static String getRotationString(float[] rotK) {
        StringBuilder sb = new StringBuilder();
        for (float item : rotK) {
            sb.append(Float.toString(item));
            sb.append(" ");
        }
        return sb.toString();
    }

    public static int parseTransformationString(String transformationString) {
        float values[] = getOrientationFromString(transformationString);
        // Only the four rotation values are compared, and the translation is ignored. A matrix
        // matching none of the three listed here returns 0.
        if (isOrientationMatch(values, ROTATION_REVERSE_LANDSCAPE)) {
            return 3;
        } else if (isOrientationMatch(values, ROTATION_REVERSE_PORTRAIT)) {
            return 2;
        } else if (isOrientationMatch(values, ROTATION_LANDSCAPE)) {
            return 1;
        } else {
            return 0;
        }
    }

    private static boolean isOrientationMatch(float[] values, float[] orientation) {
        // values always has four entries when it comes from getOrientationFromString, the same
        // length as each rotation constant.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != orientation[i]) {
                return false;
            }
        }
        return true;
    }

    private static float[] getOrientationFromString(String transformationString) {
        // Strips the "matrix(" and ")" text, splits on single spaces and parses the first four
        // tokens. Fewer than four tokens make it throw.
        String removeMatrixString = transformationString.replace("matrix(", "");
        removeMatrixString = removeMatrixString.replace(")", "");

        String[] values = removeMatrixString.split(" ");

        float[] rotValues = new float[4];

        for (int i = 0; i < 4; i++) {
            rotValues[i] = Float.valueOf(values[i]);
        }
        return rotValues;
    }

    public String getTemplateId() { return templateId; }

    /**
     * @param templateId it can be null.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        // A null template id removes the attribute instead of storing it.
        if (templateId != null) {
            super.addAttribute(TEMPLATE_ID_KEY, templateId);
        } else {
            super.removeAttribute(TEMPLATE_ID_KEY);
        }
    }

    public boolean isTemplateFlipped() {
        return isTemplateFlipped;
    }

    public void setTemplateFlipped(boolean isTemplateFlipped) {
        this.isTemplateFlipped = isTemplateFlipped;
        // Stored as "true" or "false", which fillAttributes reads back with Boolean.valueOf.
        super.addAttribute(IS_TEMPLATE_FLIPPED_KEY, String.valueOf(isTemplateFlipped));
    }
}
