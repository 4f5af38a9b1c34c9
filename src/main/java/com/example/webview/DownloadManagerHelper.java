/*
 * Keeps one list of file downloads for the whole process, runs them on a two-thread pool, and
 * saves the list as JSON in shared preferences so it outlasts a restart. addDownload picks a file
 * name from the Content-Disposition value, then the URL path, then a timestamp. It puts the task
 * at the front of the list and hands it to start, which sends data: URLs to saveDataUri, fails
 * blob: URLs and streams anything else through downloadHttp. Workers write progress straight into
 * the shared Task objects, and state changes post notifyChanged so listeners run on the main
 * looper. Cancelling sets a per-task flag that the copy loop checks after each read, and the list
 * itself is guarded by locking on it.
 */
package com.example.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManagerHelper {
    /**
     * Name of the preferences file; KEY below is the entry in it that holds the JSON array of all
     * tasks.
     */
    private static final String PREF = "download_records";
    private static final String KEY = "tasks";
    /**
     * These ints are what persist writes and load reads back, so renumbering them would misread
     * records already saved.
     */
    public static final int STATUS_QUEUED = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_CANCELED = 4;
    private static DownloadManagerHelper instance;
    /**
     * Always the application context, because getInstance passes getApplicationContext, so the
     * singleton never holds an Activity.
     */
    private final Context app;
    private final SharedPreferences prefs;
    /**
     * Newest first. The list is guarded by synchronized(tasks), but each Task's fields are written
     * by worker threads outside that lock.
     */
    private final List<Task> tasks = new ArrayList<Task>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    /**
     * At most two transfers run at once. Further tasks wait in the executor's queue even though
     * start has already marked them RUNNING.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Saved records are loaded before getInstance returns, and that method is synchronized, so no
     * caller sees a half-filled list.
     */
    private DownloadManagerHelper(Context ctx) {
        app = ctx;
        prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        load();
    }

    public static synchronized DownloadManagerHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new DownloadManagerHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    public interface Listener {
        void onChanged();
    }

    /**
     * A mutable record shared by the UI and worker threads; cancelFlag is volatile so a worker
     * sees a cancel without a lock, and it is never saved.
     */
    public static class Task {
        public String id;
        public String url;
        public String fileName;
        public String path;
        public String mime;
        public long total;
        public long done;
        public long speed;
        public int status;
        public String error;
        public long createdAt;
        volatile boolean cancelFlag;

        /**
         * Stays at 99 until the status is DONE. For example, done=50 and total=200 gives 25, while
         * 200 of 200 still running gives 99. An unknown total of 0 gives 0.
         */
        public int percent() {
            if (status == STATUS_DONE) return 100;
            if (total <= 0) return 0;
            return Math.min(99, Math.max(0, (int) (done * 100L / total)));
        }
    }

    /**
     * Returns a new list so callers can iterate while workers change it, but the Task objects
     * inside are the same shared instances.
     */
    public List<Task> getTasks() {
        synchronized (tasks) {
            return new ArrayList<Task>(tasks);
        }
    }

    public int runningCount() {
        int n = 0;
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.status == STATUS_RUNNING || t.status == STATUS_QUEUED) n++;
            }
        }
        return n;
    }

    /**
     * Null and an already-registered listener are ignored.
     */
    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Returns null for an empty URL; otherwise the task is already running when returned.
     * downloadHttp may still replace the name with one from the server's response header.
     */
    public Task addDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        if (TextUtils.isEmpty(url)) return null;
        Task task = new Task();
        task.id = UUID.randomUUID().toString();
        task.url = url;
        task.mime = mimeType;
        task.createdAt = System.currentTimeMillis();
        task.status = STATUS_QUEUED;
        String name = TextUtils.isEmpty(contentDisposition) ? null : parseFileName(contentDisposition);
        // A data: URI has no file name in it; its payload would make a garbage one.
        if (TextUtils.isEmpty(name) && !url.startsWith("data:")) name = guessNameFromUrl(url);
        // The timestamp fallback keeps the "download_" prefix, which saveDataUri looks for to swap
        // in a name with a MIME-based extension.
        if (TextUtils.isEmpty(name)) name = "download_" + System.currentTimeMillis();
        task.fileName = name;
        synchronized (tasks) {
            tasks.add(0, task);
        }
        // Saved while still QUEUED, so if the process dies mid-transfer, load later turns the
        // record into a failed one.
        persist();
        notifyChanged();
        start(task, userAgent);
        return task;
    }

    /**
     * Resets progress and requeues the same Task object. The user agent is passed as null, so the
     * new request goes out without the one first supplied.
     */
    public void retry(final Task task) {
        if (task == null) return;
        task.done = 0;
        task.total = 0;
        task.speed = 0;
        task.error = null;
        task.cancelFlag = false;
        task.status = STATUS_QUEUED;
        notifyChanged();
        start(task, null);
    }

    /**
     * Only raises the flag for a running task; its worker notices at the next read, marks it
     * CANCELED and deletes the partial file.
     */
    public void cancel(Task task) {
        if (task == null) return;
        task.cancelFlag = true;
        if (task.status == STATUS_QUEUED) {
            task.status = STATUS_CANCELED;
            notifyChanged();
        }
    }

    /**
     * Deletes the file on disk too, including a completed download, and the raised flag stops a
     * worker still copying it.
     */
    public void remove(Task task) {
        if (task == null) return;
        task.cancelFlag = true;
        synchronized (tasks) {
            tasks.remove(task);
        }
        deleteQuietly(task.path);
        persist();
        notifyChanged();
    }

    /**
     * Removes DONE, FAILED and CANCELED entries and deletes their files, so finished downloads are
     * lost from storage as well.
     */
    public void clearFinished() {
        synchronized (tasks) {
            Iterator<Task> it = tasks.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.status == STATUS_DONE || t.status == STATUS_FAILED || t.status == STATUS_CANCELED) {
                    it.remove();
                    deleteQuietly(t.path);
                }
            }
        }
        persist();
        notifyChanged();
    }

    public int finishedCount() {
        int n = 0;
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.status == STATUS_DONE || t.status == STATUS_FAILED || t.status == STATUS_CANCELED) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Status becomes RUNNING here, before the pool actually picks the task up.
     */
    private void start(final Task task, final String userAgent) {
        task.status = STATUS_RUNNING;
        notifyChanged();
        pool.execute(new Runnable() {
            public void run() {
                if (task.url.startsWith("data:")) {
                    saveDataUri(task);
                } else if (task.url.startsWith("blob:")) {
                    // Fails at once with a fixed message.
                    task.status = STATUS_FAILED;
                    task.error = "不支持 blob 下载";
                    persist();
                    notifyChanged();
                } else {
                    downloadHttp(task, userAgent);
                }
            }
        });
    }

    /**
     * Lets the catch blocks tell a user cancel from a network or I/O error.
     */
    private static class CanceledException extends Exception {
    }

    private void downloadHttp(Task task, String userAgent) {
        FileOutputStream out = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        File target = null;
        try {
            URL url = new URL(task.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            conn.connect();
            int code = conn.getResponseCode();
            // A non-2xx reply becomes a failure whose error text is, for example, "HTTP 404".
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }
            // getContentLength gives -1 when unknown. total then stays 0, so percent shows 0 until
            // the end sets total to the bytes received.
            long len = conn.getContentLength();
            if (len > 0) {
                task.total = len;
            }
            String cd = conn.getHeaderField("Content-Disposition");
            if (!TextUtils.isEmpty(cd)) {
                String parsed = parseFileName(cd);
                if (!TextUtils.isEmpty(parsed)) {
                    task.fileName = parsed;
                }
            }
            // The file is chosen only after headers arrive so a server-supplied name wins, and
            // uniqueFile keeps an existing file from being overwritten.
            target = uniqueFile(dir(), task.fileName);
            task.path = target.getAbsolutePath();
            task.fileName = target.getName();
            in = conn.getInputStream();
            out = new FileOutputStream(target);
            byte[] buf = new byte[16384];
            int r;
            long last = System.currentTimeMillis();
            long lastDone = 0;
            while ((r = in.read(buf)) != -1) {
                // Checked before each write, so a cancel takes effect within one read of up to 16
                // KB, or once a blocked read returns or times out.
                if (task.cancelFlag) {
                    throw new CanceledException();
                }
                out.write(buf, 0, r);
                task.done += r;
                long now = System.currentTimeMillis();
                // Updates speed and notifies at most about twice a second. For example, 400000
                // bytes over 500 ms gives 400000*1000/500 = 800000 bytes per second.
                if (now - last >= 500) {
                    long dt = Math.max(1, now - last);
                    task.speed = (task.done - lastDone) * 1000 / dt;
                    lastDone = task.done;
                    last = now;
                    notifyChanged();
                }
            }
            out.flush();
            // A cancel that arrives after the last read still discards the finished file.
            if (task.cancelFlag) {
                throw new CanceledException();
            }
            task.status = STATUS_DONE;
            task.speed = 0;
            if (task.total <= 0) {
                task.total = task.done;
            }
            // Progress is saved when the task ends, not during the copy.
            persist();
            notifyChanged();
        } catch (CanceledException e) {
            task.status = STATUS_CANCELED;
            task.speed = 0;
            if (target != null) {
                deleteQuietly(target.getAbsolutePath());
            }
            persist();
            notifyChanged();
        } catch (Exception e) {
            task.speed = 0;
            // An error raised while the flag is set is reported as a cancel, not a failure.
            if (task.cancelFlag) {
                task.status = STATUS_CANCELED;
            } else {
                task.status = STATUS_FAILED;
                task.error = e.getMessage() != null ? e.getMessage() : "网络错误";
            }
            // Either way the partial file goes; a retry starts over in a new file.
            if (target != null) deleteQuietly(target.getAbsolutePath());
            persist();
            notifyChanged();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Expects data:<meta>,<payload>; substring(5) skips "data:". For example,
     * "data:image/png;base64,..." gives the meta "image/png;base64", base64 decoding and a ".png"
     * extension.
     */
    private void saveDataUri(Task task) {
        // A task canceled or removed while it waited in the pool is not written.
        if (task.cancelFlag) {
            task.status = STATUS_CANCELED;
            persist();
            notifyChanged();
            return;
        }
        try {
            String uri = task.url;
            int comma = uri.indexOf(',');
            if (comma < 0) {
                throw new Exception("无效的 data URI");
            }
            String meta = uri.substring(5, comma);
            String dataPart = uri.substring(comma + 1);
            byte[] bytes;
            if (meta.contains("base64")) {
                bytes = Base64.decode(dataPart, Base64.DEFAULT);
            } else {
                // The payload is percent-decoded; URLDecoder also turns '+' into a space.
                String decoded = URLDecoder.decode(dataPart, "UTF-8");
                bytes = decoded.getBytes("UTF-8");
            }
            String ext = ".bin";
            // Renames only the timestamp fallback or a null name; names taken from headers or the
            // URL are kept as they are.
            if (task.fileName == null || task.fileName.startsWith("download_")) {
                if (meta.contains("image/png")) ext = ".png";
                else if (meta.contains("image/jpeg")) ext = ".jpg";
                else if (meta.contains("image/gif")) ext = ".gif";
                else if (meta.contains("image/webp")) ext = ".webp";
                else if (meta.contains("application/pdf")) ext = ".pdf";
                task.fileName = "download_" + System.currentTimeMillis() + ext;
            }
            File target = uniqueFile(dir(), task.fileName);
            task.path = target.getAbsolutePath();
            task.fileName = target.getName();
            // The whole payload is held in memory and written in one call.
            FileOutputStream fos = new FileOutputStream(target);
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
            task.total = bytes.length;
            task.done = bytes.length;
            task.status = STATUS_DONE;
            task.speed = 0;
            persist();
            notifyChanged();
        } catch (Exception e) {
            task.status = STATUS_FAILED;
            task.error = e.getMessage() != null ? e.getMessage() : "保存失败";
            persist();
            notifyChanged();
        }
    }

    /**
     * Prefers app-specific external storage and falls back to internal storage when
     * getExternalFilesDir returns null.
     */
    private File dir() {
        File d = app.getExternalFilesDir("Download");
        if (d == null) {
            d = new File(app.getFilesDir(), "Download");
        }
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    /**
     * For example, if "report.pdf" exists it tries "report(1).pdf", then "report(2).pdf", up to
     * 999, then adds a timestamp. Because it needs dot > 0, ".bashrc" counts as having no
     * extension and becomes ".bashrc(1)".
     */
    private static File uniqueFile(File dir, String name) throws IOException {
        if (!dir.exists()) dir.mkdirs();
        // Names come from server headers or URLs; keep them inside dir
        name = name.replace('/', '_').replace('\\', '_');
        File f = new File(dir, name);
        // createNewFile reserves the name at once, so two workers never get the same file.
        if (f.createNewFile()) return f;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            f = new File(dir, base + "(" + i + ")" + ext);
            if (f.createNewFile()) return f;
        }
        return new File(dir, base + "_" + System.currentTimeMillis() + ext);
    }

    /**
     * Ignores an empty path and any failure, so callers cannot tell whether the file was removed.
     */
    private static void deleteQuietly(String path) {
        if (TextUtils.isEmpty(path)) return;
        try {
            File f = new File(path);
            if (f.exists()) f.delete();
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers a filename* parameter over filename. For example, filename*=UTF-8''my%20file.txt
     * gives "my file.txt". Returns null when neither parameter is found or decoding throws.
     */
    private static String parseFileName(String contentDisposition) {
        try {
            String[] parts = contentDisposition.split(";");
            for (String part : parts) {
                part = part.trim();
                String lower = part.toLowerCase();
                if (lower.startsWith("filename*=")) {
                    String v = part.substring("filename*=".length()).trim();
                    // Drops the charset and language prefix up to the two quotes.
                    int idx = v.indexOf("''");
                    if (idx >= 0) v = v.substring(idx + 2);
                    // Quotes are simply stripped, not parsed.
                    v = v.replace("\"", "");
                    String decoded = URLDecoder.decode(v, "UTF-8");
                    if (!TextUtils.isEmpty(decoded)) return decoded;
                }
            }
            for (String part : parts) {
                part = part.trim();
                String lower = part.toLowerCase();
                if (lower.startsWith("filename=")) {
                    String v = part.substring("filename=".length()).trim();
                    v = v.replace("\"", "");
                    String decoded = URLDecoder.decode(v, "UTF-8");
                    if (!TextUtils.isEmpty(decoded)) return decoded;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String guessNameFromUrl(String url) {
        try {
            String path = url;
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            int h = path.indexOf('#');
            if (h >= 0) path = path.substring(0, h);
            int slash = path.lastIndexOf('/');
            if (slash >= 0) path = path.substring(slash + 1);
            String name = URLDecoder.decode(path, "UTF-8");
            return TextUtils.isEmpty(name) ? null : name;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bad JSON stops loading but keeps the entries read so far. Entries saved as QUEUED or RUNNING
     * become FAILED with an interruption message, since no worker survives a restart.
     */
    private void load() {
        String json = prefs.getString(KEY, null);
        if (json == null) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Task t = new Task();
                t.id = o.optString("id");
                t.url = o.optString("url");
                t.fileName = o.optString("fileName");
                t.path = o.optString("path");
                t.mime = o.optString("mime");
                t.total = o.optLong("total");
                t.done = o.optLong("done");
                t.status = o.optInt("status");
                t.createdAt = o.optLong("createdAt");
                // The null fallback keeps a missing error null rather than an empty string.
                t.error = o.optString("error", null);
                if (t.status == STATUS_RUNNING || t.status == STATUS_QUEUED) {
                    t.status = STATUS_FAILED;
                    t.error = "下载已中断";
                }
                synchronized (tasks) {
                    tasks.add(t);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites the whole list each time, reading it under the lock so the snapshot matches one
     * list state; apply writes in the background, and speed is not saved.
     */
    private void persist() {
        try {
            JSONArray arr = new JSONArray();
            synchronized (tasks) {
                for (Task t : tasks) {
                    JSONObject o = new JSONObject();
                    o.put("id", t.id);
                    o.put("url", t.url);
                    o.put("fileName", t.fileName);
                    o.put("path", t.path);
                    o.put("mime", t.mime);
                    o.put("total", t.total);
                    o.put("done", t.done);
                    o.put("status", t.status);
                    o.put("createdAt", t.createdAt);
                    if (t.error != null) o.put("error", t.error);
                    arr.put(o);
                }
            }
            prefs.edit().putString(KEY, arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Listeners are copied on the main thread so one can remove itself during the callback, and an
     * exception from one does not stop the rest.
     */
    private void notifyChanged() {
        main.post(new Runnable() {
            public void run() {
                List<Listener> copy;
                synchronized (listeners) {
                    copy = new ArrayList<Listener>(listeners);
                }
                for (Listener l : copy) {
                    try {
                        l.onChanged();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }
}
