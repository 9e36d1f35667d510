// A small working replacement for the maker's crop view library com.meldatia.lib.panacrop,
// written from its callers.
package com.meldatia.lib.panacrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends View {

    public enum Guidelines { ON }

    public enum RequestSizeOptions { RESIZE_INSIDE }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private static final int MAX_DECODE_SIZE = 2048;

    private enum Drag { NONE, MOVE, CORNER, PINCH }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private Bitmap bitmap;
    private final RectF cropRect = new RectF();      // in picture pixels
    private final Matrix imageMatrix = new Matrix(); // picture -> view
    private float scale = 1f;

    private int aspectX = 1;
    private int aspectY = 1;
    private boolean fixedAspectRatio;
    private int minCropWidth = 40;
    private int minCropHeight = 40;
    private boolean multiTouchEnabled;
    private Guidelines guidelines;
    private OnSetImageUriCompleteListener listener;

    private Drag drag = Drag.NONE;
    private boolean cornerLeft;
    private boolean cornerTop;
    private float lastX;
    private float lastY;
    private float pinchStartDistance;
    private final RectF pinchStartRect = new RectF();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(Color.argb(160, 0, 0, 0));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.listener = listener;
    }

    public void setMultiTouchEnabled(boolean enabled) {
        multiTouchEnabled = enabled;
    }

    public void setAspectRatio(int x, int y) {
        aspectX = Math.max(1, x);
        aspectY = Math.max(1, y);
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
    }

    public void setMinCropResultSize(int width, int height) {
        minCropWidth = Math.max(1, width);
        minCropHeight = Math.max(1, height);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setImageUriAsync(Uri uri) {
        Context context = getContext();
        new Thread(() -> {
            try {
                Bitmap result = decode(context, uri);
                mainHandler.post(() -> onImageLoaded(uri, result, null));
            } catch (Exception e) {
                mainHandler.post(() -> onImageLoaded(uri, null, e));
            }
        }, "CropImageView-decode").start();
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // Halve the decode size until both sides fit the limit.
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_DECODE_SIZE || options.outHeight / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try (InputStream in = open(context, uri)) {
            Bitmap result = BitmapFactory.decodeStream(in, null, options);
            if (result == null) {
                throw new IOException("Cannot decode image: " + uri);
            }
            return result;
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open image: " + uri);
        }
        return in;
    }

    private void onImageLoaded(Uri uri, Bitmap result, Exception error) {
        if (error == null) {
            bitmap = result;
            resetCropRect();
        }
        invalidate();
        if (listener != null) {
            listener.onSetImageUriComplete(this, uri, error);
        }
    }

    public Rect getWholeImageRect() {
        return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public Rect getCropRect() {
        Rect rect = new Rect();
        cropRect.round(rect);
        return rect;
    }

    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) {
            return;
        }
        cropRect.set(rect);
        if (!cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            resetCropRect();
        }
        invalidate();
    }

    /** Centred rect covering 80% of each side; with a fixed ratio, the largest such rect in that box. */
    public void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        float w = bitmap.getWidth() * 0.8f;
        float h = bitmap.getHeight() * 0.8f;
        if (fixedAspectRatio) {
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        setCentred(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, w, h);
        invalidate();
    }

    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // createBitmap moves the turned picture so its bounds start at (0, 0): move the crop rect alike.
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        matrix.mapRect(cropRect);
        cropRect.offset(-bounds.left, -bounds.top);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    public Bitmap getCroppedImage(int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (bitmap == null) {
            return null;
        }
        Rect rect = getCropRect();
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        int w = rect.width();
        int h = rect.height();
        if (options == RequestSizeOptions.RESIZE_INSIDE && reqWidth > 0 && reqHeight > 0
                && (w > reqWidth || h > reqHeight)) {
            float factor = Math.min((float) reqWidth / w, (float) reqHeight / h);
            cropped = Bitmap.createScaledBitmap(cropped,
                    Math.max(1, Math.round(w * factor)), Math.max(1, Math.round(h * factor)), true);
        }
        return cropped;
    }

    /** Fits the picture inside the view, centred. */
    private void updateMatrix() {
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    private RectF toView(RectF pictureRect) {
        RectF rect = new RectF(pictureRect);
        imageMatrix.mapRect(rect);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, null);
        RectF image = toView(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        RectF crop = toView(cropRect);

        // Dim the picture above, below, left and right of the crop rect.
        canvas.drawRect(image.left, image.top, image.right, crop.top, dimPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, dimPaint);

        if (guidelines == Guidelines.ON) {
            linePaint.setStrokeWidth(density);
            linePaint.setAlpha(170);
            for (int i = 1; i <= 2; i++) {
                float x = crop.left + crop.width() * i / 3;
                float y = crop.top + crop.height() * i / 3;
                canvas.drawLine(x, crop.top, x, crop.bottom, linePaint);
                canvas.drawLine(crop.left, y, crop.right, y, linePaint);
            }
        }
        linePaint.setStrokeWidth(2 * density);
        linePaint.setAlpha(255);
        canvas.drawRect(crop, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        updateMatrix();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drag = pickDrag(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (multiTouchEnabled && event.getPointerCount() == 2) {
                    pinchStartDistance = spacing(event);
                    pinchStartRect.set(cropRect);
                    drag = pinchStartDistance > 10 ? Drag.PINCH : Drag.NONE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (drag == Drag.MOVE) {
                    cropRect.offset((x - lastX) / scale, (y - lastY) / scale);
                    keepInside();
                } else if (drag == Drag.CORNER) {
                    float[] point = {x, y};
                    Matrix inverse = new Matrix();
                    imageMatrix.invert(inverse);
                    inverse.mapPoints(point);
                    dragCornerTo(point[0], point[1]);
                } else if (drag == Drag.PINCH && event.getPointerCount() >= 2) {
                    pinch(spacing(event) / pinchStartDistance);
                }
                invalidate();
                break;
            default: // a finger lifted or the gesture was cancelled
                drag = Drag.NONE;
        }
        lastX = x;
        lastY = y;
        return true; // keep the gesture even off the rect, so a pinch can start anywhere
    }

    /** The nearest corner within 24dp resizes; else a touch inside the rect moves it. */
    private Drag pickDrag(float x, float y) {
        RectF crop = toView(cropRect);
        Drag result = crop.contains(x, y) ? Drag.MOVE : Drag.NONE;
        float best = 24 * density;
        for (int i = 0; i < 4; i++) {
            boolean left = i % 2 == 0;
            boolean top = i < 2;
            float d = (float) Math.hypot(x - (left ? crop.left : crop.right), y - (top ? crop.top : crop.bottom));
            if (d <= best) {
                best = d;
                cornerLeft = left;
                cornerTop = top;
                result = Drag.CORNER;
            }
        }
        return result;
    }

    /** Moves the dragged corner to (px, py) in picture pixels; the opposite corner stays put. */
    private void dragCornerTo(float px, float py) {
        float anchorX = cornerLeft ? cropRect.right : cropRect.left;
        float anchorY = cornerTop ? cropRect.bottom : cropRect.top;
        float maxW = cornerLeft ? anchorX : bitmap.getWidth() - anchorX;
        float maxH = cornerTop ? anchorY : bitmap.getHeight() - anchorY;
        float w = Math.max(minWidth(), cornerLeft ? anchorX - px : px - anchorX);
        float h = Math.max(minHeight(), cornerTop ? anchorY - py : py - anchorY);
        if (fixedAspectRatio) {
            // Follow the side pulled further, then shrink both alike until they fit the room.
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                h = w / ratio;
            } else {
                w = h * ratio;
            }
            float fit = Math.min(1f, Math.min(maxW / w, maxH / h));
            w *= fit;
            h *= fit;
        } else {
            w = Math.min(w, maxW);
            h = Math.min(h, maxH);
        }
        float left = cornerLeft ? anchorX - w : anchorX;
        float top = cornerTop ? anchorY - h : anchorY;
        cropRect.set(left, top, left + w, top + h);
    }

    /** Scales the rect held at pinch start about the current centre, within the size limits. */
    private void pinch(float factor) {
        float startW = pinchStartRect.width();
        float startH = pinchStartRect.height();
        factor = Math.max(factor, Math.max(minWidth() / startW, minHeight() / startH));
        factor = Math.min(factor, Math.min(bitmap.getWidth() / startW, bitmap.getHeight() / startH));
        setCentred(cropRect.centerX(), cropRect.centerY(), startW * factor, startH * factor);
        keepInside();
    }

    private void setCentred(float cx, float cy, float w, float h) {
        cropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    /** Shifts the rect back inside the picture without changing its size. */
    private void keepInside() {
        float dx = Math.max(0, -cropRect.left) - Math.max(0, cropRect.right - bitmap.getWidth());
        float dy = Math.max(0, -cropRect.top) - Math.max(0, cropRect.bottom - bitmap.getHeight());
        cropRect.offset(dx, dy);
    }

    private float minWidth() {
        return Math.min(minCropWidth, bitmap.getWidth());
    }

    private float minHeight() {
        return Math.min(minCropHeight, bitmap.getHeight());
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
