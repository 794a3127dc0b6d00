/*
 * Decodes a Bitmap from a content Uri by opening it through the Context's ContentResolver and
 * passing the stream to BitmapFactory with the caller's options. A null Uri, empty path, null
 * stream or any exception yields null. The stream is closed in finally on every path after
 * opening. With inJustDecodeBounds set, BitmapFactory returns null but fills the options' size
 * fields.
 */
package me.selnotec.imaging.core.file;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * URI 容器解码器
 *
 */
public class IMGContentDecoder extends IMGDecoder {
	private Context mContext;
    public IMGContentDecoder(Context context, Uri uri) {
        super(uri);
		mContext = context;
    }

    @Override
    public Bitmap decode(BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream is = null;
        Uri uri = getUri();
        if (uri == null) return null;
        if (TextUtils.isEmpty(uri.getPath())) return null;

		ContentResolver resolver = mContext.getContentResolver();
        try {
            is = resolver.openInputStream(uri);
            if (is == null) return null;
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException ignore) {
            }
        }

        return bitmap;
    }
}
