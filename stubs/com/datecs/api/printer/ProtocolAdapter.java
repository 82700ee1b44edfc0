// Stand-in for the Datecs printer SDK (com.datecs.api.printer.ProtocolAdapter). The stand-in never finds
// the Datecs framed protocol, so callers talk plain ESC/POS over the raw streams.
package com.datecs.api.printer;

import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {
    private final InputStream in;
    private final OutputStream out;

    public ProtocolAdapter(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public boolean isProtocolEnabled() {
        return false;
    }

    public Channel getChannel(int channel) {
        return new Channel();
    }

    public class Channel {
        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }
    }
}
