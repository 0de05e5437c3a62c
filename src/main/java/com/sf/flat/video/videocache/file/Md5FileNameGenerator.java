package com.sf.flat.video.videocache.file;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names a cached file after the MD5 of its URL, keeping the URL's extension when it has one.
 */
public class Md5FileNameGenerator {

    public String generate(String url) {
        String extension = getExtension(url);
        String md5 = md5(url);
        return extension.isEmpty() ? md5 : md5 + "." + extension;
    }

    /**
     * The extension of the URL's last path segment (query and fragment left out), or "" when
     * there is none.
     */
    public String getExtension(String url) {
        String path = url.split("[?#]", 2)[0];
        int hostStart = path.indexOf("://");
        int slash = path.lastIndexOf('/');
        if (slash < 0 || (hostStart >= 0 && slash < hostStart + 3)) {
            return "";
        }
        String name = path.substring(slash + 1);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        return name.contains(".") && extension.matches("[A-Za-z0-9]{1,5}") ? extension : "";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
