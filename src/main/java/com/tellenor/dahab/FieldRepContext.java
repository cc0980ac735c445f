/*
 * Holds the field-rep screen's state: the loaded rep records, the chosen target, and the search
 * text and results. Each action first updates these fields and then calls host.openDashboard.
 * reload also queues two FieldRepTask jobs on the activity's executor, and confirmDelete leaves
 * the delete itself to OfferLimitListener.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/** حالة المندوب المختار وإجراءاته: تأكيد حذفه وإعادة تحميل بياناته. */
public final class FieldRepContext {
    public final FieldRepController loader;
    public final ActivityBridge host;

    public String query = "", targetId = "", targetType = "", status = "";
    public JSONArray records;
    public JSONObject selected, pending;
    public boolean busy = false;
    /** بحث المندوبين: النص والحقل المبحوث فيه ونتائجه. */
    public String searchText = "", searchScope = "";
    public JSONArray searchResults;
    public String searchError;

    public FieldRepContext(ActivityBridge host) {
        this.host = host;
        this.loader = new FieldRepController(host);
    }

    /** يفتح حوار تأكيد حذف المندوب؛ يُعرض الاسم إن وُجد وإلا الرمز. */
    public final void confirmDelete(String code, String name) {
        MainActivity a = host.activity;
        // A blank or whitespace-only name falls back to the code: name "  " with code "R12" shows
        // "R12 (R12)".
        String label = name != null && !name.trim().isEmpty() ? name.trim() : code;
        // Only the positive button deletes, through OfferLimitListener with mode 0. The negative
        // button has no listener and just closes.
        new AlertDialog.Builder(a).setTitle("حذف المندوب")
                .setMessage("حذف المندوب " + label + " (" + code + ")؟ يُحذف حساب دخوله بالرمز "
                        + "وسجلّه، وتُزال نسبة منشآته إليه. حسابه الشخصي برقمه (إن وُجد) يبقى. "
                        + "لا يمكن التراجع.")
                .setPositiveButton("حذف", new OfferLimitListener(this, code, a, 0))
                .setNegativeButton("إلغاء", null).show();
    }

    /** يختار المندوب المستهدف ويصفّر الاختيار السابق، ثم يحمّل بياناته في الخلفية. */
    public final void reload(String id, String type) {
        this.targetId = id;
        this.targetType = type;
        // These are cleared before loading so that nothing from the previous target stays while
        // the new data loads.
        selected = null;
        status = "";
        pending = null;
        loader.internalVisitOutcomeFilter = "all";
        ActivityBridge a = (ActivityBridge) host;
        a.openDashboard();
        // Two tasks for the same id are queued, mode 1 first and then mode 0. Whether they also
        // finish in that order depends on the executor.
        a.activity.executor.execute(new FieldRepTask(this, id, 1));
        a.activity.executor.execute(new FieldRepTask(this, id, 0));
    }

    /** يبحث في قائمة المندوبين المحمّلة؛ الحقل الفارغ يعني الاسم أو الرمز. */
    public final void search(String text, String scope) {
        searchText = text;
        searchScope = scope;
        searchResults = null;
        searchError = null;
        // The needle is trimmed and lowercased with the default locale, and each haystack is
        // lowercased too, so matching ignores case.
        String needle = text.trim().toLowerCase();
        // Three outcomes: no records gives an error and null results, an empty needle gives null
        // results with no error, and a real search gives an array that may be empty.
        if (records == null) {
            searchError = "تعذّر تحميل المندوبين.";
        } else if (!needle.isEmpty()) {
            searchResults = new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                JSONObject rep = records.optJSONObject(i);
                if (rep == null) continue;
                // An empty scope joins name and code with a space, so "ali r1" matches a rep named
                // Ali with code R1. A named scope reads only that field, and a missing field
                // yields "", which matches nothing.
                String haystack = scope.isEmpty() ? rep.optString("name") + " " + rep.optString("code") : rep.optString(scope);
                if (haystack.toLowerCase().contains(needle)) searchResults.put(rep);
            }
        }
        host.openDashboard();
    }
}
