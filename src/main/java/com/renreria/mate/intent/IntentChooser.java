/*
 * Constants and small types for building and listing share or export intents. Three public keys
 * name intent extras. MIME strings sit in a private holder and reach callers only through
 * ChooserMimeType, and ChooserAction maps each choice to a framework Intent action. ActivityItem
 * holds one app as a chooser row, with its icon and label read from a ResolveInfo when the item is
 * built.
 */
package com.renreria.mate.intent;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class IntentChooser {
    /**
     * Public extra keys: a sender and a reader match an extra only by this exact string, so
     * changing a value cuts off any code that still uses the old one.
     */
    public static final String EXTRA_EMAIL_SUBJECT = "intentChooser.export.email.subject";
    public static final String EXTRA_HASHTAG = "intentChooser.export.hashtag";
    public static final String EXTRA_FILENAMES = "intentChooser.export.filenames";

    private static class Type {
        static final String PNG = "image/png";
        static final String JPEG = "image/jpeg";
        static final String IMAGE = "image/*";
        static final String SVG = "image/svg+xml";
        static final String TEXT_PLAIN = "text/plain";
        static final String TEXT_HTML = "text/html";
        static final String WILL = "application/will";
        static final String PDF = "application/pdf";
        static final String UNSPECIFIED = "*/*";
        static final String FILE_HTML = "file/html";
        static final String DOC = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    }

    /**
     * Each constant is bound to one MIME string when the enum loads, so
     * MIME_TYPE_PDF.getMimeType() returns application/pdf.
     */
    public enum ChooserMimeType {
        MIME_TYPE_PNG(Type.PNG),
        MIME_TYPE_JPEG(Type.JPEG),
        MIME_TYPE_IMAGE(Type.IMAGE),
        MIME_TYPE_SVG(Type.SVG),
        MIME_TYPE_TEXT_PLAIN(Type.TEXT_PLAIN),
        MIME_TYPE_TEXT_HTML(Type.TEXT_HTML),
        MIME_TYPE_WILL(Type.WILL),
        MIME_TYPE_PDF(Type.PDF),
        MIME_TYPE_UNSPECIFIED(Type.UNSPECIFIED),
        MIME_TYPE_FILE_HTML(Type.FILE_HTML),
        MIME_TYPE_DOC(Type.DOC),
        MIME_TYPE_PPTX(Type.PPTX);

        private String mimeType;

        ChooserMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Each constant wraps the framework action string, so SEND_MULTIPLE_ACTION.getAction() returns
     * Intent.ACTION_SEND_MULTIPLE.
     */
    public enum ChooserAction {
        SEND_ACTION(Intent.ACTION_SEND),
        SEND_MULTIPLE_ACTION(Intent.ACTION_SEND_MULTIPLE),
        GET_CONTENT_ACTION(Intent.ACTION_GET_CONTENT),
        VIEW_ACTION(Intent.ACTION_VIEW),
        PICK_ACTION(Intent.ACTION_PICK);

        private String action;

        ChooserAction(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    /** An app that can take an intent, as a chooser lists it: its icon and its label. */
    public static class ActivityItem {

        private final Drawable icon;
        private final CharSequence label;

        /**
         * Icon and label are loaded through the PackageManager once, here, and the getters return
         * the stored values without another lookup.
         */
        public ActivityItem(ResolveInfo info, PackageManager packageManager) {
            icon = info.loadIcon(packageManager);
            label = info.loadLabel(packageManager);
        }

        public Drawable getIcon() {
            return icon;
        }

        public CharSequence getLabel() {
            return label;
        }
    }

}
