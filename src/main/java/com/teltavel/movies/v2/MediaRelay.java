/*
 * Runs a loopback-only HTTP relay that streams remote media to a local player. url() builds a
 * local address holding a random per-instance token and the percent-encoded remote URL. The
 * acceptor thread hands each accepted socket to a small pool, where serve reads one GET or HEAD
 * request, checks the token, forwards any Range header through open, and copies the upstream
 * response back. A body starting with #EXTM3U is read whole and passed to rewrite, which points
 * every entry back through url() so later fetches also pass through the relay. close() stops
 * accepting, closes tracked client sockets and interrupts workers.
 */
package com.teltavel.movies.v2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

final class MediaRelay {
    /**
     * No core threads and a SynchronousQueue mean nothing waits in line: a seventh concurrent
     * connection is rejected at once and the acceptor closes it, and idle threads end after 30
     * seconds.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(0, 6, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    /**
     * Holds open client sockets so close() can break blocked reads; close() locks the set while
     * iterating, as a synchronized wrapper requires.
     */
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    private final String token = UUID.randomUUID().toString();
    private final SSLSocketFactory tls;
    private final ServerSocket listener;
    private final Thread acceptor;
    private volatile boolean closed;

    MediaRelay(SSLSocketFactory factory) throws IOException {
        tls = factory;
        listener = new ServerSocket();
        // Port 0 lets the system pick a free port, which url() reads back.
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        // While open, accept failures are ignored and the loop retries; once closed is set,
        // closing the listener makes accept throw and the thread returns.
        acceptor = new Thread(new Runnable() { public void run() { while (!closed) { try { final Socket client = listener.accept(); clients.add(client); try { workers.execute(new Runnable() { public void run() { serve(client); } }); } catch (RejectedExecutionException ex) { clients.remove(client); try { client.close(); } catch (Exception ignored) {} } } catch (IOException ex) { if (closed) return; } } } }, "teltavel-local-media");
        acceptor.setDaemon(true); acceptor.start();
    }

    String url(String remote) throws IOException {
        if (!MainActivity.validMedia(remote)) throw new IOException("Invalid media URL");
        // Only the path name changes; serve ignores the path between the token and ?u= and decides
        // from the body itself.
        boolean hls = remote.toLowerCase(Locale.US).contains(".m3u8") || remote.contains("/api/stream?");
        return "http://127.0.0.1:" + listener.getLocalPort() + "/" + token + "/" + (hls ? "playlist.m3u8" : "media") + "?u=" + URLEncoder.encode(remote, "UTF-8");
    }

    /**
     * Reads up to LF and drops every CR, so "Range: x\r\n" yields "Range: x"; end of stream
     * returns what was read, and more than 8192 bytes throws.
     */
    private static String line(InputStream in) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); while (true) { int b = in.read(); if (b == -1 || b == 10) return new String(out.toByteArray(), "US-ASCII"); if (b != 13) out.write(b); if (out.size() > 8192) throw new IOException("Header too long"); } }
    /**
     * Makes at most six requests, each with the same Range; a Location is resolved against the
     * current URL, a 3xx without Location is returned as is, and a sixth redirect throws.
     */
    private HttpURLConnection open(String source, String range) throws IOException { int redirects=0; while (redirects++ < 6) { HttpURLConnection c = MainActivity.connection(new URL(source), tls); c.setInstanceFollowRedirects(false); if (range != null) c.setRequestProperty("Range", range); int code = c.getResponseCode(); if (code>=300 && code<=399 && c.getHeaderField("Location")!=null) { String next=new URL(c.getURL(), c.getHeaderField("Location")).toString(); c.disconnect(); source=next; continue; } return c; } throw new IOException("Too many redirects"); }

    private void serve(Socket client) {
        HttpURLConnection source = null;
        try (Socket socket = client) {
            socket.setSoTimeout(15000);
            InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream();
            // "GET /token/media?u=... HTTP/1.1" splits into method, path and version.
            String[] request = line(in).split(" "); if (request.length < 2 || (!request[0].equals("GET") && !request[0].equals("HEAD"))) { error(out,400); return; }
            String prefix="/"+token+"/"; if (!request[1].startsWith(prefix) || !request[1].contains("?u=")) { error(out,403); return; }
            String media = URLDecoder.decode(request[1].substring(request[1].indexOf("?u=")+3), "UTF-8");
            if (!MainActivity.validMedia(media)) { error(out,400); return; }
            // Reads at most 50 header lines, stopping at the blank one; the last Range wins, so
            // "range: bytes=0-" gives "bytes=0-".
            String range=null; String h; for(int i=0;i<50&&(h=line(in)).length()>0;i++) if(h.toLowerCase(Locale.US).startsWith("range:")) range=h.substring(6).trim();
            // Upstream 4xx and 5xx pass through; other non-2xx codes, such as a 3xx without
            // Location, become 502.
            source=open(media,range); int status=source.getResponseCode(); if(status<200||status>=300){error(out,status>=400&&status<=599?status:502);return;}
            String type=source.getContentType()==null?"application/octet-stream":source.getContentType();
            try (BufferedInputStream body=new BufferedInputStream(source.getInputStream())) {
                // Peek at the start of the body to detect an HLS playlist
                body.mark(1024); byte[] probe=new byte[512]; int probed=body.read(probe); body.reset(); String text=probed>0?new String(probe,0,probed,"UTF-8").replaceFirst("^[\\s\\uFEFF]+",""):"";
                // mark(1024) covers the 512-byte probe so reset replays it. A playlist is sent as
                // 200 with its rewritten byte length, because rewriting changes the size.
                if(text.startsWith("#EXTM3U")){ byte[] manifest=rewrite(new String(MainActivity.read(body,2*1024*1024),"UTF-8"),source.getURL()).getBytes("UTF-8"); headers(out,200,"application/vnd.apple.mpegurl",String.valueOf(manifest.length),null); if(!request[0].equals("HEAD")) out.write(manifest); }
                else { headers(out,status,type,source.getHeaderField("Content-Length"),source.getHeaderField("Content-Range")); if(!request[0].equals("HEAD")){ byte[] buffer=new byte[32768]; int count; while(!closed&&(count=body.read(buffer))!=-1) out.write(buffer,0,count); } }
                out.flush();
            }
        } catch (Exception ignored) {
        } finally { if (source!=null) source.disconnect(); clients.remove(client); }
    }

    String rewrite(String manifest, URL base) throws IOException { StringBuilder result=new StringBuilder(); Pattern uri=Pattern.compile("URI=\"([^\"]+)\""); for(String line:manifest.replaceFirst("^\\uFEFF","").split("\\r?\\n")){ String trimmed=line.trim(); if(trimmed.length()>0&&!trimmed.startsWith("#")) result.append(url(new URL(base,trimmed).toString())); else { Matcher matcher=uri.matcher(line); StringBuffer fixed=new StringBuffer(); while(matcher.find()) matcher.appendReplacement(fixed, Matcher.quoteReplacement("URI=\""+url(new URL(base,matcher.group(1)).toString())+"\"")); matcher.appendTail(fixed); result.append(fixed);} result.append('\n'); } return result.toString(); }

    /**
     * The reason phrase is always OK, even for errors; CR and LF are removed from the type, and
     * length and range are sent only when they match the digit patterns.
     */
    private static void headers(OutputStream out,int status,String type,String length,String range) throws IOException { StringBuilder h=new StringBuilder("HTTP/1.1 "+status+" OK\r\nConnection: close\r\nContent-Type: "+type.replace("\r","").replace("\n","")+"\r\n"); if(length!=null&&length.matches("[0-9]+")) h.append("Content-Length: ").append(length).append("\r\n"); if(range!=null&&range.matches("bytes [0-9-]+/[0-9*]+")) h.append("Content-Range: ").append(range).append("\r\n"); h.append("Accept-Ranges: bytes\r\n\r\n"); out.write(h.toString().getBytes("US-ASCII")); }
    private static void error(OutputStream out,int status) throws IOException { headers(out,status,"text/plain","0",null); out.flush(); }
    /**
     * closed is set first so the acceptor exits when accept throws and copy loops stop.
     */
    void close() { closed=true; try{listener.close();}catch(Exception ignored){} synchronized(clients){for(Socket s:clients)try{s.close();}catch(Exception ignored){}} workers.shutdownNow(); }
}
