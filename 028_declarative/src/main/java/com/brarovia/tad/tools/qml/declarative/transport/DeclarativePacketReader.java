/*
 * Reassembles length-prefixed packets from a blocking input stream. Each packet starts with a
 * little-endian length field that counts the header itself. readPacket feeds 1024-byte reads into
 * readData, which fills baos first with the header and then up to the stated length, and sets
 * ready once that length is reached. Bytes read past the end of one packet are kept in
 * pushBackBuffer and replayed at the start of the next call. A single packet handed back through
 * unreadPacket is returned before any stream data.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class reads data from stream reader and does packet reassembly.
 *
 */
public class DeclarativePacketReader {
	private BufferedInputStream is;

    private boolean haveHeader = false;
    private boolean ready = false;
    /**
     * Total packet length taken from the header, header bytes included; it is -1 after reset.
     */
    private int packetLenght;
    private final ByteArrayOutputStream baos;
    /**
     * Holds bytes read past a completed packet. Its position is the count of pending bytes, which
     * is at most the 1024-byte read size.
     */
    private final ByteBuffer pushBackBuffer;
    private final byte[] pushBackCache;

    /**
     * Read once, when the class loads, from a system property; it switches on the file output of
     * log and log2.
     */
    private static boolean packetLogging = Boolean.valueOf(System.getProperty("QDECLARATIVE_PACKET_LOGGING"));

    private byte[] unreadPacket;

    public DeclarativePacketReader(BufferedInputStream is) {
        this.is = is;
        pushBackCache = new byte[4096];
        baos = new ByteArrayOutputStream(1024);
        pushBackBuffer = ByteBuffer.wrap(pushBackCache);
    }

    /**
     * Read next full QML packet from the buffer. If EOF is reached before 
     * end of packet, throws {@link IOException}.
     * <b>BLOCKING CALL</b>
     */
	byte[] readPacket() throws IOException {
        // A packet passed to unreadPacket takes precedence over both push-back and stream data,
        // and is cleared so it is delivered only once.
        if (unreadPacket != null) {
            byte[] ret = unreadPacket;
            unreadPacket = null;
            return ret;
        }
        
        byte[] data = new byte[1024];
        int readOut = 0;

        int pushBackPosition = pushBackBuffer.position();

        log2("Push back position " + pushBackPosition);
        do {
            // Pending push-back bytes are processed first, in place of a stream read. A -1 from
            // read means the stream ended before a full packet arrived, which makes the call fail.
            if (pushBackPosition > 0 || (readOut = is.read(data, 0, data.length)) != -1) {
                if (pushBackPosition > 0) {
                    log2("Reading from push back");
                    readOut = pushBackPosition;
                    pushBackBuffer.rewind();
                    pushBackBuffer.get(data, 0, pushBackPosition);
                    pushBackBuffer.rewind();

                    pushBackPosition = 0;
                }
                log2("Read " + readOut);
                int consumed = readData(data, readOut);
                // A length smaller than the header cannot describe a packet. State is reset before
                // throwing, so the next call starts on a fresh header.
                if (haveHeader && packetLenght < DeclarativePacket.HEADER_LENGTH) {
                    int invalidLength = packetLenght;
                    reset();
                    throw new IOException("Invalid packet length " + invalidLength);
                }
                if (isReady()) {
                    if (packetLogging) {
                        log();
                    }
                    // Example: a 1024-byte read holding a 300-byte packet consumes 300 bytes, so
                    // the other 724 are saved for the next call.
                    if (readOut - consumed != 0) {
                        pushBackBuffer.put(data, consumed, readOut - consumed);
                    }
                    byte[] ret = getData();
                    // Reset only after the payload is copied, so baos and the flags are clear for
                    // the next packet.
                    reset();

                    return ret;
                }
            }
            else {
                throw new IOException("There were problem reading next packet");
            }
        } while (!isReady());
        return null;
    }

    /**
     * Unread packet that cannot be consumed by one of the handlers. Packet can be unread only
     * on type-boundary. Such call will cause parser to return unread packet on a next call #readPacket().
     * Only one packet can be unread.
     * @param unreadPacket Packet to unread
     */
    void unreadPacket(byte[] unreadPacket) {
        // Only one slot exists, so a second unread before the next readPacket call throws.
        if (this.unreadPacket != null) {
            throw new IllegalStateException("Unread packet buffer contains alrady packet");
        }
        this.unreadPacket = unreadPacket;
    }

	private int readData(byte[] data, int available) {
        int consumed = 0;
        if (!haveHeader) {
            // Read 32-bit number from first 4 bytes that represent packet length
            int size = baos.size();
            // Takes only the bytes still needed to complete the header, so body bytes stay in data
            // for the second step below.
            int toWrite = size + available >= DeclarativePacket.HEADER_LENGTH ? DeclarativePacket.HEADER_LENGTH - size: available;

            baos.write(data, 0, toWrite);
            consumed += toWrite;

            if (baos.size() < DeclarativePacket.HEADER_LENGTH) {
                log2("Not too much in buffer " + baos.size());
                return consumed;
            }
            haveHeader = baos.size() == DeclarativePacket.HEADER_LENGTH;
            packetLenght = readLEUint32(baos.toByteArray(), 0);
            if (packetLenght < DeclarativePacket.HEADER_LENGTH) {
                return consumed;
            }

        }
        // Copies at most packetLenght minus what baos already holds. Once ready, any further bytes
        // are left unconsumed for push-back.
        if (((available - consumed) > 0) && !ready) {
            int size = baos.size();

            int toWrite =
                    size + (available - consumed) >= packetLenght ?
                            packetLenght - size :
                            (available - consumed);

            log2("Should be writing " + toWrite);

            baos.write(data, consumed, toWrite);
            ready = baos.size() == packetLenght;

            consumed += toWrite;
        }

        return consumed;
	}

	private void reset() {
		haveHeader = false;
		ready = false;
        packetLenght = -1;
		baos.reset();
	}

    /**
     * Returns true if a QML packet is available, false otherwise.
     */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Returns QML packet read from the socket.
	 */
	public byte[] getData() {
		if (ready == false) {
            return null;
        }

        // Strips the length header, so the caller receives only the payload.
        byte[] data = new byte[baos.size() - DeclarativePacket.HEADER_LENGTH];
        System.arraycopy(baos.toByteArray(), DeclarativePacket.HEADER_LENGTH, data, 0, data.length);

        return data;
	}

    public void log() {
        try {
            // Get a free file
            int i = 0;

            File f;
            // Picks the first numbered file name not yet present, so each dumped packet gets its
            // own file.
            while ((f = new File("d:\\current_packet" + i + ".txt")).exists()) {
                i++;
            }
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(baos.toByteArray());
            fos.close();
        }
        catch (IOException e) {
        }
    }

    public void log2(String info) {
        if (!packetLogging) { return; }
        info += "\r\n";
        try {
            File f = new File("d:\\packet_reader.txt");
            FileOutputStream fos = new FileOutputStream(f, true);
            fos.write(info.getBytes());
            fos.close();
        }
        catch (IOException e) {
        }
    }

    private static int readLEUint32(byte[] data, int offset) {
        // Assembles the four bytes little-endian, low byte first. The high byte is masked with
        // 0x7F, so the result is never negative. Example: bytes 2C 01 00 00 give 300.
        return (data[offset + 3] << 24 & 0x7F000000) +
               (data[offset + 2] << 16 & 0x00FF0000) +
               (data[offset + 1] << 8 & 0x0000FF00) +
               (data[offset] & 0x000000FF);
    }
}
