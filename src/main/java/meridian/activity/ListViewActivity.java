/*
 * Hosts a ListViewFragment as the whole content view and finishes when a "meridian.AppClosed"
 * broadcast arrives. The receiver is registered in onCreate and removed in onDestroy, so each
 * instance listens only while it exists. createIntent packages a list's JSON and a section index
 * for launching it.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import meridian.model.ListInfo;
import meridian.model.ListSection;

public class ListViewActivity extends FragmentActivity {
    
    /**
     * Stays null after the activity is recreated, because the fragment manager then restores the
     * fragment instead of this code creating it.
     */
    private ListViewFragment listFragment;
    
    private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
       @Override
        public void onReceive (Context context, Intent intent) {
           finish();
       };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start adds the fragment; on recreation the fragment manager restores it,
        // and adding again would stack a second copy.
        if (savedInstanceState == null) {
            listFragment = new ListViewFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, listFragment).commit();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("meridian.AppClosed");
        // Registered on every create, so the matching unregister in onDestroy is needed to avoid
        // leaking the receiver.
        registerReceiver(appClosedReceiver, intentFilter);
    }

    public static Intent createIntent(Context context, ListInfo list, int listIndex) {
        Intent intent = null;
        
        // Returns null for a missing list or an index outside 0 to size-1; with three sections,
        // index 3 yields null.
        if (list != null && list.sections != null && list.sections.size() > listIndex && listIndex >= 0) {
            ListSection section = list.sections.get(listIndex);
            
            intent = new Intent(context, ListViewActivity.class)
                    .putExtra("meridian.ListInfo", list.json.toString())
                    .putExtra("meridian.ListSection", listIndex)
                    .putExtra("meridian.ListTitle", section.getTitle());
        }
        
        return intent;
    }
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(appClosedReceiver);
        super.onDestroy();
    }
}
