/*
 * Lets the user draw arrows on an image and saves the result. onCreate decodes the image from the
 * IMAGE_URI extra and builds Cancel and Done buttons above an IMGView; an unreadable image closes
 * the activity. Done saves a JPEG to IMAGE_SAVE_PATH, at the originalWidth and originalHeight
 * extras when they are given. It then reports an IMAGE_EDIT result with that path through
 * CustomViewObservable, addressed by the returnTo extra. IMGView keeps arrows in image
 * coordinates, so the same list draws on screen and into the saved bitmap.
 */
package me.selnotec.imaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.selnotec.imaging.core.IMGArrowPath;
import me.selnotec.imaging.core.file.IMGContentDecoder;
import me.selnotec.imaging.observable.CVOReturn;
import me.selnotec.imaging.observable.CustomViewObservable;

/**
 * 图片编辑：在图片上画箭头，完成后保存到 IMAGE_SAVE_PATH
 */
public class IMGEditActivity extends Activity {
    /**
     * Set in onCreate only after the image decodes; onDone relies on it.
     */
    private IMGView mImgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra("IMAGE_URI");
        Bitmap bitmap = new IMGContentDecoder(this, uri).decode(null);
        // Nothing to edit when the image cannot be read.
        if (bitmap == null) {
            finish();
            return;
        }

        mImgView = new IMGView(this, bitmap);
        mImgView.setContentDescription("Image");

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> onDone());

        LinearLayout bar = new LinearLayout(this);
        // Zero width with weight 1 splits the bar evenly between the two buttons.
        bar.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(done, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the image view all the height left below the bar.
        root.addView(mImgView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void onDone() {
        String path = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        // These are -1 when absent. save treats any non-positive size as a request for the image's
        // own size.
        int width = getIntent().getIntExtra("originalWidth", -1);
        int height = getIntent().getIntExtra("originalHeight", -1);
        try {
            mImgView.save(new File(path), width, height);
        } catch (IOException e) {
            // A failed write closes the editor without sending any result.
            finish();
            return;
        }

        Intent data = new Intent();
        data.putExtra("type", CVOReturn.TYPE.IMAGE_EDIT);
        data.putExtra("path", path);
        CVOReturn cvoReturn = new CVOReturn();
        cvoReturn.returnTo = getIntent().getStringExtra("returnTo");
        cvoReturn.returnData = data;
        // Observable notifies its observers synchronously, so they get the result on this thread
        // before finish runs.
        CustomViewObservable.getInstance().sendReturn(cvoReturn);
        finish();
    }

    /**
     * Shows the image fitted to the view and draws arrows on it as the user drags; arrows are kept
     * in the image's coordinates.
     */
    static class IMGView extends View {
        private final Bitmap mImage;
        /**
         * Every arrow drawn so far, in image pixels. Arrows are only ever added, never removed.
         */
        private final List<IMGArrowPath> mArrows = new ArrayList<>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix mMatrix = new Matrix();
        /**
         * Inverse of mMatrix. It takes touch points from view pixels back to image pixels.
         */
        private final Matrix mInverse = new Matrix();
        /**
         * The arrow being dragged; null between gestures.
         */
        private IMGArrowPath mArrow;

        IMGView(Context context, Bitmap image) {
            super(context);
            mImage = image;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fits the whole image and keeps its aspect ratio. For example, a 1000x500 image in a
            // 500x500 view scales by min(0.5, 1.0) = 0.5, to 500x250.
            float scale = Math.min((float) w / mImage.getWidth(), (float) h / mImage.getHeight());
            mMatrix.setScale(scale, scale);
            // Centres the scaled image. In that example the offset is (0, (500-250)/2) = (0, 125).
            mMatrix.postTranslate((w - mImage.getWidth() * scale) / 2, (h - mImage.getHeight() * scale) / 2);
            // Recomputed on each size change, so touches map through the current fit.
            mMatrix.invert(mInverse);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Drawing under mMatrix lets drawImage work in image coordinates, which it shares with
            // save.
            canvas.concat(mMatrix);
            drawImage(canvas);
            canvas.restore();
        }

        /**
         * Draws in image coordinates. onDraw and save each supply their own transform around it.
         */
        private void drawImage(Canvas canvas) {
            canvas.drawBitmap(mImage, 0, 0, null);
            for (IMGArrowPath arrow : mArrows) {
                arrow.onDraw(canvas, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = {event.getX(), event.getY()};
            // In the example above, a touch at view (250, 200) maps to image ((250-0)/0.5,
            // (200-125)/0.5) = (500, 150).
            mInverse.mapPoints(point);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mArrow = new IMGArrowPath();
                    mArrow.setStartPoint(point[0], point[1]);
                    // Until a move, the end is the start, so a tap leaves an empty arrow.
                    mArrow.setEndPoint(point[0], point[1]);
                    mArrows.add(mArrow);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move with no arrow in progress is ignored.
                    if (mArrow != null) mArrow.setEndPoint(point[0], point[1]);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cancel ends the arrow like a lift does, so an interrupted drag still keeps
                    // its arrow.
                    if (mArrow != null) mArrow.finishDrawing();
                    mArrow = null;
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so move and up events keep arriving.
            return true;
        }

        /**
         * Saves the image with its arrows as a JPEG, at width x height when both are given, else
         * at the image's size.
         */
        void save(File file, int width, int height) throws IOException {
            // If either size is missing or non-positive, both fall back to the image's own size.
            if (width <= 0 || height <= 0) {
                width = mImage.getWidth();
                height = mImage.getHeight();
            }
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            // The axes scale independently. A 500x250 image saved at 1000x250 draws at 2.0 by 1.0,
            // stretching the picture and its arrows alike.
            canvas.scale((float) width / mImage.getWidth(), (float) height / mImage.getHeight());
            drawImage(canvas);
            // Creates any missing parent folders before the file is opened.
            file.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Quality is 90, and try-with-resources closes the stream even if compress throws.
                out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
            // Frees the output bitmap's pixels once written; the on-screen image is untouched.
            out.recycle();
        }
    }
}
