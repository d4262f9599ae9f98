/*
 * Start screen variant that keeps the base class's progress display and hand-over to MainActivity
 * but uses an animated layout. An image slides left by 62.5% of its drawable's intrinsic width
 * over 35 seconds, then jumps back and repeats. onCreate builds the animator once, onResume starts
 * it and onPause cancels it, so it runs only while the screen is in the foreground.
 */
package de.prisario.ceasy;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.prisario.ceasy.busgruppeninfo.R;

public class AnimatedStartActivity
    extends StartActivityBase
{

        ImageView imageView;

        ValueAnimator animator;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_start);

            // super.onCreate bound progressText inside the static layout, which the line above has
            // just replaced, so it must be bound again or progress updates would go to a view no
            // longer shown.
            progressText = findViewById(R.id.progressText);

            RelativeLayout layout = findViewById(R.id.root);
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.startScreenBackgroundColor));

            imageView = findViewById(R.id.imageView);

            // The listener ignores the animated value and reads only getAnimatedFraction, which
            // runs from 0 to 1 in each cycle.
            animator = ValueAnimator.ofFloat(0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

                private Matrix matrix = new Matrix();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Reset so each frame sets an absolute offset instead of adding to the
                    // previous frame's translation.
                    matrix.reset();
                    float width = imageView.getDrawable().getIntrinsicWidth();
                    // Example: an 800 px wide drawable at fraction 0.5 gives dx = -(800 * 0.625) *
                    // 0.5 = -250 px, ending at -500 px before the restart.
                    float dx = -(width * 0.625f) * animator.getAnimatedFraction();
                    matrix.postTranslate(dx, 0);
                    imageView.setImageMatrix(matrix);
                }
            });
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setDuration(35000);

            SettingsManager settingsManager = SettingsManager.getInstance(
                    getApplicationContext());

            TextView initText   = findViewById(R.id.initText);
            initText.setText(settingsManager.getText("initApp"));
        }

        @Override
        protected void onPause() {
            super.onPause();
            animator.cancel();
        }

        @Override
        protected void onResume() {
            super.onResume();

            animator.start();
        }
}
