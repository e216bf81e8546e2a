package loader;

import java.io.File;

import options.DecodeOptions;

import result.DecodeResult;

/**
 * Model loader that hands a File straight back as its own decoded resource.
 */
public class FileModelLoader implements com.bumptech.glide.load.b_2<File, File> {

    @Override
    public DecodeResult<File> a(final File file, final int i, final int j, DecodeOptions options) {
        return new FileResult(file);
    }

    @Override
    public boolean b(final File file, final DecodeOptions options) {
        return true;
    }
}
