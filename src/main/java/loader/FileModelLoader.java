/*
 * Glide decoder that hands a File back unchanged, wrapped in a FileResource, so Glide can load
 * files as their own result.
 */
package loader;

import java.io.File;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

public class FileModelLoader implements com.bumptech.glide.load.ResourceDecoder<File, File> {

    @Override
    public Resource<File> decode(final File file, final int i, final int j, Options options) {
        return new FileResource(file);
    }

    @Override
    public boolean handles(final File file, final Options options) {
        // Accepts every file, whatever the options.
        return true;
    }
}
