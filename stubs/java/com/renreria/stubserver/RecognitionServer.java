/*
 * Stand-in for the Nimbus recognition and export services (handwriting and entity recognition are
 * the maker's cloud and are not rebuilt) and for the encyclopedia that semantic ink looks entities
 * up in. Part of StubServer. It answers from what it is given: the recognised text of each
 * document (PUT /search/document-text-contents/<id>, kept by StubServer) and the entities of each
 * document (PUT /semantic-entities/<id>), and each synced document's page as the app drew it (its
 * thumbnail, kept by NimbusDocuments); the encyclopedia's articles are the files of the folder
 * named by the system property "mate.encyclopedia".
 */
package com.renreria.stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.json.JSONArray;
import org.json.JSONObject;

final class RecognitionServer {

    static final String ENCYCLOPEDIA = "mate.encyclopedia";

    /** Semantic entities of each document, as PUT. */
    private final Map<String, JSONArray> entities = new ConcurrentHashMap<>();
    /** The videos made, by id. */
    private final Map<String, byte[]> videos = new ConcurrentHashMap<>();
    private final StubServer server;

    private RecognitionServer(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        RecognitionServer recognition = new RecognitionServer(server);
        server.handle("/will2services/export/", recognition::export);
        server.handle("/semantic-entities/", (request, path) -> {
            recognition.entities.put(path.substring(path.lastIndexOf('/') + 1), new JSONArray(request.getBody().readUtf8()));
            return new MockResponse();
        });
        server.handle("/video/", (request, path) -> {
            byte[] video = recognition.videos.get(path.substring(path.lastIndexOf('/') + 1));
            return video == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(video));
        });
        server.handle("/wiki/", recognition::encyclopedia);
    }

    /** Tells the app's WebSockets that a document's text is ready (a "doc-hwr-ready" message). */
    static void textReady(StubServer server, String documentId) throws org.json.JSONException {
        String text = textOf(server.documentTexts.get(documentId), "en_US");
        JSONObject message = new JSONObject().put("userId", "").put("id", documentId).put("applicationName", "")
                .put("version", 1).put("lastModified", String.valueOf(System.currentTimeMillis()))
                .put("type", "doc-hwr-ready").put("data", text);
        for (okhttp3.WebSocket socket : server.sockets) {
            socket.send(message.toString());
        }
    }

    /** POST export/{format}?locale=..&provider=.. with a body of document ids. */
    private MockResponse export(RecordedRequest request, String path) throws Exception {
        String format = request.getRequestUrl().pathSegments().get(2);
        String locale = request.getRequestUrl().queryParameter("locale");
        JSONArray ids = new JSONArray(request.getBody().readUtf8());
        List<String> texts = new ArrayList<>();
        List<byte[]> pictures = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject kept = server.documentTexts.get(ids.getString(i));
            pictures.add(picture(ids.getString(i)));
            if (kept == null && pictures.get(i) == null && !(format.equals("ner") && entities.containsKey(ids.getString(i)))) {
                return new MockResponse().setResponseCode(404).setBody("no document " + ids.getString(i));
            }
            texts.add(textOf(kept, locale));
        }
        switch (format) {
            case "text":
                return new MockResponse().setBody(String.join("\n\n", texts));
            case "ner": {
                JSONArray results = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONArray found = entities.getOrDefault(ids.getString(i), new JSONArray());
                    results.put(new JSONObject().put("inkModels", new JSONArray().put(new JSONObject().put("semanticEntities", found))));
                }
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(results.toString());
            }
            case "doc":
                return file(word(texts, pictures));
            case "pptx":
                return file(powerPoint(texts, pictures));
            case "mp4": {
                String id = UUID.randomUUID().toString();
                videos.put(id, video(texts, pictures));
                return new MockResponse().setBody(JSONObject.quote(id));
            }
            default:
                return new MockResponse().setResponseCode(404).setBody("no export to " + format);
        }
    }

    private static String textOf(JSONObject texts, String locale) throws org.json.JSONException {
        if (texts == null || texts.length() == 0) {
            return "";
        }
        return texts.optString(locale, texts.getString(texts.keys().next()));
    }

    /** The document's page as the app drew it (its synced thumbnail, a PNG), else null. */
    private byte[] picture(String documentId) throws org.json.JSONException {
        for (Map<String, JSONObject> account : server.nimbusDocuments.documents.values()) {
            JSONObject document = account.get(documentId);
            if (document != null && document.optString("thumbnail", "").length() > 0) {
                return java.util.Base64.getMimeDecoder().decode(document.getString("thumbnail"));
            }
        }
        return null;
    }

    private static MockResponse file(byte[] bytes) {
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(bytes));
    }

    /** A Word document: each document's page drawn, then its text, one paragraph a line. */
    private static byte[] word(List<String> texts, List<byte[]> pictures) throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < texts.size(); i++) {
                if (pictures.get(i) != null) {
                    BufferedImage page = ImageIO.read(new ByteArrayInputStream(pictures.get(i)));
                    document.createParagraph().createRun().addPicture(new ByteArrayInputStream(pictures.get(i)),
                            Document.PICTURE_TYPE_PNG, "page.png", Units.toEMU(page.getWidth()), Units.toEMU(page.getHeight()));
                }
                for (String line : texts.get(i).split("\n")) {
                    document.createParagraph().createRun().setText(line);
                }
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    /** A PowerPoint file: one slide a document, its page drawn on the left, its text on the right. */
    private static byte[] powerPoint(List<String> texts, List<byte[]> pictures) throws Exception {
        try (XMLSlideShow show = new XMLSlideShow(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < texts.size(); i++) {
                XSLFSlide slide = show.createSlide();
                if (pictures.get(i) != null) {
                    slide.createPicture(show.addPicture(pictures.get(i), PictureData.PictureType.PNG)).setAnchor(new Rectangle(20, 20, 340, 500));
                }
                XSLFTextBox box = slide.createTextBox();
                box.setAnchor(new Rectangle(380, 40, 320, 460));
                box.setText(texts.get(i));
            }
            show.write(out);
            return out.toByteArray();
        }
    }

    /**
     * An MP4 video (H.264): each document's page drawn, with its text written beside it line by
     * line, one frame a line.
     */
    private static byte[] video(List<String> texts, List<byte[]> pictures) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        try {
            AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 2);
            for (int page = 0; page < texts.size(); page++) {
                BufferedImage drawn = pictures.get(page) == null ? null : ImageIO.read(new ByteArrayInputStream(pictures.get(page)));
                String[] lines = texts.get(page).split("\n");
                for (int shown = 1; shown <= lines.length; shown++) {
                    BufferedImage frame = new BufferedImage(480, 320, BufferedImage.TYPE_3BYTE_BGR);
                    Graphics2D graphics = frame.createGraphics();
                    graphics.setColor(Color.WHITE);
                    graphics.fillRect(0, 0, 480, 320);
                    if (drawn != null) {
                        double scale = Math.min(220.0 / drawn.getWidth(), 300.0 / drawn.getHeight());
                        graphics.drawImage(drawn, 10, 10, (int) (drawn.getWidth() * scale), (int) (drawn.getHeight() * scale), null);
                    }
                    graphics.setColor(Color.BLACK);
                    graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
                    for (int i = 0; i < shown; i++) {
                        graphics.drawString(lines[i], 240, 24 + 20 * i);
                    }
                    graphics.dispose();
                    encoder.encodeImage(frame);
                }
            }
            encoder.finish();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /**
     * The encyclopedia's page query (GET /wiki/w/api.php?titles=a|b..): each title that has an
     * article file "<title>.txt" in the folder (any case) gives its text as the extract; the
     * article's page, /wiki/<title>, answers that text.
     */
    private MockResponse encyclopedia(RecordedRequest request, String path) throws Exception {
        File[] articles = new File(System.getProperty(ENCYCLOPEDIA, "encyclopedia")).listFiles();
        if (!path.startsWith("/wiki/w/")) {
            // An article's own page (its "fullurl"): its text.
            File article = new File(System.getProperty(ENCYCLOPEDIA, "encyclopedia"), request.getRequestUrl().pathSegments().get(1) + ".txt");
            return article.isFile() ? new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                    .setBody(new String(Files.readAllBytes(article.toPath()), StandardCharsets.UTF_8)) : new MockResponse().setResponseCode(404);
        }
        String titles = request.getRequestUrl().queryParameter("titles");
        JSONObject pages = new JSONObject();
        for (String title : titles == null ? new String[0] : titles.split("\\|")) {
            for (File article : articles == null ? new File[0] : articles) {
                if (article.getName().equalsIgnoreCase(title + ".txt")) {
                    String name = article.getName().substring(0, article.getName().length() - 4);
                    pages.put(String.valueOf(pages.length() + 1), new JSONObject().put("title", name)
                            .put("extract", new String(Files.readAllBytes(article.toPath()), StandardCharsets.UTF_8).trim())
                            .put("fullurl", request.getRequestUrl().resolve("/wiki/" + name).toString()));
                }
            }
        }
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(new JSONObject().put("query", new JSONObject().put("pages", pages)).toString());
    }
}
