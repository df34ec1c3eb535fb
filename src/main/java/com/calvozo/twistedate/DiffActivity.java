/*
 * Lists play modes with their solved counts, and a tap maps the row position through diffs to a
 * mode code. Codes of zero or more open Levels for a result; negative codes go straight back to
 * the caller, and any result Levels returns with data is passed back too. A purchase result with
 * request code 1001 is checked with Purchases.verifyPurchase, sets the matching unlock flag and
 * opens Levels at code 7 or 8. The billing service is bound in onCreate and unbound in onDestroy.
 */
package com.calvozo.twistedate;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.calvozo.twistedate.model.GameStore;

import org.json.JSONException;
import org.json.JSONObject;

public class DiffActivity extends ListActivity {
    /**
     * Set and cleared by billingConnection; it is null until the binding connects.
     */
    IInAppBillingService billingService;

    /**
     * Static so the static adapter can read them; entry i lines up with diffs[i] in
     * onListItemClick, and both arrays hold 12 entries.
     */
    private static String[] itemTitles;
    private static String[] itemSubtitles;
    private Handler handler;

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            billingService = IInAppBillingService.Stub.asInterface(binder);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        itemTitles = new String[] {getString(R.string.novice), getString(R.string.normal), getString(R.string.expert), getString(R.string.never_ending),
                getString(R.string.novice) + " 2", getString(R.string.normal) + " 2", getString(R.string.expert) + " 2",
                getString(R.string.exceptional), getString(R.string.insane), getString(R.string.master), getString(R.string.play_time_attack), getString(R.string.app_name) + " \u221E"
        };
        // Position 3 shows GameStore progress with negatives shown as 0, and positions 10 and 11
        // have no subtitle; these counts are built only when onCreate runs.
        itemSubtitles = new String[] {LevelProgress.getSolvedCount(1) + " / 500", LevelProgress.getSolvedCount(2) + " / 500",
                LevelProgress.getSolvedCount(3) + " / 500", "" + (Math.max(GameStore.getInstance().getProgress(), 0)), LevelProgress.getSolvedCount(4) + " / 500",
                LevelProgress.getSolvedCount(5) + " / 500", LevelProgress.getSolvedCount(6) + " / 500",
                LevelProgress.getSolvedCount(7) + " / 1000", LevelProgress.getSolvedCount(0) + " / 1000", LevelProgress.getSolvedCount(8) + " / 1000", "", ""};
        setListAdapter(new DiffAdapter(this));
        // Binds by action and by the "com.android.vending" package; BIND_AUTO_CREATE starts the
        // service if it is not running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final Intent i = new Intent(this, Levels.class);
        // Negative values are modes handled by the caller instead of the level list
        final int[] diffs = new int[] {1, 2, 3, -3,
                4, 5, 6, 7, 0, 8, -1, -2
        };
        // For example, position 8 gives 0, position 3 gives -3 and position 11 gives -2.
        final int diff = diffs[position];

        // Codes -1, -2 and -3 go back to the caller through setResult instead of into Levels.
        if (diff == -1 || diff == -2 || diff == -3) {
            i.putExtra("diff", diff);
            setResult(RESULT_OK, i);
            finish();
        } else {
            i.putExtra("diff", diff);
            startActivityForResult(i, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK purchase that passes verification opens Levels.
        if (requestCode == 1001) {
            int responseCode = (int)data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == RESULT_OK) {
                String data1 = data.getStringExtra("INAPP_PURCHASE_DATA");
                boolean verified = Purchases.verifyPurchase(data1, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                if (verified) {
                    // Stays 7 if the purchase JSON fails to parse, and in that case no unlock flag
                    // is set.
                    int diff = 7;
                    try {
                        JSONObject purchaseData = new JSONObject(data1);
                        String id = purchaseData.getString("productId");
                        // "hardest" unlocks code 8; any other product ID unlocks code 7.
                        if (id.equals("hardest")) {
                            App.instance.hardestUnlocked = true;
                            diff = 8;
                        } else {
                            diff = 7;
                            App.instance.hardUnlocked = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final Intent i = new Intent(this, Levels.class);
                    i.putExtra("diff", diff);
                    startActivityForResult(i, 1);
                }
            }
        } else if (data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private static class DiffAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DiffAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row 11, the mode with code -2, is shown only when the config allows it.
            return App.instance.config.isUnlimitedAllowed() ? 12 : 11;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // The holder lets a recycled row skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row, null);

                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.TextView01);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.TextView02);
                holder.smallView = (TextView) convertView.findViewById(R.id.TextViewSmall);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(itemTitles[position]);
            // Rows 10 and 11 are orange, rows 4 to 6 blue and the rest green; the subtitle color
            // set at the end replaces the orange.
            if (position == 10 || position == 11) {
                holder.titleView.setTextColor(0xffff9900);
                holder.subtitleView.setTextColor(0xffff9900);
            } else if (position >= 4 && position <= 6) {
                holder.titleView.setTextColor(0xff3333cc);
            } else {
                holder.titleView.setTextColor(0xff11aa11);
            }
            holder.subtitleView.setText(itemSubtitles[position]);

            convertView.setBackgroundColor(0xff000000);

            // The free-hints label is visible only for rows 3 to 6 in free-hint countries; the
            // text and color set after this block do not change visibility.
            if (position >= 3 && position <= 6 && App.instance.config.isFreeHintCountry()) {
                holder.smallView.setText(R.string.free_hints);
                holder.smallView.setTextColor(0xff999999);
                holder.smallView.setVisibility(View.VISIBLE);
            } else {
                holder.smallView.setVisibility(View.GONE);
            }
            holder.smallView.setText(R.string.free_hints);
            holder.smallView.setTextColor(0xff999999);
            holder.subtitleView.setTextColor(0xff991111);
            return convertView;
        }

        static class ViewHolder {
            TextView titleView;
            TextView subtitleView;
            TextView smallView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingConnection != null) {
            unbindService(billingConnection);
        }
    }
}
