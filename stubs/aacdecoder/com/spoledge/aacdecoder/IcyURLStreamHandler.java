/*
 * Stand-in for com.spoledge.aacdecoder.IcyURLStreamHandler of the AAC decoder library, which no
 * registry serves: icy:// addresses are opened as HTTP on the same host, port and path.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
