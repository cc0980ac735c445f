/*
 * Serves as one callback object for several roles: the mode integer and four untyped slots decide
 * what each interface method does, and the slots are cast to the types that mode expects. accept
 * either rewrites a text label for a chosen data point (mode 7) or swaps a chart after the metric
 * changes (any other mode). create ignores the mode and builds an app-check component from a
 * component container. run forwards the slots to one of six static MainActivity handlers chosen by
 * mode.
 */
package ui.callbacks;

import firebase.FirebaseApp;

import components.ComponentContainer;
import components.Consumer2;
import components.ComponentProvider;

import app.appcheck.impl.AppCheckImpl;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellenor.dahab.MainActivity;
import com.tellenor.dahab.Action;
import com.tellenor.dahab.DashboardStats;
import com.tellenor.dahab.IntAction;
import com.tellenor.dahab.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import dependencies.Dependency;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfileIdentityJob implements Consumer2, Action, IntAction {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ProfileIdentityJob(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void accept(int index) {
        switch (this.mode) {
            default: {
                DashboardStats dashboardStats = (DashboardStats)this.first;
                LinearLayout linearLayout = (LinearLayout)this.second;
                Activity activity = (Activity)this.third;
                JSONArray series = (JSONArray)this.fourth;
                // The chosen metric is stored even when the layout turns out to be detached and no
                // chart is swapped.
                dashboardStats.metricMode = index;
                ViewGroup viewGroup = (ViewGroup)linearLayout.getParent();
                if (viewGroup == null) {
                    return;
                }
                // The position is read before removal so the new chart takes the old one's place
                // and sibling order is kept.
                int childIndex = viewGroup.indexOfChild(linearLayout);
                viewGroup.removeView(linearLayout);
                viewGroup.addView(dashboardStats.buildSeriesChart(activity, series), childIndex);
                return;
            }
            case 7: 
        }
        DashboardStats dashboardStats = (DashboardStats)this.first;
        TextView textView = (TextView)this.second;
        String[] dayLabels = (String[])this.third;
        long[] values = (long[])this.fourth;
        StringBuilder stringBuilder = new StringBuilder();
        // index must be a valid index into both the label array and the value array.
        String label = dayLabels[index];
        try {
            // A label in yyyy-MM-dd form is parsed with a fixed US locale and shown again as
            // weekday, day and month name in UiHelper.arabicLocale.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(label);
            if (date != null) {
                label = new SimpleDateFormat("EEEE d MMMM", UiHelper.arabicLocale).format(date);
            }
        }
        catch (Exception exception) {
            // an unparseable date is shown as it is
        }
        stringBuilder.append(label).append(" \u00b7 ");
        // The value gets one of three suffixes by metricMode: one for 0, one for 1, and a third
        // for any other value.
        stringBuilder.append(dashboardStats.metricMode == 0 ? UiHelper.formatNumber(values[index]).concat(" \u0644.\u0633") : UiHelper.formatNumber(values[index]).concat(dashboardStats.metricMode == 1 ? " \u0639\u0645\u0644\u064a\u0629" : " \u0632\u0628\u0648\u0646 \u062c\u062f\u064a\u062f"));
        textView.setText(stringBuilder.toString());
    }

    @Override
    public Object create(ComponentContainer componentContainer) {
        // The four slots are qualifiers here; each selects an executor from the container, the
        // last one a scheduled executor, in the order the AppCheckImpl constructor takes them.
        ComponentProvider componentProvider = (ComponentProvider)this.first;
        ComponentProvider componentProvider2 = (ComponentProvider)this.second;
        ComponentProvider componentProvider3 = (ComponentProvider)this.third;
        ComponentProvider componentProvider4 = (ComponentProvider)this.fourth;
        return new AppCheckImpl((FirebaseApp)componentContainer.get(FirebaseApp.class), componentContainer.getProvider(Dependency.class), (Executor)componentContainer.getQualified(componentProvider), (Executor)componentContainer.getQualified(componentProvider2), (Executor)componentContainer.getQualified(componentProvider3), (ScheduledExecutorService)componentContainer.getQualified(componentProvider4));
    }

    @Override
    public void run() {
        // Modes 1 to 5 each reach one handler, and mode 2 reaches showCampaignKindPicker after the
        // switch; every other mode, including 0, 6 and 7, goes to onRecordLoaded.
        switch (this.mode) {
            case 5: {
                MainActivity.showShamCashCard((MainActivity)this.first, (String)this.second, (String)this.third, (byte[])this.fourth);
                return;
            }
            case 4: {
                MainActivity.uploadSupportImageWithMeta((MainActivity)this.first, (Uri)this.second, (String)this.third, (String)this.fourth);
                return;
            }
            case 3: {
                // The name parts are held in the second field but passed as the last argument.
                MainActivity.onSaveProfileIdentity((MainActivity)this.first, (String)this.third, (String)this.fourth, (String[])this.second);
                return;
            }
            case 1: {
                MainActivity.onRecordsLoaded((MainActivity)this.first, (JSONObject[])this.second, (String)this.third, (JSONArray[])this.fourth);
                return;
            }
            default: {
                MainActivity.onRecordLoaded((MainActivity)this.first, (JSONObject[])this.second, (String)this.third, (String)this.fourth);
                return;
            }
            case 2: 
        }
        MainActivity.showCampaignKindPicker((MainActivity)this.first, (JSONObject[])this.second, (String[])this.third, (Spinner)this.fourth);
    }
}
