/*
 * Shows a checkable list of alert categories, remembers which are picked, and sends each new
 * choice to the server. The category names come from the arguments set by newInstance, and the
 * last picked set, kept in default shared preferences under PREF_TARGETS, pre-checks the rows.
 * Each tap rebuilds the picked list from the list view, saves it and posts it with the app id and
 * push token. The hosting activity must implement WebService.Listener, since it is cast to one and
 * receives the reply.
 */
package com.sydavia.asimobile.fragments.targetedalert;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sydavia.asimobile.Config;
import com.sydavia.asimobile.R;
import com.sydavia.asimobile.WebService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

public class TargetedAlertFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "TargetedAlertFragment";
    private static final String PREF_TARGETS = "targeted_alerts";

    private ArrayList<String> mTargets;
    private ListView mListView;

    public static TargetedAlertFragment newInstance(String appId, ArrayList<String> targets) {
        TargetedAlertFragment fragment = new TargetedAlertFragment();
        Bundle args = new Bundle();
        args.putString("appId", appId);
        args.putStringArrayList("targets", targets);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTargets = getArguments().getStringArrayList("targets");
        // On first use the default empty set leaves every row unchecked.
        Set<String> chosen = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getStringSet(PREF_TARGETS, new HashSet<String>());

        mListView = new ListView(getActivity());
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, mTargets));
        // Rows are matched by name, so a stored name missing from mTargets is ignored; e.g. stored
        // {"News"} with targets ["Sport","News"] checks only row 1.
        for (int i = 0; i < mTargets.size(); i++)
            mListView.setItemChecked(i, chosen.contains(mTargets.get(i)));
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The whole checked state is read instead of toggling just the tapped row, so the saved
        // set mirrors what the list shows.
        ArrayList<String> chosen = new ArrayList<String>();
        for (int i = 0; i < mTargets.size(); i++)
            if (mListView.isItemChecked(i))
                chosen.add(mTargets.get(i));

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putStringSet(PREF_TARGETS, new HashSet<String>(chosen)).commit();

        // the activity takes the answer (MainActivity.onData)
        WebService webService = new WebService(getActivity(), getString(R.string.sydavia_update_alert_settings),
                (WebService.Listener) getActivity(), WebService.HttpMethod.POST, WebService.RequestCode.UpdateAlertSettings);
        // categories is a comma-joined list in target order, e.g. "Sport,News", and an empty
        // string when nothing is checked.
        webService.execute(
                new BasicNameValuePair("applicationId", getArguments().getString("appId")),
                new BasicNameValuePair("deviceId", Config.gcm_token),
                new BasicNameValuePair("categories", TextUtils.join(",", chosen))
        );
    }
}
