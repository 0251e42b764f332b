/*
 * Stand-in for the third-party document view com.dianju.showpdf.DJContentView (a PDF/OFD/AIP
 * renderer that no registry serves). Called members only. It opens a file (page count read from
 * the file), keeps the position, the pages and the annotation nodes (per user), turns touches into
 * strokes, erasures and scrolls, posts the handler messages its callers wait for (10001 opened,
 * 10011 nodes changed, 10014 drag finished, 10021 delete a note), undoes and redoes strokes, finds
 * text and saves the nodes beside the file (<file>.djn). It draws plain page frames and nodes, no
 * document content.
 * Its licence calls always refuse: no key opens it.
 */
package com.dianju.showpdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DJContentView extends View {

    /** Page size in document units. */
    public static final int PAGE_WIDTH = 50000;
    public static final int PAGE_HEIGHT = 70000;

    public boolean canMoveWriteArea;
    public boolean canZoomWriteArea;
    /** The note whose dotted frame is shown. */
    public String xukuangnode = "";

    private Handler handler;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, JSONObject> nodes = new LinkedHashMap<>();
    private final List<String> pageTexts = new ArrayList<>();
    private String outlineXml = "";
    private File file;
    private String user = "";
    private int action;
    private int currPage;
    private int positionY;
    private int positionX;
    private boolean locked;
    private int penWidth = 16;
    private int penColor = Color.BLACK;
    private String drawColorNode;
    private int clickPage;
    private int clickX;
    private int clickY;
    private int lastHitPage = -1;
    private int lastHitIndex = -1;
    private int nodeSeq;
    private float downY;
    private long downTime;
    private JSONArray stroke;
    /** The nodes undone, last on top, for redo. */
    private final List<JSONObject> undone = new ArrayList<>();
    /** Handwriting rights a licence gives; no licence here, so it stays 0. */
    private int seal_handwriting;

    public DJContentView(Context context) {
        super(context);
    }

    // ---------------------------------------------------------------- licence (always refused)

    public int verifyUc(String authCode) {
        return -1;
    }

    public int verifyLic(String lic) {
        return -1;
    }

    private int verifyLic(String serial, String lic) {
        return -1;
    }

    /** Asks the licence server at url for name's licence: refused. */
    public String getLicOnline(String url, String name) {
        return "x-未能生成授权";
    }

    /** Logs userName in at the signature server url for a licence: refused. */
    public String httpLoginCanForword(String url, String userName) {
        return "x-未能生成授权";
    }

    /** This device's serial number, as licences are bound to it ("" when unknown). */
    public String getserialno() {
        String id = android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The serial licences of this kit version are bound to. */
    private String getserialnoEx() {
        return getserialno();
    }

    // ---------------------------------------------------------------- settings

    public void setMyhandler(Handler handler) {
        this.handler = handler;
    }

    public void setCanZoom(boolean canZoom) {
    }

    public void setMaxZoom(float maxZoom) {
    }

    public void setCheckCanDragNode(boolean check) {
    }

    public void setSendMPDragMessage(boolean send) {
        values.put("SEND_MP_DRAG_MESSAGE", String.valueOf(send));
    }

    public void setFreshAfterOpen(boolean fresh) {
    }

    public void setDynamicFunctionType(int type) {
    }

    public void setDynamicFunctionType2(int type) {
    }

    public void setPenAttr(int width, int color) {
        penWidth = width;
        penColor = color;
    }

    public void setPenProp(int width, int color) {
        setPenAttr(width, color);
    }

    public void setUseFingerWrite(boolean useFinger) {
        values.put("USE_FINGER_WRITE", String.valueOf(useFinger));
    }

    /** A node's name sets its text; any other key is a setting. */
    public int setValue(String key, String value) {
        JSONObject node = nodes.get(key);
        if (node != null) {
            putQuietly(node, "v", value);
            return 1;
        }
        values.put(key, value);
        return 1;
    }

    /** A node's name sets its value (type 3: a box's checked state); any other key is a setting. */
    public int setValueEx(String key, int type, int value, String s) {
        return setValue(key, String.valueOf(value));
    }

    public String getValueEx(String key, int type, String s, int i, String s2) {
        if ("SAVE_OUTLINELIST_TO_XML".equals(key)) {
            return file == null ? "errorcode-1" : outlineXml;
        }
        return values.containsKey(key) ? values.get(key) : "";
    }

    // ---------------------------------------------------------------- user

    /** The SDK user that owns new nodes; needs an open file and a name. */
    public int login(String userName, int type, String password) {
        if (file == null || userName == null || userName.isEmpty()) {
            return 0;
        }
        user = userName;
        return 1;
    }

    // ---------------------------------------------------------------- files

    public int openFile(String path) {
        return open(path);
    }

    public int openTempFile(String path) {
        return open(path);
    }

    private int open(String path) {
        File f = path == null ? null : new File(path);
        if (f == null || !f.isFile()) {
            return -1;
        }
        try {
            readPages(f);
        } catch (IOException e) {
            return -2;
        }
        file = f;
        nodes.clear();
        currPage = 0;
        positionX = 0;
        positionY = 0;
        File saved = new File(path + ".djn");
        if (saved.isFile()) {
            try {
                pasteNodes(new String(readAll(new FileInputStream(saved)), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // no saved nodes
            }
        }
        post(10001, 1, null);
        invalidate();
        return 1;
    }

    /** Pages and their text: PDF page objects, OFD page entries, one page otherwise. */
    private void readPages(File f) throws IOException {
        pageTexts.clear();
        outlineXml = "";
        String name = f.getName().toLowerCase();
        if (name.endsWith(".ofd")) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(f))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.getName().matches(".*Pages/Page_\\d+/Content\\.xml")) {
                        String xml = new String(readAll(zip), StandardCharsets.UTF_8);
                        pageTexts.add(xml.replaceAll("<[^>]*>", ""));
                    } else if (entry.getName().matches(".*Doc_\\d+/Outlines\\.xml")) {
                        outlineXml = new String(readAll(zip), StandardCharsets.UTF_8);
                    }
                }
            }
        } else {
            String text = new String(readAll(new FileInputStream(f)), StandardCharsets.ISO_8859_1);
            Matcher page = Pattern.compile("(\\d+) 0 obj\\s*<<\\s*/Type\\s*/Page\\b(?!s)").matcher(text);
            List<String> pageObjects = new ArrayList<>();
            int start = -1;
            while (page.find()) {
                if (start >= 0) {
                    pageTexts.add(textOf(text.substring(start, page.start())));
                }
                pageObjects.add(page.group(1));
                start = page.end();
            }
            if (start >= 0) {
                pageTexts.add(textOf(text.substring(start)));
            }
            StringBuilder outline = new StringBuilder();
            Matcher title = Pattern.compile("/Title\\s*\\(([^)]*)\\)[^>]*?/Dest\\s*\\[\\s*(\\d+)").matcher(text);
            while (title.find()) {
                outline.append("<OutlineElem Title=\"").append(title.group(1)).append("\" Page=\"")
                        .append(Math.max(0, pageObjects.indexOf(title.group(2)))).append("\"/>");
            }
            if (outline.length() > 0) {
                outlineXml = "<Outlines>" + outline + "</Outlines>";
            }
        }
        if (pageTexts.isEmpty()) {
            pageTexts.add("");
        }
    }

    /** The strings a content stream shows: (text) Tj. */
    private static String textOf(String content) {
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("\\(([^)]*)\\)\\s*Tj").matcher(content);
        while (m.find()) {
            sb.append(m.group(1)).append(' ');
        }
        return sb.toString();
    }

    /** Saves the nodes beside path; "" saves nothing. */
    public int saveFile(String path) {
        if (file == null || path == null || path.isEmpty()) {
            return 0;
        }
        try {
            writeNodes(new File(path + ".djn"));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Saves a copy of the open file and its nodes to path. */
    public int saveFileEx(String path, int type) {
        if (file == null) {
            return 0;
        }
        File target = new File(path);
        if (target.getAbsoluteFile().equals(file.getAbsoluteFile())) {
            return saveFile(path);
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return 0;
        }
        return saveFile(path);
    }

    private void writeNodes(File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(nodesOf(null).getBytes(StandardCharsets.UTF_8));
        }
    }

    public void disposeResource() {
        file = null;
        nodes.clear();
        undone.clear();
        pageTexts.clear();
        locked = false;
    }

    // ---------------------------------------------------------------- nodes

    /** The nodes of one user (all when user is null) as data pasteNodes reads. */
    public String getNodesEx(int type, String userName) {
        if (file == null) {
            return "errorcode-1";
        }
        return nodesOf(userName);
    }

    private String nodesOf(String userName) {
        JSONArray array = new JSONArray();
        for (JSONObject node : nodes.values()) {
            if (userName == null || userName.equals(node.optString("u"))) {
                array.put(node);
            }
        }
        return array.toString();
    }

    public int pasteNodes(String data) {
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);
                nodes.put(node.getString("n"), node);
            }
            invalidate();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public int forceDelNodes(String userName) {
        Iterator<JSONObject> it = nodes.values().iterator();
        while (it.hasNext()) {
            if (it.next().optString("u").equals(userName)) {
                it.remove();
            }
        }
        invalidate();
        return 1;
    }

    public int delNode(String name) {
        return nodes.remove(name) == null ? 0 : 1;
    }

    /** Undoes this user's last node, or all of them. */
    public void undoAll(boolean all) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject node : nodes.values()) {
            if (node.optString("u").equals(user)) {
                mine.add(node);
            }
        }
        for (int i = mine.size() - 1; i >= 0 && (all || i == mine.size() - 1); i--) {
            nodes.remove(mine.get(i).optString("n"));
            undone.add(mine.get(i));
        }
        invalidate();
    }

    /** Brings back the last node undone, or all of them. */
    public void redoAll(boolean all) {
        while (!undone.isEmpty()) {
            JSONObject node = undone.remove(undone.size() - 1);
            nodes.put(node.optString("n"), node);
            if (!all) {
                break;
            }
        }
        invalidate();
    }

    public int insertNoteByWH(String name, int type, int x, int y, int width, int height, int page) {
        JSONObject node = node(name, type, page);
        putQuietly(node, "x", x);
        putQuietly(node, "y", y);
        putQuietly(node, "w", width);
        putQuietly(node, "h", height);
        nodes.put(name, node);
        return 1;
    }

    public int check(String name, int type) {
        return nodes.containsKey(name) ? 1 : 0;
    }

    public void setDrawColorNode(String name) {
        drawColorNode = name;
    }

    private JSONObject node(String name, int type, int page) {
        JSONObject node = new JSONObject();
        putQuietly(node, "n", name);
        putQuietly(node, "u", user);
        putQuietly(node, "t", type);
        putQuietly(node, "p", page);
        return node;
    }

    private static void putQuietly(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- position

    public int getPageCount() {
        return pageTexts.size();
    }

    public int getCurrPage() {
        return currPage;
    }

    public int getPositionY() {
        return positionY;
    }

    public float getCurrZoom() {
        return 1.0f;
    }

    /** page, x, y */
    public int[] getPosition() {
        return new int[]{currPage, positionX, positionY};
    }

    public void gotoPage(int page) {
        gotoPosition(page, 0, 0, 0, 0);
    }

    /** A bookmark's "page,y". */
    public void gotoPosition(int page, int y) {
        gotoPosition(page, 0, 0, 0, y);
    }

    public void gotoPosition(int page, int w, int h, int x, int y) {
        currPage = Math.max(0, Math.min(page, getPageCount() - 1));
        positionX = x;
        positionY = Math.max(0, Math.min(y, PAGE_HEIGHT));
        invalidate();
    }

    public boolean isLockScreen() {
        return locked;
    }

    public void lockScreen() {
        locked = true;
    }

    public void unLockScreen() {
        locked = false;
    }

    public int getCurrAction() {
        return action;
    }

    /** 0 browse, 3 erase, 4 handwriting, 13 notes. */
    public void setCurrAction(int action) {
        this.action = action;
    }

    public int getClickPage() {
        return clickPage;
    }

    public int getClickNodeX() {
        return clickX;
    }

    public int getClickNodeY() {
        return clickY;
    }

    public int getClickNodeWidth() {
        return 0;
    }

    public int getClickNodeHeight() {
        return 0;
    }

    // ---------------------------------------------------------------- search

    /**
     * Finds key from startPage to endPage (backward from endPage when backward is 1); flag 0x10
     * continues after the last hit, 0x20 clears the search. Answers "page,x,y" or "".
     */
    public String findTextEx(String key, int type, int startPage, int endPage, int backward, int flags) {
        if ((flags & 0x20) != 0 || key == null || key.isEmpty()) {
            lastHitPage = -1;
            return "";
        }
        int last = Math.min(endPage, getPageCount() - 1);
        for (int i = 0; i <= last - startPage; i++) {
            int page = backward == 1 ? last - i : startPage + i;
            String text = pageTexts.get(page);
            int from = (flags & 0x10) != 0 && page == lastHitPage ? lastHitIndex + 1 : 0;
            if ((flags & 0x10) != 0 && lastHitPage >= 0 && (backward == 1 ? page > lastHitPage : page < lastHitPage)) {
                continue;
            }
            int index = text.indexOf(key, from);
            if (index >= 0) {
                lastHitPage = page;
                lastHitIndex = index;
                int lines = Math.max(1, text.length() / 80 + 1);
                return page + "," + (index % 80) * PAGE_WIDTH / 80 + "," + (index / 80) * PAGE_HEIGHT / lines;
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- drawing and touch

    public void freshPDF() {
        invalidate();
    }

    public void freshClearPDF() {
        invalidate();
    }

    public void freshClearReadyPDF() {
        invalidate();
    }

    private float unitsPerPixel() {
        return getWidth() > 0 ? (float) PAGE_WIDTH / getWidth() : 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = unitsPerPixel();
        clickPage = currPage;
        clickX = (int) (event.getX() * scale);
        clickY = positionY + (int) (event.getY() * scale);
        if (file == null || locked) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downTime = event.getEventTime();
                if (action == 4) {
                    stroke = new JSONArray();
                    stroke.put(clickX).put(clickY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (action == 4 && stroke != null) {
                    stroke.put(clickX).put(clickY);
                } else if (action == 0) {
                    gotoPosition(currPage, 0, 0, positionX, positionY + (int) ((downY - event.getY()) * scale));
                    downY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (action == 4 && stroke != null) {
                    JSONObject node = node("pen" + System.currentTimeMillis() + "_" + (nodeSeq++), 4, currPage);
                    putQuietly(node, "s", stroke);
                    putQuietly(node, "c", penColor);
                    putQuietly(node, "w", penWidth);
                    nodes.put(node.optString("n"), node);
                    undone.clear();
                    stroke = null;
                    post(10011, 0, null);
                } else if (action == 3) {
                    if (eraseAt(clickX, clickY)) {
                        post(10011, 0, null);
                    }
                } else if (action == 13) {
                    String hit = noteAt(clickX, clickY);
                    if (hit != null && event.getEventTime() - downTime > 800) {
                        post(10021, 0, hit);
                    }
                } else if (action == 0 && "true".equals(values.get("SEND_MP_DRAG_MESSAGE"))) {
                    post(10014, 0, null);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private boolean eraseAt(int x, int y) {
        boolean erased = false;
        Iterator<JSONObject> it = nodes.values().iterator();
        while (it.hasNext()) {
            JSONObject node = it.next();
            JSONArray s = node.optJSONArray("s");
            if (s == null || !user.equals(node.optString("u")) || node.optInt("p") != currPage) {
                continue;
            }
            for (int i = 0; i + 1 < s.length(); i += 2) {
                if (Math.abs(s.optInt(i) - x) < 1500 && Math.abs(s.optInt(i + 1) - y) < 1500) {
                    it.remove();
                    erased = true;
                    break;
                }
            }
        }
        return erased;
    }

    private String noteAt(int x, int y) {
        for (JSONObject node : nodes.values()) {
            if (node.optInt("t") == 14 && node.optInt("p") == currPage
                    && x >= node.optInt("x") && x <= node.optInt("x") + node.optInt("w")
                    && y >= node.optInt("y") && y <= node.optInt("y") + node.optInt("h")) {
                return node.optString("n");
            }
        }
        return null;
    }

    private void post(int what, int arg1, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (file == null) {
            return;
        }
        float scale = 1f / unitsPerPixel();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, -positionY * scale, getWidth(), (PAGE_HEIGHT - positionY) * scale, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(32);
        canvas.drawText((currPage + 1) + " / " + getPageCount(), 16, getHeight() - 16, paint);
        for (JSONObject node : nodes.values()) {
            if (node.optInt("p") != currPage) {
                continue;
            }
            JSONArray s = node.optJSONArray("s");
            paint.setColor(s != null ? 0xFF000000 | node.optInt("c") : node.optString("n").equals(drawColorNode) ? Color.RED : Color.BLUE);
            paint.setStrokeWidth(s != null ? node.optInt("w") : 0);
            paint.setStyle(Paint.Style.STROKE);
            if (s != null) {
                for (int i = 0; i + 3 < s.length(); i += 2) {
                    canvas.drawLine(s.optInt(i) * scale, (s.optInt(i + 1) - positionY) * scale,
                            s.optInt(i + 2) * scale, (s.optInt(i + 3) - positionY) * scale, paint);
                }
            } else {
                float left = node.optInt("x") * scale;
                float top = (node.optInt("y") - positionY) * scale;
                canvas.drawRect(left, top, left + node.optInt("w") * scale, top + node.optInt("h") * scale, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(node.optString("v"), left + 4, top + 36, paint);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        if (!(in instanceof ZipInputStream)) {
            in.close();
        }
        return out.toByteArray();
    }
}
