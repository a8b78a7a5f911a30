/*
 * Shows a pop-up picker of three linked wheels that chooses the output assigned to one channel.
 * show stores the channel and every channel's current output, turns that channel's output number
 * into first and second wheel positions, then rebuilds the second and third wheels; scrolling the
 * first or second wheel rebuilds the wheels after it. The third wheel lists one DSPConstants
 * group, minus outputs that clash with other channels. OK reports the pick through the listener
 * and hides the view; cancel and a tap on the container only hide it.
 */
package com.cyvotra.zapco.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.view.wheelview.AbstractWheel;
import com.cyvotra.zapco.view.wheelview.ArrayWheelAdapter;
import com.cyvotra.zapco.view.wheelview.ListWheelAdapter;
import com.cyvotra.zapco.view.wheelview.OnWheelChangedListener;
import com.cyvotra.zapco.view.wheelview.WheelVerticalView;

import java.util.ArrayList;
import java.util.List;

public class SelectOutputNameView extends FrameLayout {

    // region 变量定义

    private String TAG = SelectOutputNameView.class.getSimpleName();

    private Context mContext;

    //选择左通道，右通道，中置，超低音
    private WheelVerticalView outputNameOneWheel;

    /**
     * -1 in onePos, twoPos and threePos means no item is chosen on that wheel; threePos also
     * indexes finalOutputs.
     */
    private int onePos = -1;
    //选择前/后/前左/前右/后左/后右
    private WheelVerticalView outputNameTwoWheel;

    private int twoPos = -1;
    //选择Tweeter/Mid
    private WheelVerticalView outputNameThreeWheel;

    private int threePos = -1;

    /**
     * Groups by index, filled in initValue: 0 emptyOutputs, 1 frontLeft, 2 frontRight, 3 rearLeft,
     * 4 rearRight, 5 sub, 6 center; updateThreeWheelData picks the index from onePos and twoPos.
     */
    private List<int[]> allOutputList = new ArrayList<>();

    private List<String> outputNameTwoList = new ArrayList<>();

    private List<String> outputNameThreeList = new ArrayList<>();

    /**
     * Display names indexed by output number, so it needs an entry for every number the groups
     * contain.
     */
    private String[] outputNameArray;

    private String[] outputNameOneArray;

    /**
     * Copied into the second wheel only when the first wheel is at 1 or 2.
     */
    private String[] outputNameTwoArray;

    /**
     * Set by show and read by updateOutputList: the channel being edited and each channel's
     * current output, indexed by channel.
     */
    private int currChannel;
    private int[] currOutputs;

    /**
     * selectOutput receives the channel passed to show and an output number, either taken from
     * finalOutputs or 0.
     */
    public static interface OnOutputChangedListener{
        public void selectOutput(int channel, int position);
    }

    private OnOutputChangedListener onOutputChangedListener;

    public void setOnOutputChangedListener(OnOutputChangedListener onOutputChangedListener){
        this.onOutputChangedListener=onOutputChangedListener;
    }

    /**
     * Output numbers lined up one for one with the third wheel's items; only the first list-size
     * entries are filled, and the rest stay 0.
     */
    private int[] finalOutputs;

    private ArrayWheelAdapter<String> oneWheelAdapter;

    private ListWheelAdapter<String>twoWheelAdapter;

    private ListWheelAdapter<String>threeWheelAdapter;

    // endregion

    // region 构造函数

    public SelectOutputNameView(Context context) {
        super(context);
        initView(context);
    }

    public SelectOutputNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SelectOutputNameView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    // endregion

    private void initView(Context context){

        mContext=context;

        inflate(mContext, R.layout.view_select_date, this);

        // Starts GONE; only show makes it visible.
        this.hide();

        outputNameOneWheel = (WheelVerticalView) findViewById(R.id.outputNameOneWheel);
        outputNameTwoWheel = (WheelVerticalView) findViewById(R.id.outputNameTwoWheel);
        outputNameThreeWheel = (WheelVerticalView) findViewById(R.id.outputNameThreeWheel);

        View okView = findViewById(R.id.ok);
        okView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                LogUtil.d(TAG,"one="+onePos+",two="+twoPos+",threePos="+threePos);

                if(onOutputChangedListener!=null){
                    // With no third-wheel item, a first wheel above 0 closes without reporting,
                    // while 0 or -1 reports output 0. With no listener the view only hides.
                    if(threePos==-1){
                        if(onePos>0){
                            hide();
                        }else {
                            onOutputChangedListener.selectOutput(currChannel,0);
                        }
                    }else {
                        // The third wheel's items line up with finalOutputs, so this is the output
                        // number of the shown item.
                        onOutputChangedListener.selectOutput(currChannel,finalOutputs[threePos]);
                    }
                }
                hide();
            }
        });
        View cancelView = findViewById(R.id.cancel);
        cancelView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });
        findViewById(R.id.container).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });

        // initValue must run first: it loads the arrays and creates the second and third adapters
        // that the wheel setups use.
        initValue();
        initOutputNameOneWheel();
        initOutputNameTwoWheel();
        initOutputNameThreeWheel();

    }

    private void initValue(){
        outputNameArray = getResources().getStringArray(R.array.output_name_array);
        outputNameOneArray = getResources().getStringArray(R.array.output_name_one_array);
        outputNameTwoArray = getResources().getStringArray(R.array.output_name_two_array);

        allOutputList.add(DSPConstants.emptyOutputs);
        allOutputList.add(DSPConstants.frontLeftOutputs);
        allOutputList.add(DSPConstants.frontRightOutputs);
        allOutputList.add(DSPConstants.rearLeftOutputs);
        allOutputList.add(DSPConstants.rearRightOutputs);
        allOutputList.add(DSPConstants.subOutputs);
        allOutputList.add(DSPConstants.centerOutputs);

        twoWheelAdapter=new ListWheelAdapter<>(mContext);
        threeWheelAdapter=new ListWheelAdapter<>(mContext);
    }

    private void initOutputNameOneWheel(){
        oneWheelAdapter = new ArrayWheelAdapter<String>(mContext, outputNameOneArray);
        oneWheelAdapter.setItemResource(R.layout.wheel_text_centered);
        oneWheelAdapter.setItemTextResource(R.id.text);
        oneWheelAdapter.setTextcurrentItemColorId(R.color.main_color);
        oneWheelAdapter.setTextNormalItemColorId(R.color.main_text_color);
        outputNameOneWheel.setViewAdapter(oneWheelAdapter);

        outputNameOneWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                onePos = newValue;
                LogUtil.d(TAG,"onePos="+newValue);
                // The third wheel depends on twoPos, which updateTwoWheelData sets first, so this
                // order must stay.
                updateTwoWheelData();
                updateThreeWheelData();
            }
        });
    }

    private void initOutputNameTwoWheel(){
        twoWheelAdapter.setItemDatas(outputNameTwoList);
        twoWheelAdapter.setItemResource(R.layout.wheel_text_centered);
        twoWheelAdapter.setItemTextResource(R.id.text);
        twoWheelAdapter.setTextcurrentItemColorId(R.color.main_color);
        twoWheelAdapter.setTextNormalItemColorId(R.color.main_text_color);
        outputNameTwoWheel.setViewAdapter(twoWheelAdapter);

        outputNameTwoWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // A new second-wheel choice rebuilds the third list and clears threePos until a
                // group yields items.
                twoPos = newValue;
                updateThreeWheelData();
            }
        });
    }

    /**
     * Called after onePos changes, either by the first wheel's listener or by show.
     */
    private void updateTwoWheelData(){

        if(onePos!=1&&onePos!=2)twoPos=-1;

        outputNameTwoList.clear();

        // Only first wheel entries 1 and 2 have a second level; they keep a twoPos already set,
        // such as the one show derives. For the others the list stays empty and twoPos is -1.
        if(onePos==1||onePos==2){
            for(String two:outputNameTwoArray){
                outputNameTwoList.add(two);
            }
            if(twoPos==-1)twoPos=0;
        }

        twoWheelAdapter.setItemDatas(outputNameTwoList);
        // With no second level, twoPos is -1 and the list is empty here.
        outputNameTwoWheel.setCurrentItem(twoPos);
        twoWheelAdapter.setTextCurrentItemId(twoPos);
        outputNameTwoWheel.invalidateItemsLayout(true);
    }

    private void initOutputNameThreeWheel(){
        threeWheelAdapter.setItemDatas(outputNameThreeList);
        threeWheelAdapter.setItemResource(R.layout.wheel_text_centered);
        threeWheelAdapter.setItemTextResource(R.id.text);
        threeWheelAdapter.setTextcurrentItemColorId(R.color.main_color);
        threeWheelAdapter.setTextNormalItemColorId(R.color.main_text_color);
        outputNameThreeWheel.setViewAdapter(threeWheelAdapter);

        outputNameThreeWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Only records the position; OK maps it through finalOutputs.
                threePos = newValue;
            }
        });
    }

    private void updateThreeWheelData(){
        // Resetting first leaves combinations without a group, such as a first wheel at 0, with an
        // empty list, an empty finalOutputs and threePos -1; updateOutputList sets threePos to 0
        // when it keeps any item.
        threePos = -1;

        outputNameThreeList.clear();
        finalOutputs = new int[0];

        switch (onePos) {
            case 1:
                switch (twoPos) {
                    case 0:
                        outputNameThreeList = updateOutputList(1);
                        break;
                    case 1:
                        outputNameThreeList = updateOutputList(2);
                        break;
                }
                break;
            case 2:
                switch (twoPos) {
                    case 0:
                        outputNameThreeList = updateOutputList(3);
                        break;
                    case 1:
                        outputNameThreeList = updateOutputList(4);
                        break;
                }
                break;
            case 3:
                outputNameThreeList = updateOutputList(5);
                break;
            case 4:
                outputNameThreeList = updateOutputList(6);
                break;
        }

        threeWheelAdapter.setItemDatas(outputNameThreeList);
        outputNameThreeWheel.setCurrentItem(0);
        threeWheelAdapter.setTextCurrentItemId(0);
        outputNameThreeWheel.invalidateItemsLayout(true);
    }

    /**
     * Fills the name list and finalOutputs in the same order for the group at index. A candidate
     * is dropped when another channel (not currChannel) holds an output between the group's first
     * and last entries whose mutualOutputGroup bits share any bit with the candidate's; the edited
     * channel's own output never blocks a candidate. Needs currOutputs and currChannel from show.
     */
    private List<String> updateOutputList(int index){
        List<String> list;
        if(index<0&&index>=allOutputList.size()){
            list= new ArrayList<>();
        }else {
            list=new ArrayList<>();
            boolean hasMutual;
            // k counts the kept outputs, so entries 0 to k-1 match the list.
            finalOutputs=new int[allOutputList.get(index).length];
            int k=0;
            int[] tempOutput=allOutputList.get(index);
            for(int i=0;i<allOutputList.get(index).length;i++){
                hasMutual=false;
                for(int j=0;j<currOutputs.length;j++){
                    if(j!=currChannel&&currOutputs[j]>=tempOutput[0]&&currOutputs[j]
                            <=tempOutput[tempOutput.length-1]
                            &&(DSPConstants.mutualOutputGroup[currOutputs[j]]&
                            DSPConstants.mutualOutputGroup[tempOutput[i]])>0){
                        hasMutual=true;
                    }
                }
                if(!hasMutual){
                    list.add(outputNameArray[allOutputList.get(index)[i]]);
                    finalOutputs[k++]=allOutputList.get(index)[i];
                }
            }
            // Preselects the first item so OK works without scrolling the third wheel.
            if(list.size()>0)threePos=0;

        }
        return list;
    }

    /**
     * channel must be a valid index into currOutputs. Output ranges set the first two wheels: for
     * example, output 9 gives first 1 and second 1, so the third wheel lists frontRightOutputs. A
     * number in no range leaves all three positions at -1.
     */
    public void show(int channel,int[] currOutputs) {

        currChannel=channel;

        this.currOutputs=currOutputs;

        if (getVisibility() == View.GONE)
            setVisibility(View.VISIBLE);

        onePos=-1;
        twoPos=-1;
        threePos=-1;
        int output=currOutputs[channel];
        if (output==0){
            onePos=0;
        } else if(output>=1&&output<=6){
            onePos=1;
            twoPos=0;
        }else if(output>=7&&output<=12){
            onePos=1;
            twoPos=1;
        }else if(output>=13&&output<=15){
            onePos=2;
            twoPos=0;
        }else if(output>=16&&output<=18){
            onePos=2;
            twoPos=1;
        }else if(output>=22&&output<=24){
            onePos=3;
        }else if(output>=19&&output<=21){
            onePos=4;
        }

        outputNameOneWheel.setCurrentItem(onePos);
        oneWheelAdapter.setTextCurrentItemId(onePos);
        outputNameOneWheel.invalidateItemsLayout(true);

        updateTwoWheelData();
        updateThreeWheelData();
    }

    /**
     * Only hides; positions, currChannel and currOutputs stay until the next show resets them.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

}
