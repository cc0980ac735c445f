package ui.callbacks;

import firebase.FirebaseApp;

import components.ComponentContainer;
import components.Consumer2;
import components.ComponentProvider;

import app.appcheck.impl.AppCheckImpl;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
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

/**
 * One job type serves several callbacks. The mode decides which method is meant and what the four
 * untyped fields hold. A mode that does not match its fields fails with ClassCastException at the
 * casts.
 */
public final class ProfileIdentityJob implements Consumer2, Action, IntAction {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ProfileIdentityJob(Object object, Object object2, Object object3, Object object4, int n10) {
        this.mode = n10;
        this.first = object;
        this.second = object2;
        this.third = object3;
        this.fourth = object4;
    }

    @Override
    public void accept(int n10) {
        // Only mode 7 falls past the switch to format a label. Every other mode rebuilds the
        // chart.
        switch (this.mode) {
            default: {
                ProfileIdentityJob profileIdentityJob = this;
                DashboardStats dashboardStats = (DashboardStats)profileIdentityJob.first;
                LinearLayout linearLayout = (LinearLayout)profileIdentityJob.second;
                Activity activity = (Activity)profileIdentityJob.third;
                JSONArray jSONArray = (JSONArray)profileIdentityJob.fourth;
                // The new metric mode is stored even when the layout is detached and no chart is
                // rebuilt.
                dashboardStats.metricMode = n10;
                ViewGroup viewGroup = (ViewGroup)linearLayout.getParent();
                if (viewGroup == null) {
                    return;
                }
                // The chart takes the old layout's child index, so the order of its siblings stays
                // as it was.
                int n11 = viewGroup.indexOfChild((View)linearLayout);
                viewGroup.removeView((View)linearLayout);
                viewGroup.addView((View)dashboardStats.buildSeriesChart(activity, jSONArray), n11);
                return;
            }
            case 7: 
        }
        ProfileIdentityJob profileIdentityJob = this;
        DashboardStats dashboardStats = (DashboardStats)profileIdentityJob.first;
        TextView textView = (TextView)profileIdentityJob.second;
        String[] stringArray = (String[])profileIdentityJob.third;
        long[] lArray = (long[])profileIdentityJob.fourth;
        StringBuilder stringBuilder = new StringBuilder();
        // n10 must be a valid index into both the label array and the value array.
        Object object = stringArray[n10];
        try {
            // Labels are read as year-month-day with Locale.US. They are then shown as weekday,
            // day and month name in UiHelper.arabicLocale.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse((String)object);
            if (date != null) {
                Object object2;
                object = object2 = new SimpleDateFormat("EEEE d MMMM", UiHelper.arabicLocale).format(date);
            }
        }
        catch (Exception exception) {
            // an unparseable date is shown as it is
        }
        stringBuilder.append((String)object).append(" \u00b7 ");
        // metricMode 0 takes one unit suffix, 1 takes another, and any other value takes a third.
        stringBuilder.append(dashboardStats.metricMode == 0 ? UiHelper.formatNumber(lArray[n10]).concat(" \u0644.\u0633") : UiHelper.formatNumber(lArray[n10]).concat(dashboardStats.metricMode == 1 ? " \u0639\u0645\u0644\u064a\u0629" : " \u0632\u0628\u0648\u0646 \u062c\u062f\u064a\u062f"));
        textView.setText(stringBuilder.toString());
    }

    @Override
    public Object create(ComponentContainer componentContainer) {
        ProfileIdentityJob profileIdentityJob = this;
        ComponentProvider componentProvider = (ComponentProvider)profileIdentityJob.first;
        ComponentProvider componentProvider2 = (ComponentProvider)profileIdentityJob.second;
        ComponentProvider componentProvider3 = (ComponentProvider)profileIdentityJob.third;
        ComponentProvider componentProvider4 = (ComponentProvider)profileIdentityJob.fourth;
        // The four providers qualify, in order, three Executors and then one
        // ScheduledExecutorService. Reordering the fields changes which executor fills each role.
        // This method does not look at mode.
        return new AppCheckImpl((FirebaseApp)componentContainer.get(FirebaseApp.class), componentContainer.getProvider(Dependency.class), (Executor)componentContainer.getQualified(componentProvider), (Executor)componentContainer.getQualified(componentProvider2), (Executor)componentContainer.getQualified(componentProvider3), (ScheduledExecutorService)componentContainer.getQualified(componentProvider4));
    }

    @Override
    public void run() {
        // Case labels match regardless of their order, so mode 2 still reaches the spinner dialog
        // after the switch. Any mode not listed goes to onRecordLoaded.
        switch (this.mode) {
            case 5: {
                ProfileIdentityJob profileIdentityJob = this;
                MainActivity.showShamCashCard((MainActivity)profileIdentityJob.first, (String)profileIdentityJob.second, (String)profileIdentityJob.third, (byte[])profileIdentityJob.fourth);
                return;
            }
            case 4: {
                ProfileIdentityJob profileIdentityJob = this;
                MainActivity.uploadSupportImageWithMeta((MainActivity)profileIdentityJob.first, (Uri)profileIdentityJob.second, (String)profileIdentityJob.third, (String)profileIdentityJob.fourth);
                return;
            }
            case 3: {
                ProfileIdentityJob profileIdentityJob = this;
                MainActivity mainActivity = (MainActivity)profileIdentityJob.first;
                String[] stringArray = (String[])profileIdentityJob.second;
                String string3 = (String)profileIdentityJob.third;
                String string4 = (String)profileIdentityJob.fourth;
                // The string array is held in the second field but passed as the last argument.
                MainActivity.onSaveProfileIdentity(mainActivity, string3, string4, stringArray);
                return;
            }
            case 1: {
                ProfileIdentityJob profileIdentityJob = this;
                MainActivity.onRecordsLoaded((MainActivity)profileIdentityJob.first, (JSONObject[])profileIdentityJob.second, (String)profileIdentityJob.third, (JSONArray[])profileIdentityJob.fourth);
                return;
            }
            default: {
                ProfileIdentityJob profileIdentityJob = this;
                MainActivity.onRecordLoaded((MainActivity)profileIdentityJob.first, (JSONObject[])profileIdentityJob.second, (String)profileIdentityJob.third, (String)profileIdentityJob.fourth);
                return;
            }
            case 2: 
        }
        ProfileIdentityJob profileIdentityJob = this;
        MainActivity.showCampaignKindPicker((MainActivity)profileIdentityJob.first, (JSONObject[])profileIdentityJob.second, (String[])profileIdentityJob.third, (Spinner)profileIdentityJob.fourth);
    }
}
