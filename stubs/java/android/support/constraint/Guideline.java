// Stand-in for android.support.constraint.Guideline (constraint-layout library), written for this
// project: an invisible line in a ConstraintLayout that other children hold to, placed by its
// layout_constraintGuide_begin, _end or _percent attribute along its android:orientation.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * This lacks the library's setGuidelineBegin, setGuidelineEnd and setGuidelinePercent.
 */
public class Guideline extends View {

    public Guideline(Context context) {
        super(context);
        super.setVisibility(View.GONE);
    }

    public Guideline(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setVisibility(View.GONE);
    }

    public Guideline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setVisibility(View.GONE);
    }

    /** A guideline is never shown. */
    @Override
    public void setVisibility(int visibility) {
    }
}
