/*
 * Checks the four home-screen widget receivers under Robolectric. Widgets are created through the
 * shadow AppWidgetManager, and an update broadcast carrying curAlpha and isOn redraws them. The
 * tests then read the drawn views and the intents their buttons fire. The helpers read a widget's
 * percent label and click a button, then take the next service started. They also send the update
 * and call idle() before any view is read.
 */
package nu.mellera.brightness;

import static nu.mellera.brightness.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Made once per test instance, and JUnit builds a new instance for each test method.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

    private TextView percent(int widget) {
        return widgets.getViewFor(widget).findViewById(R.id.notification_percent);
    }

    private Intent click(int widget, int button) {
        widgets.getViewFor(widget).findViewById(button).performClick();
        // Takes the intent off the queue, so each call reads at most one start, and gives null
        // when the click started no service.
        return shadowOf(app()).getNextStartedService();
    }

    private static void broadcast(boolean isOn) {
        // The broadcast is implicit, so every receiver for the update action redraws from the same
        // extras, and 40 is the value the labels are checked against.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("curAlpha", 40).putExtra("isOn", isOn));
        idle();
    }

    @Test
    public void eachWidgetDrawsPercentAndStateWithWiredButtons() {
        ShadowSettings.setCanDrawOverlays(true);
        // Rebuilds the views on each update, so after each broadcast the views show that update's
        // layout rather than changes applied over the earlier one.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int normal = widgets.createWidget(AppWidgetReceiver.class, R.layout.appwidgetremoteviewpro);
        int big = widgets.createWidget(AppWidgetBigReceiver.class, R.layout.appwidgetbigremoteviewpro);
        int fresh = widgets.createWidget(AppWidgetNewReceiver.class, R.layout.appwidgetremoteview_new);
        int small = widgets.createWidget(AppWidgetNewReceiver2.class, R.layout.appwidgetremoteview_new_s);
        // Before any broadcast the label shows the value drawn on creation.
        assertEquals("70%", percent(normal).getText().toString());

        broadcast(true);
        assertEquals("40%", percent(normal).getText().toString());
        assertEquals("40%", percent(big).getText().toString());
        // The two newer layouts draw the bare number, without the % sign the older two show.
        assertEquals("40", percent(fresh).getText().toString());
        assertEquals("40", percent(small).getText().toString());
        assertEquals(-1, percent(fresh).getCurrentTextColor());
        assertEquals(-1, ((TextView) widgets.getViewFor(fresh).findViewById(R.id.notification_percent_prc)).getCurrentTextColor());
        // While on, the on button sends the stop action and the add and sub buttons send their own
        // actions.
        assertEquals(DimScreenService.ACTION_STOP, click(normal, R.id.btnOn).getAction());
        assertEquals(DimScreenService.ACTION_ADD, click(big, R.id.add).getAction());
        assertEquals(DimScreenService.ACTION_SUB, click(small, R.id.sub).getAction());

        broadcast(false);
        // When off, the big widget hides its label and the small one draws its text in another
        // colour.
        assertEquals(View.INVISIBLE, percent(big).getVisibility());
        assertEquals(-2171170, percent(small).getCurrentTextColor());
        // While off, the on button starts DimScreenService with no action at all.
        Intent start = click(fresh, R.id.btnOn);
        assertNull(start.getAction());
        assertEquals(DimScreenService.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionButtonsOpenTheScreen() {
        // Without overlay permission each of the three buttons opens MainActivity, and no service
        // starts at all.
        ShadowSettings.setCanDrawOverlays(false);
        int normal = widgets.createWidget(AppWidgetReceiver.class, R.layout.appwidgetremoteviewpro);
        for (int button : new int[]{R.id.add, R.id.sub, R.id.btnOn}) {
            widgets.getViewFor(normal).findViewById(button).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
