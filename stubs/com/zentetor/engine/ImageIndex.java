package com.zentetor.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native library's image database (the file SDManager.pathDB): an index of
 * image groups. A group is a stand-in radiometric JPEG and the files its "related" parameter
 * names in the same folder (e.g. its photo). Text file, one line each, tab-separated:
 * <pre>
 *   G  groupId  name  date          a group (name: the IR file's name without extension;
 *                                   date in seconds)
 *   I  groupId  subtype  path  date a member (DataItemSubtype ordinal, path relative to the
 *                                   system folder)
 * </pre>
 */
public class ImageIndex {

    private final File mFile;
    private final String mSysPath;
    /** group id -> {name, date}; member lines in file order */
    private final Map<String, String[]> mGroups = new LinkedHashMap<>();
    private final List<String[]> mMembers = new ArrayList<>();

    public ImageIndex(String dbPath, String sysPath) {
        mFile = new File(dbPath);
        mSysPath = sysPath.endsWith(File.separator) ? sysPath : sysPath + File.separator;
        try {
            if (mFile.exists()) {
                for (String line : Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t");
                    if (f[0].equals("G")) {
                        mGroups.put(f[1], new String[] { f[2], f[3] });
                    } else if (f[0].equals("I")) {
                        mMembers.add(Arrays.copyOfRange(f, 1, 5));
                    }
                }
            }
        } catch (IOException e) {
            // an unreadable index is an empty one
        }
    }

    private void save() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> g : mGroups.entrySet()) {
            sb.append("G\t").append(g.getKey()).append('\t').append(g.getValue()[0]).append('\t').append(g.getValue()[1]).append('\n');
        }
        for (String[] m : mMembers) {
            sb.append("I\t").append(String.join("\t", m)).append('\n');
        }
        try {
            Files.write(mFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the index stays in memory only
        }
    }

    private String relative(File f) {
        String abs = f.getAbsolutePath();
        return abs.startsWith(mSysPath) ? abs.substring(mSysPath.length()) : abs;
    }

    /** Adds a group for every stand-in radiometric JPEG in the folder that has none yet. */
    public void update(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        int next = 1;
        for (String id : mGroups.keySet()) {
            next = Math.max(next, Integer.parseInt(id) + 1);
        }
        for (File f : files) {
            String rel = relative(f);
            if (!f.isFile() || isIndexed(rel)) {
                continue;
            }
            RadiometricJpeg image = RadiometricJpeg.read(f);
            if (image == null) {
                continue;
            }
            String id = Integer.toString(next++);
            String date = image.params.getProperty("date", Long.toString(f.lastModified() / 1000));
            String name = f.getName().replaceFirst("\\.[^.]*$", "");
            mGroups.put(id, new String[] { name, date });
            mMembers.add(new String[] { id, "1", rel, date });
            for (String related : image.params.getProperty("related", "").split(",")) {
                File r = new File(f.getParentFile(), related.trim());
                if (!related.trim().isEmpty() && r.isFile()) {
                    String subtype = r.getName().toLowerCase().endsWith(".jpg") ? "2" : "3";
                    mMembers.add(new String[] { id, subtype, relative(r), date });
                }
            }
        }
        save();
    }

    private boolean isIndexed(String rel) {
        for (String[] m : mMembers) {
            if (m[2].equals(rel)) {
                return true;
            }
        }
        return false;
    }

    /** Drops members whose files are gone and groups left without members. */
    public void removeEmpty() {
        mMembers.removeIf(m -> !new File(mSysPath + m[2]).exists() && !new File(m[2]).exists());
        mGroups.keySet().removeIf(id -> mMembers.stream().noneMatch(m -> m[0].equals(id)));
        save();
    }

    /**
     * The groups with members in the folder: {GROUP, id, name, date} followed by its members
     * {IMAGE, id, subtype, path, folder, date}.
     */
    public List<String[]> dump(String dir) {
        File d = new File(dir);
        String folder = (d.getAbsolutePath() + File.separator).equals(mSysPath) ? "" : relative(d);
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, String[]> g : mGroups.entrySet()) {
            List<String[]> members = new ArrayList<>();
            for (String[] m : mMembers) {
                String parent = new File(m[2]).getParent();
                if (m[0].equals(g.getKey()) && folder.equals(parent == null ? "" : parent)) {
                    members.add(new String[] { "IMAGE", m[0], m[1], m[2], folder, m[3] });
                }
            }
            if (!members.isEmpty()) {
                out.add(new String[] { "GROUP", g.getKey(), g.getValue()[0], g.getValue()[1] });
                out.addAll(members);
            }
        }
        return out;
    }
}
