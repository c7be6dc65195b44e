package overlay;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Full-screen view that draws black at the alpha given to setAlpha(int), 0 clear to 255 black.
 */
public class DimView extends View {

    public DimView(Context context) {
        super(context);
    }

    public void setAlpha(int alpha) {
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }
}
