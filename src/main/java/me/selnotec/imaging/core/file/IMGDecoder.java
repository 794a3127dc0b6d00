/*
 * Base for decoders that turn an image Uri into a Bitmap. A subclass implements decode with
 * optional BitmapFactory options and reads its source through getUri. IMGEditActivity passes null
 * options.
 */
package me.selnotec.imaging.core.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * 图片解码器
 */
public abstract class IMGDecoder {
    private Uri uri;

    public IMGDecoder(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public abstract Bitmap decode(BitmapFactory.Options options);
}
