/*
 * Keeps a list of Graphic objects and, in onDraw, lets each paint onto the canvas in the order it
 * was added, so later ones land on top. add and clear change the list and request a redraw. A
 * Graphic only knows its overlay through the reference given at construction, which it uses to
 * request redraws.
 */
package com.AI.FaceVerify.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that draws the graphics added to it over the camera preview.
 */
public class GraphicOverlay extends View {

    private final List<Graphic> graphics = new ArrayList<>();

    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * postInvalidate, unlike invalidate, may be called from a thread other than the UI thread,
         * so a graphic can be updated from a camera callback.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        graphics.clear();
        postInvalidate();
    }

    public void add(Graphic graphic) {
        graphics.add(graphic);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for(Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }

}
