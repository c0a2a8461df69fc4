package com.alrarix.bbt.bar;

import com.alrarix.bbt.packager.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A filter that helps to write ZIP files for BlackBerry archives.
 */
public class BARZipOutputStream {

        private ZipOutputStream zipStream;
        /**
         * Each path segment between '/' may have at most 1024 characters.
         */
        private final int MAX_ASSET_FILE_NAME = 1024; //filename limit for an asset path segment

        protected void addFile(String name, InputStream data) throws IOException {
            validateAssetsFileName(name);
            ZipEntry zipEntry = new ZipEntry(name);
            this.zipStream.putNextEntry(zipEntry);

            int n = 0;
            final byte buf[] = new byte[4096];

            try {
                // Copies to end of stream; the input stream is closed even if the write fails.
                for (n = data.read(buf); n >= 0; n = data.read(buf)) {
                    this.zipStream.write(buf, 0, n);
                }

                this.zipStream.closeEntry();
            } finally {
                data.close();
            }
        }

        private void validateAssetsFileName(String name) throws IllegalArgumentException{
            String strings[] = name.split("/");
            int len = 0;
            for (int i=0; i<strings.length; i++){
                len = strings[i].length();
                if (len > MAX_ASSET_FILE_NAME) {
                    throw new IllegalArgumentException(Messages.getString("BARZipOutputStream.AssetTooLong", strings[i], MAX_ASSET_FILE_NAME));
                }
                
                for (int j=0; j<len; j++){
                    char ch = strings[i].charAt(j);
                    // Only printable ASCII, 32 to 126, is allowed in entry names.
                    if (((ch & 0x80) != 0) || (ch < 32) || (ch >= 127)){
                        throw new IllegalArgumentException(Messages.getString("BARZipOutputStream.AssetCharsetIsIllegal", strings[i]));
                    }
                }
            }
        }

        /**
         * Creates a new BlackBerry Archive output stream.
         * 
         * @param tempFile the file to write the archive to
         * @throws FileNotFoundException if the file cannot be opened for writing
         */
        public void setOutput(File tempFile) throws FileNotFoundException {
                // Must be called before any addFile, or zipStream is null.
                this.zipStream = new ZipOutputStream(new FileOutputStream(tempFile));
        }

        /**
         * Close stream.
         * 
         * @throws IOException if cannot close stream
         */
        public void close() throws IOException {
                this.zipStream.close();
        }
}
