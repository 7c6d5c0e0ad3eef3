// Stand-in for fr.openium.androkit.view.TintImageButton (Openium androkit): an ImageButton whose image is
// darkened while pressed and faded while disabled.
package fr.openium.androkit.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class TintImageButton extends ImageButton {

    private static final int DISABLED_ALPHA = 100;

    public TintImageButton(Context context) {
        super(context);
    }

    public TintImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed() && isEnabled()) {
            setColorFilter(new LightingColorFilter(Color.LTGRAY, 1));
        } else {
            clearColorFilter();
        }
        setImageAlpha(isEnabled() ? 255 : DISABLED_ALPHA);
    }
}
