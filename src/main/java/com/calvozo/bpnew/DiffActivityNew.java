/*
 * Shows a level chooser with three tabs, each a list of difficulty rows, and hands the chosen
 * difficulty back to the caller through setResult. getInitialTab picks which tab comes first. The
 * last selected tab tag is kept in default shared preferences under "diff_act_tab" and restored on
 * the next launch. A row click maps the list position to a difficulty through a fixed array. Some
 * rows start Levels for a result, which onActivityResult forwards to this activity's own caller;
 * others set the result at once and finish, and the Infinity tab starts Main instead. The three
 * adapters share one row layout and the same ViewHolder recycling pattern.
 */
package com.calvozo.bpnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvozo.twistedate.App;
import com.calvozo.twistedate.Levels;
import com.calvozo.twistedate.LevelProgress;
import com.calvozo.twistedate.R;
import com.calvozo.twistedate.model.GameStore;

public class DiffActivityNew extends FragmentActivity {

    private FragmentTabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is added, so this stays ahead
        // of setContentView; requesting it later makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.levelsun2);
        tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must come before any addTab, and the selected tab's fragment is placed inside the
        // R.id.realtabcontent container.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // A value of 0 puts Regular first and any other value puts Infinity first. The tags
        // "tab1", "tab2" and "tab3" stay tied to the same fragments in both orders, so a saved tag
        // selects the same list whichever order is used.
        int tab = getInitialTab();
        if (tab == 0) {
            tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getString(R.string.regular)), RegularFragment.class, null);
            tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getString(R.string.infinity_version) + " ∞"), InfinityFragment.class, null);
            tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(getString(R.string.play_time_attack)), TimeAttackFragment.class, null);
        } else {
            tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getString(R.string.infinity_version) + " ∞"), InfinityFragment.class, null);
            tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getString(R.string.regular)), RegularFragment.class, null);
            tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(getString(R.string.play_time_attack)), TimeAttackFragment.class, null);
        }

        // The empty string is the default when no tag was ever saved; in that case the first added
        // tab stays current.
        String tabId = PreferenceManager.getDefaultSharedPreferences(this).getString("diff_act_tab", "");
        if(!tabId.equals("")){
            tabHost.setCurrentTabByTag(tabId);
        }

        // The listener is installed after the saved tab is restored, so restoring does not write
        // the preference again. From here on each tab change stores the new tag, and commit writes
        // it synchronously.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId){
                PreferenceManager.getDefaultSharedPreferences(DiffActivityNew.this).edit().putString("diff_act_tab",tabId).commit();
            }
        });
    }

    /**
     * Returns 0 (Regular first) only when LevelProgress reports progress and no tab tag has been
     * saved yet; otherwise the order comes from App.instance.config.getDiffActOrder(). Example: a
     * player with progress who never switched tabs gets 0, while a player with no progress gets
     * the configured value.
     */
    private int getInitialTab(){
        return !LevelProgress.hasProgress() || !PreferenceManager.getDefaultSharedPreferences(this).getString("diff_act_tab", "").equals("")
                ? App.instance.config.getDiffActOrder() : 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null){
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
    
    /**
     * First tab: fixed difficulty sets, each with its solved count, plus an extra row when
     * unlimited play is allowed.
     */
    public static class RegularFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState){
            super.onActivityCreated(savedInstanceState);
            // The adapter is built here because getActivity() is available at this point in the
            // fragment lifecycle.
            setListAdapter(new RegularAdapter(getActivity()));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);

            Intent intent = new Intent(getActivity(), Levels.class);
            // Maps a position to a difficulty. Positions 0 to 8 give 1, 2, 3, 4, 5, 6, 7, 0 and 8,
            // following the label order novice, normal, expert, the three "2" sets, exceptional,
            // insane and master; positions 9 and 10 give -1 and -2. Example: tapping position 7,
            // the insane row, sends diff 0.
            int[] diffs = new int[]{1,2,3,4,5,6,7,0,8,-1,-2};
            int diff = diffs[position];
            // Non-negative difficulties open Levels and wait for its result. Negative ones go
            // straight back to the caller. Example: position 9, the time-attack row, gives -1, so
            // an intent carrying diff -1 becomes the result and the activity finishes without
            // starting Levels.
            if(diff != -1 && diff != -2 && diff != -3){
                intent.putExtra("diff", diff);

                // The call goes through the activity rather than the fragment, so the result lands
                // in DiffActivityNew.onActivityResult with request code 1.
                getActivity().startActivityForResult(intent, 1);
            }
            else{
                intent.putExtra("diff", diff);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }

        /**
         * Labels and subtitles are built once, when the adapter is created, so solved counts show
         * the state at that moment. The arrays are indexed by list position.
         */
        private static class RegularAdapter extends BaseAdapter {
            private LayoutInflater inflater;

            private String[] labels;
            private String[] subtitles;

            static class ViewHolder {
                TextView titleView;
                TextView subtitleView;
                TextView hintView;
            }

            public RegularAdapter(Context context) {
                inflater = LayoutInflater.from(context);

                // The order here must match the diffs array in onListItemClick and the
                // getSolvedCount arguments below; reordering one without the others sends the
                // wrong difficulty.
                labels = new String[] {
                        App.instance.getString(R.string.novice),
                        App.instance.getString(R.string.normal),
                        App.instance.getString(R.string.expert),
                        App.instance.getString(R.string.novice) + " 2",
                        App.instance.getString(R.string.normal) + " 2",
                        App.instance.getString(R.string.expert) + " 2",
                        App.instance.getString(R.string.exceptional),
                        App.instance.getString(R.string.insane),
                        App.instance.getString(R.string.master),
                        App.instance.getString(R.string.play_time_attack),
                        App.instance.getString(R.string.app_name) + " ∞"
                };
                // Each subtitle shows solved count over a fixed total: 500 for each of the first
                // six sets and 1000 for the next three. The two trailing entries are empty for the
                // rows that are not level sets. Example: with 42 levels solved in difficulty 1,
                // the first row reads "42 / 500".
                subtitles = new String[] {
                        LevelProgress.getSolvedCount(1) + " / " + 500,
                        LevelProgress.getSolvedCount(2) + " / " + 500,
                        LevelProgress.getSolvedCount(3) + " / " + 500,
                        LevelProgress.getSolvedCount(4) + " / " + 500,
                        LevelProgress.getSolvedCount(5) + " / " + 500,
                        LevelProgress.getSolvedCount(6) + " / " + 500,
                        LevelProgress.getSolvedCount(7) + " / " + 1000,
                        LevelProgress.getSolvedCount(0) + " / " + 1000,
                        LevelProgress.getSolvedCount(8) + " / " + 1000,
                        "",""
                };
            };

            public int getCount() {
                // The row at index 9 appears only when isUnlimitedAllowed is true; otherwise rows
                // 0 to 8 are shown.
                return App.instance.config.isUnlimitedAllowed() ? 10 : 9;
            }

            public Object getItem(int position) {
                // Item and id are just the position, and click handling uses the position
                // directly.
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // A new row inflates the layout and caches its three TextViews in the view tag,
                // while a recycled convertView reuses them. Every color and visibility below is
                // therefore set on each call, because a recycled row still carries the previous
                // row's settings.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row, null);

                    holder = new ViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.TextView01);
                    holder.subtitleView = (TextView) convertView.findViewById(R.id.TextView02);
                    holder.hintView = (TextView) convertView.findViewById(R.id.TextViewSmall);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.titleView.setText(labels[position]);
                // Of the shown positions 0 to 9, positions 3 to 5 (the "2" sets) get a blue title
                // and all others get green.
                if (position == 10 || position == 11) {
                    holder.titleView.setTextColor(0xffff9900);
                    holder.subtitleView.setTextColor(0xffff9900);
                } else if (position >= 3 && position <= 5) {
                    holder.titleView.setTextColor(0xff3333cc);
                } else {
                    holder.titleView.setTextColor(0xff11aa11);
                }
                holder.subtitleView.setText(subtitles[position]);
                convertView.setBackgroundColor(0xff000000);

                // The free-hints label is visible for positions 3 to 6 only when the config
                // reports a free-hint country; otherwise it is GONE. Both branches set visibility
                // because of recycling.
                if (position >= 3 && position <= 6 && App.instance.config.isFreeHintCountry()) {
                    holder.hintView.setText(R.string.free_hints);
                    holder.hintView.setTextColor(0xff999999);
                    holder.hintView.setVisibility(View.VISIBLE);
                } else {
                    holder.hintView.setVisibility(View.GONE);
                }

                holder.hintView.setText(R.string.free_hints);
                holder.hintView.setTextColor(0xff999999);
                // The subtitle color is set to dark red for every row after the branches above,
                // replacing any subtitle color set there.
                holder.subtitleView.setTextColor(0xff991111);

                return convertView;
            }
        }
    }

    /**
     * Second tab: three rows with save-slot progress, plus a never-ending row shown only when
     * GameStore has positive progress.
     */
    public static class InfinityFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState){
            super.onActivityCreated(savedInstanceState);
            setListAdapter(new InfinityAdapter(getActivity()));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);

            Intent intent = new Intent(getActivity(), Levels.class);
            // Positions 0, 1 and 2 give difficulties 0, 1 and 2, and position 3 (never-ending)
            // gives -3. Example: tapping the never-ending row returns an intent with diff -3 to
            // the caller.
            int diff = new int[]{0,1,2,-3}[position];
            if(diff != -3){
                Intent infIntent = new Intent(getActivity(), Main.class);
                infIntent.putExtra("diff", diff);
                // Main is started with startActivity, not for a result, so nothing comes back to
                // onActivityResult. Finishing without setResult leaves the caller with the default
                // canceled result.
                startActivity(infIntent);
                getActivity().finish();
            }
            else{
                intent.putExtra("diff", diff);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }

        private static class InfinityAdapter extends BaseAdapter {
            private LayoutInflater inflater;

            private String[] labels;
            private String[] subtitles;

            static class ViewHolder {
                TextView titleView;
                TextView subtitleView;
                TextView hintView;
            }

            public InfinityAdapter(Context context) {
                inflater = LayoutInflater.from(context);

                labels = new String[] {
                        App.instance.getString(R.string.novice),
                        App.instance.getString(R.string.normal),
                        App.instance.getString(R.string.expert),
                        App.instance.getString(R.string.never_ending),
                };
                // The never-ending subtitle is GameStore progress clamped to at least 0.
                subtitles = new String[] {
                        "",
                        "",
                        "",
                        "" + Math.max(GameStore.getInstance().getProgress(), 0)
                };
                // The first three subtitles are replaced with the progress of SaveSlotStore slots
                // 0, 1 and 2, one slot per row index.
                subtitles[0] = "" + new SaveSlotStore(0).getProgress();
                subtitles[1] = "" + new SaveSlotStore(1).getProgress();
                subtitles[2] = "" + new SaveSlotStore(2).getProgress();
            };

            public int getCount() {
                // The never-ending row is counted only when GameStore progress is positive, and
                // getView hides that row under the same condition.
                return GameStore.getInstance().getProgress() > 0 ? 4 : 3;
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row, null);

                    holder = new ViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.TextView01);
                    holder.subtitleView = (TextView) convertView.findViewById(R.id.TextView02);
                    holder.hintView = (TextView) convertView.findViewById(R.id.TextViewSmall);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.titleView.setText(labels[position]);
                // Positions here run from 0 to 3, so every row takes the green title branch.
                if (position == 10 || position == 11) {
                    holder.titleView.setTextColor(0xffff9900);
                    holder.subtitleView.setTextColor(0xffff9900);
                } else if (position >= 4 && position <= 6) {
                    holder.titleView.setTextColor(0xff3333cc);
                } else {
                    holder.titleView.setTextColor(0xff11aa11);
                }
                holder.subtitleView.setText(subtitles[position]);
                convertView.setBackgroundColor(0xff000000);

                // With positions capped at 3, only the never-ending row can show the free-hints
                // label, and only in a free-hint country.
                if (position >= 3 && position <= 6 && App.instance.config.isFreeHintCountry()) {
                    holder.hintView.setText(R.string.free_hints);
                    holder.hintView.setTextColor(0xff999999);
                    holder.hintView.setVisibility(View.VISIBLE);
                } else {
                    holder.hintView.setVisibility(View.GONE);
                }

                holder.hintView.setText(R.string.free_hints);
                holder.hintView.setTextColor(0xff999999);
                holder.subtitleView.setTextColor(0xff991111);

                // Uses the same progress test as getCount: when progress is not positive, the view
                // at position 3 is set GONE.
                if(position == 3 && GameStore.getInstance().getProgress() <= 0){
                    convertView.setVisibility(View.GONE);
                }

                return convertView;
            }
        }
    }

    /**
     * Third tab: three time-attack difficulties, each returned straight to the caller.
     */
    public static class TimeAttackFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState){
            super.onActivityCreated(savedInstanceState);
            setListAdapter(new TimeAttackAdapter(getActivity()));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);

            Intent intent = new Intent(getActivity(), Levels.class);
            // Positions 0 to 2 go out unchanged as "tadiff", while "diff" is fixed at -1, the
            // value the Regular tab's time-attack row also returns. The intent is only a result
            // carrier; Levels is not started from here.
            int diff = new int[]{0,1,2}[position];
            intent.putExtra("tadiff", diff);
            intent.putExtra("diff", -1);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

        private static class TimeAttackAdapter extends BaseAdapter {
            private LayoutInflater inflater;

            private String[] labels;
            private String[] subtitles;

            static class ViewHolder {
                TextView titleView;
                TextView subtitleView;
                TextView hintView;
            }

            public TimeAttackAdapter(Context context) {
                inflater = LayoutInflater.from(context);

                // Four labels and four subtitles are built, but getCount limits the list to the
                // first three.
                labels = new String[] {
                        App.instance.getString(R.string.novice),
                        App.instance.getString(R.string.normal),
                        App.instance.getString(R.string.expert),
                        App.instance.getString(R.string.never_ending),
                };
                subtitles = new String[] {
                        "",
                        "",
                        "",
                        "" + Math.max(GameStore.getInstance().getProgress(), 0)
                };
            };

            public int getCount() {
                // Always three rows, one per time-attack difficulty.
                return 3;
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row, null);

                    holder = new ViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.TextView01);
                    holder.subtitleView = (TextView) convertView.findViewById(R.id.TextView02);
                    holder.hintView = (TextView) convertView.findViewById(R.id.TextViewSmall);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.titleView.setText(labels[position]);
                if (position == 10 || position == 11) {
                    holder.titleView.setTextColor(0xffff9900);
                    holder.subtitleView.setTextColor(0xffff9900);
                } else if (position >= 4 && position <= 6) {
                    holder.titleView.setTextColor(0xff3333cc);
                } else {
                    holder.titleView.setTextColor(0xff11aa11);
                }
                holder.subtitleView.setText(subtitles[position]);
                convertView.setBackgroundColor(0xff000000);

                if (position >= 3 && position <= 6 && App.instance.config.isFreeHintCountry()) {
                    holder.hintView.setText(R.string.free_hints);
                    holder.hintView.setTextColor(0xff999999);
                    holder.hintView.setVisibility(View.VISIBLE);
                } else {
                    holder.hintView.setVisibility(View.GONE);
                }

                holder.hintView.setText(R.string.free_hints);
                holder.hintView.setTextColor(0xff999999);
                holder.subtitleView.setTextColor(0xff991111);

                if(position == 3 && GameStore.getInstance().getProgress() <= 0){
                    convertView.setVisibility(View.GONE);
                }

                return convertView;
            }
        }
    }
}
