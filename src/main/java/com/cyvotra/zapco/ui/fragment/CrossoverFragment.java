/*
 * Shows the crossover settings of the shared profile as up to four CrossoverView items, each
 * covering a pair of channels (0/1, 2/3, 4/5, 6/7), and sends the matching commands through
 * SendManager. When the activity is created, listeners are attached and the current crossover of
 * every shown pair is sent. Each resume reloads the profile and redraws the views. Edits coming
 * from a view update the profile and send a high-pass or low-pass command, to every linked channel
 * if the changed one is in the debug list. The EditText being edited is tracked so its value is
 * handed back to its view when the keyboard hides, focus moves, or the fragment pauses.
 */
package com.cyvotra.zapco.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.entity.AppInfo;
import com.cyvotra.zapco.entity.Channel;
import com.cyvotra.zapco.entity.Crossover;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.view.CrossoverView;
import com.cyvotra.zapco.utils.LogUtil;

public class CrossoverFragment extends BaseFragment {

    /**
     * Clicks on this container and on the items close the keyboard and commit any pending
     * frequency edit.
     */
    private View crossoverBody;
    private CrossoverView crossoverChItem1;
    private CrossoverView crossoverChItem2;
    private CrossoverView crossoverChItem3;
    private CrossoverView crossoverChItem4;
    /**
     * Points at the application's profile; it is fetched again on every resume so the views
     * reflect the current object.
     */
    private Profile profile;
    /**
     * Assigned only in initValue, so the change listener depends on initValue having run before
     * any edit arrives.
     */
    private SendManager sendManager;
    /**
     * The frequency field last clicked; its tag holds a number that encodes which view it belongs
     * to and which field it is.
     */
    private EditText currEditText;

    private AppInfo appInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_crossover, container, false);
        TAG = CrossoverFragment.class.getSimpleName();
        initView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initEvent();
        initValue();
    }

    private void initView() {
        profile = GsoundApplication.get().profile;
        appInfo = GsoundApplication.get().getAppInfo();

        crossoverBody = rootView.findViewById(R.id.crossoverBody);
        crossoverChItem1 = (CrossoverView) rootView.findViewById(R.id.crossoverChItem1);
        crossoverChItem2 = (CrossoverView) rootView.findViewById(R.id.crossoverChItem2);
        crossoverChItem3 = (CrossoverView) rootView.findViewById(R.id.crossoverChItem3);
        crossoverChItem4 = (CrossoverView) rootView.findViewById(R.id.crossoverChItem4);
        // A six-channel device has only channels 0 to 5, so the fourth pair (6/7) is hidden and
        // skipped everywhere else.
        crossoverChItem4.setVisibility(appInfo.isSixChannelDevice()? View.GONE:View.VISIBLE);
    }

    private void initEvent() {
        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        crossoverChItem1.setOnCrossoverChangeListener(crossoverChangeListener);
        crossoverChItem2.setOnCrossoverChangeListener(crossoverChangeListener);
        crossoverChItem3.setOnCrossoverChangeListener(crossoverChangeListener);
        crossoverChItem4.setOnCrossoverChangeListener(crossoverChangeListener);

        crossoverBody.setOnClickListener(onClickListener);
        crossoverChItem1.setOnClickListener(onClickListener);
        crossoverChItem2.setOnClickListener(onClickListener);
        crossoverChItem3.setOnClickListener(onClickListener);
        crossoverChItem4.setOnClickListener(onClickListener);
    }

    /**
     * Runs after initEvent and before the first onResume, pushing each pair's stored crossover out
     * through its view so the device matches the profile.
     */
    private void initValue() {
        sendManager=SendManager.get();
        crossoverChItem1.sendCrossoverCmd(0,profile.channels[0].crossover,1,profile.channels[1].crossover);
        crossoverChItem2.sendCrossoverCmd(2,profile.channels[2].crossover,3,profile.channels[3].crossover);
        crossoverChItem3.sendCrossoverCmd(4,profile.channels[4].crossover,5,profile.channels[5].crossover);
        if (!appInfo.isSixChannelDevice()) {
            crossoverChItem4.sendCrossoverCmd(6,profile.channels[6].crossover,7,profile.channels[7].crossover);
        }
    }

    /**
     * Only redraws the views from the profile without sending anything; called from onResume.
     */
    private void initCrossoverView() {
        crossoverChItem1.setCrossover(0,profile.channels[0].crossover,1,profile.channels[1].crossover);
        crossoverChItem2.setCrossover(2,profile.channels[2].crossover,3,profile.channels[3].crossover);
        crossoverChItem3.setCrossover(4,profile.channels[4].crossover,5,profile.channels[5].crossover);
        if (!appInfo.isSixChannelDevice()) {
            crossoverChItem4.setCrossover(6,profile.channels[6].crossover,7,profile.channels[7].crossover);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSoftKeyBoardHide();
            hideSoftKeyBoard();
        }
    };

    private CrossoverView.OnCrossoverChangeListener crossoverChangeListener = new CrossoverView.OnCrossoverChangeListener() {
        @Override
        public void hpLpChanged(int ch, boolean isHp, Crossover crossover) {
            // A linked edit copies only the changed half (HP or LP frequency, slope and type) into
            // each debug channel, including ch itself. Each channel keeps its own bypass flag, and
            // one command is sent per channel; onResume then redraws all views from the profile.
            if (isInDebugCh(ch)) {
                for (Integer chInt : GsoundApplication.get().debugList) {
                    Channel channel=profile.channels[chInt];
                    byte[] bytes;
                    if (isHp) {
                        channel.crossover.setHPFs(crossover.getHPFs());
                        channel.crossover.setHPSlope(crossover.getHPSlope());
                        channel.crossover.setHpType(crossover.getHPType());
                        bytes=commandManager.getHpfCmd(chInt,channel.crossover.getHPBypass(),channel.crossover.getHPFs(),channel.crossover.getHPSlope(),channel.crossover.getHPType());
                    }else {
                        channel.crossover.setLPSlope(crossover.getLPSlope());
                        channel.crossover.setLpType(crossover.getLPType());
                        channel.crossover.setLPFs(crossover.getLPFs());
                        bytes=commandManager.getLpfCmd(chInt,channel.crossover.getLPBypass(),channel.crossover.getLPFs(),channel.crossover.getLPSlope(),channel.crossover.getLPType());
                    }
                    profile.channels[chInt] = channel;
                    sendManager.sendValue(bytes);
                }
                onResume();
            } else {
                // The channel takes the view's Crossover object itself, so later changes to that
                // object are seen through the profile too.
                Channel channel = profile.channels[ch];
                channel.crossover = crossover;
                profile.channels[ch] = channel;
                byte[] bytes;
                if (isHp) {
                    bytes=commandManager.getHpfCmd(ch,crossover.getHPBypass(),crossover.getHPFs(),crossover.getHPSlope(),crossover.getHPType());
                }else {
                    bytes=commandManager.getLpfCmd(ch,crossover.getLPBypass(),crossover.getLPFs(),crossover.getLPSlope(),crossover.getLPType());
                }
                sendManager.sendValue(bytes);
            }
        }

        @Override
        public void hpLpFreqClick(EditText et) {
            // When the user moves to a different field, the previous one is committed first. Tags
            // are compared by reference, not by value.
            if (currEditText!=null && et.getTag()!=currEditText.getTag()) {
                String str=currEditText.getTag().toString();
                int index=-1;
                if (!TextUtils.isEmpty(str)) {
                    index=Integer.valueOf(str);
                }
                // The tag splits into a view index and a field index. Tag "6" gives itemIndex 1
                // and fsIndex 2, so crossoverChItem2 gets field 2. An empty tag gives -1, which
                // yields itemIndex 0 and fsIndex -1 under Java's truncating division.
                int fsIndex=index%4;
                int itemIndex=index/4;
                switch (itemIndex) {
                    case 0:
                        crossoverChItem1.onSoftKeyBoardHide(fsIndex,currEditText);
                        break;
                    case 1:
                        crossoverChItem2.onSoftKeyBoardHide(fsIndex,currEditText);
                        break;
                    case 2:
                        crossoverChItem3.onSoftKeyBoardHide(fsIndex,currEditText);
                        break;
                    case 3:
                        crossoverChItem4.onSoftKeyBoardHide(fsIndex,currEditText);
                        break;
                    default:
                        break;
                }
            }
            currEditText=et;
        }

        @Override
        public void channelClick(int ch) {
            LogUtil.d(TAG,"选择了通道:"+ch);
            // Only records the selected channel in the shared profile; nothing is sent here.
            profile.currChannel=ch;
        }
    };

    /**
     * Linking needs at least two entries in the debug list. A list holding a single channel counts
     * as unlinked, even if that channel is ch. The Integer is unboxed before the comparison.
     */
    private boolean isInDebugCh(int ch) {
        if (GsoundApplication.get().debugList.size()>1) {
            for (Integer debugCh : GsoundApplication.get().debugList) {
                if (debugCh==ch) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        profile = GsoundApplication.get().profile;
        initCrossoverView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Commits a frequency value still being typed before the fragment leaves the screen.
        onSoftKeyBoardHide();
    }

    @Override
    public void onSoftKeyBoardOpen() {
        // Uses the same tag decoding as hpLpFreqClick. Only the owning view selects its text; a
        // value outside 0 to 15 matches no case and does nothing.
        int index=-1;
        if (currEditText!=null) {
            String str=currEditText.getTag().toString();
            if (!TextUtils.isEmpty(str)) {
                index=Integer.valueOf(str);
            }
            int itemIndex=index/4;
            switch (itemIndex) {
                case 0:
                    crossoverChItem1.setSelectAllText();
                    break;
                case 1:
                    crossoverChItem2.setSelectAllText();
                    break;
                case 2:
                    crossoverChItem3.setSelectAllText();
                    break;
                case 3:
                    crossoverChItem4.setSelectAllText();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSoftKeyBoardHide() {
        int index=-1;
        // With a current field, only its owning view commits the value, at the decoded field
        // index.
        if (currEditText!=null) {
            String str=currEditText.getTag().toString();
            if (!TextUtils.isEmpty(str)) {
                index=Integer.valueOf(str);
            }
            int itemIndex=index/4;
            int fsIndex=index%4;
            LogUtil.d(TAG,"onSoftKeyBoardHide index="+index+",itemIndex="+itemIndex+",fsIndex="+fsIndex);
            switch (itemIndex) {
                case 0:
                    crossoverChItem1.onSoftKeyBoardHide(fsIndex,currEditText);
                    break;
                case 1:
                    crossoverChItem2.onSoftKeyBoardHide(fsIndex,currEditText);
                    break;
                case 2:
                    crossoverChItem3.onSoftKeyBoardHide(fsIndex,currEditText);
                    break;
                case 3:
                    crossoverChItem4.onSoftKeyBoardHide(fsIndex,currEditText);
                    break;
                default:
                    break;
            }
        }else{
            // With no field yet clicked, every shown view is told to hide with index -1 and a null
            // EditText. The fourth view is skipped on six-channel devices.
            crossoverChItem1.onSoftKeyBoardHide(index,currEditText);
            crossoverChItem2.onSoftKeyBoardHide(index,currEditText);
            crossoverChItem3.onSoftKeyBoardHide(index,currEditText);
            if (!appInfo.isSixChannelDevice()) {
                crossoverChItem4.onSoftKeyBoardHide(index,currEditText);
            }
        }
    }
}
