// Stand-in for the acplibrary's ACProgressFlower (cc.cloudist.acplibrary), which no registry serves.
// A dialog showing a turning "flower" spinner: twelve petals, the leading one in the theme colour,
// the ones behind it fading toward the fade colour. Direction 100 (what the app passes) turns
// clockwise, any other value the other way. It is drawn in code and needs no resources.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Builder settings are read as the view draws: while attached, FlowerView reposts its step every
 * 80 ms, moving the leading petal one place and redrawing, and removes the step on detach; each
 * petal's colour is blended from theme to fade colour by its lag, so the petal just behind the
 * lead gets share 1/11 and the farthest gets the pure fade colour.
 */
public class ACProgressFlower extends Dialog {

    private static final int PETALS = 12;
    private static final long STEP_MS = 80;
    private static final int CLOCKWISE = 100;

    private final Builder builder;

    private ACProgressFlower(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int size = (int) (100 * getContext().getResources().getDisplayMetrics().density);
        setContentView(new FlowerView(getContext()), new ViewGroup.LayoutParams(size, size));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(160, 0, 0, 0)));
        }
    }

    private class FlowerView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int lead;
        private final Runnable step = new Runnable() {
            @Override
            public void run() {
                lead = (lead + (builder.direction == CLOCKWISE ? 1 : PETALS - 1)) % PETALS;
                invalidate();
                postDelayed(this, STEP_MS);
            }
        };

        FlowerView(Context context) {
            super(context);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            postDelayed(step, STEP_MS);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(step);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = Math.min(cx, cy);
            paint.setStrokeWidth(radius / 6);
            for (int i = 0; i < PETALS; i++) {
                // How many steps petal i lags behind the leading petal, in the turning direction.
                int behind = builder.direction == CLOCKWISE ? (lead - i + PETALS) % PETALS : (i - lead + PETALS) % PETALS;
                paint.setColor(blend(builder.themeColor, builder.fadeColor, behind / (float) (PETALS - 1)));
                double angle = 2 * Math.PI * i / PETALS - Math.PI / 2;
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                canvas.drawLine(cx + cos * radius * 0.35f, cy + sin * radius * 0.35f,
                        cx + cos * radius * 0.75f, cy + sin * radius * 0.75f, paint);
            }
        }
    }

    private static int blend(int from, int to, float share) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * share),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * share),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * share),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * share));
    }

    public static class Builder {

        private final Context context;
        private int direction = CLOCKWISE;
        private int themeColor = Color.WHITE;
        private int fadeColor = Color.DKGRAY;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder direction(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder themeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder fadeColor(int fadeColor) {
            this.fadeColor = fadeColor;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
