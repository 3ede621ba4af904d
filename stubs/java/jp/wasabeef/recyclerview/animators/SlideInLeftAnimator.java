/*
 * Stand-in for the recyclerview-animators library's SlideInLeftAnimator, whose served versions
 * are for androidx only: added rows slide in from the left edge; removals, moves and changes
 * are DefaultItemAnimator's own.
 */
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Item animator that slides added rows in from the left.
 */
public class SlideInLeftAnimator extends DefaultItemAnimator {

    private final Interpolator interpolator;
    private final ArrayList<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();

    public SlideInLeftAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        holder.itemView.setTranslationX(-holder.itemView.getRootView().getWidth());
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        // Removed rows fade out through DefaultItemAnimator here, unlike the library's
        // SlideInLeftAnimator, which slides them out to the left edge.
        super.runPendingAnimations();
        for (final RecyclerView.ViewHolder holder : pendingAdds) {
            runningAdds.add(holder);
            ViewCompat.animate(holder.itemView).translationX(0).setDuration(getAddDuration())
                    .setInterpolator(interpolator).setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(View view) {
                            dispatchAddStarting(holder);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            ViewCompat.animate(view).setListener(null);
                            finishAdd(holder);
                        }
                    }).start();
        }
        pendingAdds.clear();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        // Cancels a running slide, whose listener then finishes it.
        super.endAnimation(item);
        if (pendingAdds.contains(item) || runningAdds.contains(item)) {
            finishAdd(item);
        }
    }

    @Override
    public void endAnimations() {
        for (int i = pendingAdds.size() - 1; i >= 0; i--) {
            finishAdd(pendingAdds.get(i));
        }
        for (int i = runningAdds.size() - 1; i >= 0; i--) {
            endAnimation(runningAdds.get(i));
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingAdds.isEmpty() || !runningAdds.isEmpty() || super.isRunning();
    }

    private void finishAdd(RecyclerView.ViewHolder holder) {
        pendingAdds.remove(holder);
        runningAdds.remove(holder);
        holder.itemView.setTranslationX(0);
        dispatchAddFinished(holder);
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
