/*
 * Shows a fixed list of scene slots under a header row, marks each slot as saved or not saved from
 * profile.sceneState, and opens a saved slot on the connected device. Tapping a saved slot while
 * the send manager reports a handshake shows a progress dialog and sends a switch-scene command,
 * then requests the current profile 300 ms later. A broadcast receiver, registered in initValue
 * and unregistered in onDestroy, closes the dialog. On a profile update it reloads the
 * application's profile and stores the opened slot as its scene; on an open-scene exception it
 * shows a failure toast. openPosition carries the slot index from the tap to that broadcast.
 */
package com.cyvotra.zapco.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.ToastUtil;

public class OpenSceneFragment extends BaseFragment {
    private final String TAG = OpenSceneFragment.class.getSimpleName();
    /**
     * Builds the switch-scene and read-profile commands that sendManager transmits.
     */
    protected DspCommandManager commandManager = new DspCommandManager();
    private ListViewCompat profileList;
    private SceneListAdapter adapter;
    private Profile profile;
    private int openPosition;
    private SendManager sendManager;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_open_scene, container, false);
        profileList = (ListViewCompat) rootView.findViewById(R.id.profile_burn_list);
        // Reuses the row layout so the header's title and status columns line up with the slot
        // rows.
        View headerView = inflater.inflate(R.layout.item_profile_burn, null);
        ((TextView) headerView.findViewById(R.id.profile_title)).setText(R.string.profile_burn_list_header_title);
        ((TextView) headerView.findViewById(R.id.profile_status)).setText(R.string.profile_burn_list_header_status);
        // A reference to the application's profile; the update broadcast replaces it with the
        // reloaded one.
        profile = GsoundApplication.get().profile;
        // Added before setAdapter, because older ListView versions accept header views only before
        // an adapter is set.
        profileList.addHeaderView(headerView);
        adapter = new SceneListAdapter();
        profileList.setAdapter(adapter);
        profileList.setOnItemClickListener(listener);


        // Registers the broadcast receiver; onDestroy must unregister it.
        initValue();
        initEvent();


        return rootView;
    }

    private void initValue() {
        sendManager = SendManager.get();
        progressDialog = new ProgressDialog(getActivity());
        // Back presses cannot dismiss the dialog, so only one of the two broadcasts closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.open_scene_progress));

        IntentFilter intent = new IntentFilter();
        intent.addAction(Common.ACTION_PROFILE_UPDATE);
        intent.addAction(Common.ACTION_OPEN_SCENE_EXCEPTION);
        getActivity().registerReceiver(receiveDataReceiver, intent);
    }

    private void initEvent() {
        ImageView backBtn = (ImageView) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position 0 is the header row
            if (position > 0 && profile.sceneState[position - 1] > 0) {
                // Example: tapping the third slot row (list position 3) checks sceneState[2] and
                // opens slot 2; slots whose state is 0 are ignored.
                openScene(position - 1);
            }
        }
    };

    private void openScene(int position) {
        LogUtil.d(TAG, "openScene position=" + position);
        // Without a completed handshake the tap is silently ignored and no dialog appears.
        if (sendManager.handShake) {
            // Stored before sending so the receiver knows which slot to record when the profile
            // update arrives.
            openPosition = position;
            progressDialog.show();
            sendManager.sendNeedReturn(commandManager.genSwitchSceneCommand(position), SendManager.TYPE_NORMAL_COMMEND);
            // The read request is queued 300 ms after the switch command, without blocking the
            // calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendManager.sendNeedReturn(commandManager.getReadCurrentProfilesCmd(), SendManager.TYPE_OPEN_SCENE);
                }
            }, 300);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiveDataReceiver);
    }

    private BroadcastReceiver receiveDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Common.ACTION_PROFILE_UPDATE)) {
                progressDialog.dismiss();
                profile = GsoundApplication.get().profile;
                // Writes the opened slot into the profile object held by the application, so any
                // code reading that profile sees the new scene.
                profile.scene = openPosition;
                LogUtil.d(TAG, "打开场景成功,profile.scene=" + openPosition);
            } else if (action.equals(Common.ACTION_OPEN_SCENE_EXCEPTION)) {
                progressDialog.dismiss();
                ToastUtil.ToastLong(getActivity(), R.string.open_scene_failed);
            }
        }
    };

    private class SceneListAdapter extends BaseAdapter {
        /**
         * Read when the adapter is constructed, which calls getResources, so the adapter may only
         * be created while the fragment is attached, as it is in onCreateView.
         */
        String[] profileList = getResources().getStringArray(R.array.profile_burn_list);

        @Override
        public int getCount() {
            return profileList.length;
        }

        @Override
        public Object getItem(int position) {
            return profileList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProfileBurnViewHolder viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_profile_burn, parent, false);
                viewHolder = new ProfileBurnViewHolder();
            } else {
                viewHolder = (ProfileBurnViewHolder) convertView.getTag();
            }
            viewHolder.profileTitle = (TextView) convertView.findViewById(R.id.profile_title);
            viewHolder.profileStatus = (TextView) convertView.findViewById(R.id.profile_status);
            viewHolder.profileTitle.setText(profileList[position]);
            // Positions here exclude the header because ListView wraps the adapter, so they index
            // sceneState directly; 0 means not saved and any other value means saved. sceneState
            // must have at least as many entries as the string array.
            viewHolder.profileStatus.setText(profile.sceneState[position] == 0 ? R.string.profile_burn_status_not_saved : R.string.profile_burn_status_saved);

            convertView.setTag(viewHolder);
            return convertView;
        }
    }

    private class ProfileBurnViewHolder {
        TextView profileTitle;
        TextView profileStatus;
    }
}
