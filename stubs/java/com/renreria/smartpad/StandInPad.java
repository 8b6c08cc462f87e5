// Stand-in for the smart pen pad itself (a device: not rebuilt). Its memory is a folder of page files a
// user writes: the system property mate.smartpad, else <app files dir>/smartpad. Each *.txt file is one
// stored page (oldest file name first, page date = the file's time); each non-blank line is one stroke
// of points "x,y,pressure" separated by spaces, in pad units (x 0..21600 along the long side, y 0..14800,
// pressure 0..1024).
// Each *.raw file is a page in the Discovery pad's compressed "b8bt" format, read with the project's
// own com.renreria.discovery decoders. A transferred page is moved to the sub-folder "sent". The pad's
// own settings (name, paired app id, clock offset; type, battery, charging, firmware.BLE/MCU may be
// written by the user) are kept in pad.properties in that folder. Live mode writes the pages of the
// sub-folder "live" (same format), one layer each, then presses the pad's button.
package com.renreria.smartpad;

import android.content.Context;

import com.renreria.discovery.util.DiscoveryDecompress;
import com.renreria.discovery.util.DiscoveryStroke;
import com.renreria.discovery.util.PointDataParser;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.FirmwareType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class StandInPad {

    /** The address the stand-in pad advertises. */
    public static final String ADDRESS = "5D:00:00:00:00:01";
    public static final int NOTE_WIDTH = 21600;
    public static final int NOTE_HEIGHT = 14800;

    private final File folder;
    private final Properties state = new Properties();

    public StandInPad(Context context) {
        String path = System.getProperty("mate.smartpad");
        folder = path != null ? new File(path) : new File(context.getFilesDir(), "smartpad");
        File stateFile = new File(folder, "pad.properties");
        if (stateFile.isFile()) {
            try (FileInputStream in = new FileInputStream(stateFile)) {
                state.load(in);
            } catch (IOException ignored) {
            }
        }
    }

    /** The pad is switched on when its folder exists. */
    public boolean isOn() {
        return folder.isDirectory();
    }

    public DeviceType getType() {
        return DeviceType.valueOf(state.getProperty("type", "DISCOVERY"));
    }

    public String getName() {
        return state.getProperty("name", "Smartpad");
    }

    public void setName(String name) {
        set("name", name);
    }

    public String getPairedAppId() {
        return state.getProperty("appId");
    }

    public void setPairedAppId(String appId) {
        set("appId", appId);
    }

    public long getTime() {
        return System.currentTimeMillis() + Long.parseLong(state.getProperty("clockOffset", "0"));
    }

    public void setTime(long time) {
        set("clockOffset", Long.toString(time - System.currentTimeMillis()));
    }

    public int getBatteryLevel() {
        return Integer.parseInt(state.getProperty("battery", "100"));
    }

    public boolean isCharging() {
        return Boolean.parseBoolean(state.getProperty("charging", "false"));
    }

    public String getFirmwareVersion(FirmwareType type) {
        return state.getProperty("firmware." + type, "1.0");
    }

    private void set(String key, String value) {
        state.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "pad.properties"))) {
            state.store(out, "stand-in smart pad");
        } catch (IOException ignored) {
        }
    }

    /** The stored pages, oldest name first. */
    public List<File> getPages() {
        return list(folder);
    }

    /** The pages to write in live mode, from the sub-folder "live". */
    public List<File> getLivePages() {
        return list(new File(folder, "live"));
    }

    private static List<File> list(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".txt") || name.endsWith(".raw"));
        List<File> pages = new ArrayList<>();
        if (files != null) {
            pages.addAll(Arrays.asList(files));
            pages.sort((a, b) -> a.getName().compareTo(b.getName()));
        }
        return pages;
    }

    /** Removes a transferred page from the pad's memory. */
    public void deletePage(File page) {
        File sent = new File(page.getParentFile(), "sent");
        sent.mkdirs();
        page.renameTo(new File(sent, page.getName()));
    }

    /** Reads a page as strokes, each a list of {x, y, pressure}. */
    public static List<List<int[]>> readPage(File page) throws IOException {
        List<List<int[]>> strokes = new ArrayList<>();
        if (page.getName().endsWith(".raw")) {
            readRawPage(Files.readAllBytes(page.toPath()), strokes);
            return strokes;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(page))) {
            String line;
            while ((line = reader.readLine()) != null) {
                List<int[]> stroke = new ArrayList<>();
                for (String point : line.trim().split("\\s+")) {
                    if (point.isEmpty()) {
                        continue;
                    }
                    String[] v = point.split(",");
                    if (v.length != 3) {
                        throw new IOException("bad point '" + point + "' in " + page);
                    }
                    stroke.add(new int[]{Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                            Integer.parseInt(v[2].trim())});
                }
                if (!stroke.isEmpty()) {
                    strokes.add(stroke);
                }
            }
        }
        return strokes;
    }

    /** A Discovery page: "b8bt" compressed point records, decoded by the project's own Discovery code. */
    private static void readRawPage(byte[] data, List<List<int[]>> strokes) throws IOException {
        DiscoveryDecompress decompress = new DiscoveryDecompress(data);
        int size = decompress.decompressData();
        if (size < 0) {
            throw new IOException("not a b8bt page file");
        }
        PointDataParser<RawStroke> parser = new PointDataParser<>(RawStroke::new);
        for (RawStroke stroke : parser.parseRecordedData(decompress.getDecompressData(), size)) {
            if (!stroke.points.isEmpty()) {
                strokes.add(stroke.points);
            }
        }
    }

    private static final class RawStroke implements DiscoveryStroke {
        final List<int[]> points = new ArrayList<>();

        @Override
        public void addPoint(int x, int y, int pressure) {
            points.add(new int[]{x, y, pressure});
        }
    }
}
