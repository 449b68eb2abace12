package com.alsatro.simple;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One slideshow page: the image fitted to the screen, with pinch zoom and panning. A tap, a zoom
 * in and a zoom back out to fit are reported to the activity. The item travels in the arguments
 * bundle, so the fragment can be recreated from it.
 */
public class SlideShowItemFragment extends Fragment {
    private static final String PARAM = "PARAM";
    private static final float MAX_SCALE = 4.0f;
    private SlideShowItem mItem;
    private SlideShowItemFragmentListener mListener;
    private ImageView mImageView;
    /**
     * Image matrix while zoomed. Unzoomed, the view draws with FIT_CENTER.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Zoom relative to the fitted image, from 1 to MAX_SCALE.
     */
    private float mScale = 1.0f;
    private boolean mZoomed;

    public static SlideShowItemFragment init(SlideShowItem item) {
        SlideShowItemFragment fragment = new SlideShowItemFragment();
        // Supply the item as an argument.
        Bundle arg = new Bundle();
        arg.putSerializable(PARAM, item);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SlideShowItemFragmentListener) {
            mListener = (SlideShowItemFragmentListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItem = (SlideShowItem) getArguments().getSerializable(PARAM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slideshow_item, container, false);
        mImageView = (ImageView) view.findViewById(R.id.slideShowImage);

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // Back at fit size: drop the matrix and let the activity show its bars.
                        if (mZoomed && mScale <= 1.0f) {
                            resetImage();
                            if (mListener != null) {
                                mListener.pinch();
                            }
                        }
                    }
                });
        final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (mListener != null) {
                            mListener.click();
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (mZoomed && !scaleDetector.isInProgress()) {
                            mMatrix.postTranslate(-distanceX, -distanceY);
                            applyMatrix();
                        }
                        return true;
                    }
                });
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // A null item leaves the page blank.
        if (mItem != null) {
            ImageLoader.getInstance().displayImage(mItem.getUrl(), mImageView);
        }
        return view;
    }

    /**
     * Returns the image to its fitted, unzoomed state.
     */
    public void resetImage() {
        mScale = 1.0f;
        mZoomed = false;
        if (mImageView != null) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        if (mImageView.getDrawable() == null) {
            return;
        }
        if (!mZoomed) {
            // Start from the matrix FIT_CENTER currently draws with.
            mMatrix.set(mImageView.getImageMatrix());
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        float scale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * factor));
        mMatrix.postScale(scale / mScale, scale / mScale, focusX, focusY);
        mScale = scale;
        applyMatrix();
        if (!mZoomed && mScale > 1.0f) {
            mZoomed = true;
            if (mListener != null) {
                mListener.zoom();
            }
        }
    }

    /**
     * Keeps the image edges at the view edges, or centres the image on an axis where it is smaller
     * than the view, then draws with the matrix.
     */
    private void applyMatrix() {
        Drawable drawable = mImageView.getDrawable();
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        float width = mImageView.getWidth();
        float height = mImageView.getHeight();
        float dx;
        float dy;
        if (bounds.width() <= width) {
            dx = (width - bounds.width()) / 2 - bounds.left;
        } else {
            dx = bounds.left > 0 ? -bounds.left : Math.max(0, width - bounds.right);
        }
        if (bounds.height() <= height) {
            dy = (height - bounds.height()) / 2 - bounds.top;
        } else {
            dy = bounds.top > 0 ? -bounds.top : Math.max(0, height - bounds.bottom);
        }
        mMatrix.postTranslate(dx, dy);
        mImageView.setImageMatrix(mMatrix);
    }
}
