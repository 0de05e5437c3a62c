/*
 * The player's connections are accepted on a daemon thread, and each one is served on its own
 * daemon thread. serve parses the request line and any Range header. It then calls serveFile to
 * answer from a finished cache file, or serveRemote to relay the network answer. The downloading
 * set keeps one writer per URL, and listeners registered per URL receive progress percentages on
 * the main thread. If the socket can't be opened, getProxyUrl hands back the original URL.
 */
package com.sf.flat.video.videocache;

import android.content.Context;

import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.video.videocache.file.Md5FileNameGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP server on 127.0.0.1 between the video player and the network. A video's first full
 * request streams it from its URL while writing it to "name.download" in the cache folder; only a
 * complete download is renamed to its cache name and counts as cached. Cached videos are served
 * from their files (with byte ranges), and the folder is kept under its max size by deleting the
 * files used least lately.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final String PARTIAL = ".download";
    /**
     * Matches a header such as "Range: bytes=1000-" in any letter case and captures the start
     * offset. An end offset after the dash is ignored, so the rest of the file from that start is
     * served.
     */
    private static final Pattern RANGE = Pattern.compile("(?i)^range:\\s*bytes=(\\d+)-");

    public static class Builder {
        /**
         * The cache's limit in bytes for a proxy made from now on; cmd.MaxSysRom sets it.
         */
        public static long DEFAULT_MAX_SIZE = 512 * 1024 * 1024;
    }

    private final File cacheDir;
    private final long maxSize;
    private final Md5FileNameGenerator nameGenerator = new Md5FileNameGenerator();
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();
    /**
     * URLs whose full download is being written to a .download file. When add returns false, a
     * second request knows not to write.
     */
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<>());
    private ServerSocket serverSocket;

    public HttpProxyCacheServer(Context context, long maxSize) {
        this.cacheDir = StorageUtils.getIndividualCacheDirectory(context);
        this.maxSize = maxSize;
        cacheDir.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            startThread(this::acceptLoop);
        } catch (IOException e) {
            LogHelper.e(TAG, "proxy not started, videos play from their URLs: " + e.getMessage());
        }
    }

    public String getProxyUrl(String url) {
        if (serverSocket == null) {
            return url;
        }
        try {
            // The whole original URL is encoded into one path segment, so "/" and ":" become %2F
            // and %3A. serve decodes it back after dropping the leading slash.
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        // Only a completed download is renamed to this name, so a partial one is not reported as
        // cached.
        return cacheFile(url).exists();
    }

    public void registerCacheListener(CacheListener listener, String url) {
        // Listeners are kept per URL in copy-on-write lists, so notifyListeners can iterate while
        // other threads register or unregister.
        listeners.computeIfAbsent(url, u -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterCacheListener(CacheListener listener) {
        // Removes the listener from every URL's list; emptied lists stay in the map.
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    private File cacheFile(String url) {
        return new File(cacheDir, nameGenerator.generate(url));
    }

    private static void startThread(Runnable r) {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        // An accept error is logged and the loop goes on; only a closed server socket ends it.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                startThread(() -> serve(socket));
            } catch (IOException e) {
                LogHelper.e(TAG, "accept: " + e.getMessage());
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Only the request line and the headers up to the blank line are read. The method is
            // not checked and any body is ignored.
            String request = in.readLine();
            long offset = 0;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                Matcher m = RANGE.matcher(line);
                if (m.find()) {
                    offset = Long.parseLong(m.group(1));
                }
            }
            // A request line with no space, such as a bare "GET", closes the socket without an
            // answer.
            if (request == null || request.split(" ").length < 2) {
                return;
            }
            // The target is the second space-separated part, as in "GET /http%3A... HTTP/1.1".
            // substring(1) drops its leading slash before decoding.
            String url = URLDecoder.decode(request.split(" ")[1].substring(1), "UTF-8");
            OutputStream out = s.getOutputStream();
            File file = cacheFile(url);
            // A file under the cache name exists only after a completed download, so a request
            // made during a download goes to the network.
            if (file.exists()) {
                serveFile(file, offset, out);
            } else {
                serveRemote(url, file, offset, out);
            }
        } catch (IOException | ProxyCacheException e) {
            LogHelper.e(TAG, "serve: " + e.getMessage());
        }
    }

    private void serveFile(File file, long offset, OutputStream out) throws IOException {
        // Touching the file marks it as recently used, and trim deletes files in that order.
        file.setLastModified(System.currentTimeMillis());
        long length = file.length();
        // With offset 1000 on a 5000-byte file, the head says 206, Content-Length 4000 and
        // Content-Range bytes 1000-4999/5000. With no Range header it is a plain 200 for the whole
        // file.
        writeHead(out, offset > 0 ? "206 Partial Content" : "200 OK", URLConnection.guessContentTypeFromName(file.getName()),
                length - offset, offset > 0 ? "bytes " + offset + "-" + (length - 1) + "/" + length : null);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            byte[] buf = new byte[8192];
            for (int n; (n = raf.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Streams the URL to the player. A request from the start is also written to the cache unless
     * another request of the same URL is writing it; if the player goes away, the download goes on
     * to the end so the file still completes.
     */
    private void serveRemote(String url, File file, long offset, OutputStream out) throws IOException, ProxyCacheException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (offset > 0) {
            conn.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        int code;
        try {
            code = conn.getResponseCode();
        } catch (IOException e) {
            // A failed connection still gets a 502 head, so the player sees an error rather than a
            // silent close.
            writeHead(out, "502 Bad Gateway", null, 0, null);
            throw new ProxyCacheException("can't reach " + url, e);
        }
        // A remote error status is passed on to the player with its own status text and no body.
        if (code >= 400) {
            writeHead(out, code + " " + conn.getResponseMessage(), null, 0, null);
            conn.disconnect();
            throw new ProxyCacheException("answer " + code + " for " + url);
        }
        // The length is -1 when the server sends none, and writeHead then leaves Content-Length
        // out.
        long length = conn.getContentLengthLong();
        writeHead(out, code == 206 ? "206 Partial Content" : "200 OK", conn.getContentType(), length, conn.getHeaderField("Content-Range"));
        // Only a 200 answer, which holds the whole file, is cached. add fails if another request
        // is already writing this URL, so only one request writes the file.
        boolean cache = code == 200 && downloading.add(url);
        File partial = new File(file.getPath() + PARTIAL);
        long done = 0;
        try {
            // fileOut is null when not caching; try-with-resources skips closing a null resource.
            try (InputStream in = conn.getInputStream(); OutputStream fileOut = cache ? new FileOutputStream(partial) : null) {
                boolean toPlayer = true;
                int percent = -1;
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    done += n;
                    if (toPlayer) {
                        try {
                            out.write(buf, 0, n);
                        } catch (IOException e) {
                            // A player that closed its connection stops only the relay, and the
                            // loop keeps reading so the cache file can finish.
                            toPlayer = false;
                        }
                    }
                    // Without a cache file there is nothing left to do once the player is gone.
                    if (fileOut == null && !toPlayer) {
                        break;
                    } else if (fileOut != null) {
                        fileOut.write(buf, 0, n);
                        // Listeners hear only when the whole percentage changes. For example, 512
                        // of 1024 bytes gives 50, so there are at most 101 notices in the loop,
                        // starting from -1.
                        if (length > 0 && done * 100 / length != percent) {
                            percent = (int) (done * 100 / length);
                            notifyListeners(partial, url, percent);
                        }
                    }
                }
            }
        } finally {
            conn.disconnect();
            if (cache) {
                // A known length must equal the bytes read. With no length (-1), any end of the
                // stream counts as complete. A short download, or one ended by an exception, is
                // deleted, so it never looks cached.
                if ((length < 0 || done == length) && partial.renameTo(file)) {
                    file.setLastModified(System.currentTimeMillis());
                    // Trimming after the rename counts the new file, which as the newest is
                    // deleted last.
                    trim();
                    notifyListeners(file, url, 100);
                } else {
                    partial.delete();
                }
                // The URL is removed only after the rename or delete, so no new request starts
                // writing the same .download file while this one is finishing.
                downloading.remove(url);
            }
        }
    }

    private static void writeHead(OutputStream out, String status, String type, long length, String range) throws IOException {
        // Every answer says Connection: close, so the player opens a new connection, and so gets a
        // new serve thread, for each request.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
        if (range != null) head.append("Content-Range: ").append(range).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Deletes the files used least lately until the cache folder is within the max size.
     */
    private synchronized void trim() {
        // Files still downloading are left out of both the total and the deletions.
        File[] files = cacheDir.listFiles((dir, name) -> !name.endsWith(PARTIAL));
        if (files == null) {
            return;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        // Files are sorted oldest first by lastModified, which serveFile and serveRemote set on
        // each use.
        list.sort(Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : list) {
            total += f.length();
        }
        // With maxSize 100 MB and three 40 MB files (120 MB in all), only the oldest is deleted,
        // leaving 80 MB. A single file larger than maxSize is deleted as well, even one just
        // written.
        for (int i = 0; total > maxSize && i < list.size(); i++) {
            total -= list.get(i).length();
            LogHelper.log("video cache full, deleting " + list.get(i).getName());
            list.get(i).delete();
        }
    }

    private void notifyListeners(File file, String url, int percent) {
        List<CacheListener> list = listeners.get(url);
        if (list != null) {
            for (CacheListener listener : list) {
                // Each callback is posted to the main looper, so listeners run on the UI thread
                // while the download thread goes on.
                UIKit.post(() -> listener.onCacheAvailable(file, url, percent));
            }
        }
    }
}
