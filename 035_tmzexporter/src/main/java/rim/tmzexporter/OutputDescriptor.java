package rim.tmzexporter;

import java.io.InputStream;

/**
 * Receives each generated file by name together with its content stream.
 */
public interface OutputDescriptor {

    public void createFile(String name, InputStream data);
}
