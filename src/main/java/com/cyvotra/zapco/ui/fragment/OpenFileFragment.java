/*
 * Lists the non-hidden entries of the app's file directory, directories first and then by name,
 * and lets the user pick or delete one. Tapping a row opens a SyncedSettingDialog. Only when the
 * user confirms does the fragment pass the entry's absolute path to the registered
 * FileClickListener and then call the activity's back handling. Each row's trash icon deletes that
 * entry and rescans the directory. subscribeInitObserver is the one routine that builds the list,
 * so it needs fileListView and filePathStack, which onCreateView creates just before calling it.
 */
package com.cyvotra.zapco.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.ui.diglog.SyncedSettingDialog;
import com.cyvotra.zapco.utils.AppUtils;
import com.cyvotra.zapco.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

public class OpenFileFragment extends BaseFragment {

    private static final String TAG = OpenFileFragment.class.getSimpleName();


    /**
     * Holds the adapter built by subscribeInitObserver; row clicks and trash clicks both read the
     * tapped File back from that adapter.
     */
    private ListViewCompat fileListView = null;

    private Stack<String> filePathStack = null;

    /**
     * If no listener is set, tapping a row does nothing, not even open the dialog.
     */
    private FileClickListener fileClickListener;

    public void setFileClickListener(FileClickListener listener) {
        this.fileClickListener = listener;
    }

    /*文件列表的点击事件*/
    private AdapterView.OnItemClickListener fileListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has no header row, so the click position indexes the adapter's array
            // directly.
            final File clickFile = (File) fileListView.getAdapter().getItem(position);
            LogUtil.d(TAG, "点击了文件:" + clickFile.getAbsoluteFile());
            if (null != fileClickListener) {
                final SyncedSettingDialog syncedSettingDialog = new SyncedSettingDialog(OpenFileFragment.this.getActivity());
                syncedSettingDialog.setOnClickListener(new SyncedSettingDialog.OnDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        fileClickListener.fileClick(clickFile.getAbsolutePath());
                        // Runs only after the path has been handed off, so the receiver gets the
                        // selection before this screen is left.
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                syncedSettingDialog.show();
            }
        }
    };
    /**
     * Stateless, so one instance is reused for every sort.
     */
    private final FileComparator COMPARATOR = new FileComparator();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_file_list, container, false);
        fileListView = (ListViewCompat) rootView.findViewById(R.id.file_list);
        fileListView.setOnItemClickListener(fileListItemClickListener);
        // Must exist before subscribeInitObserver runs, because that call pushes onto it.
        filePathStack = new Stack<String>();

        subscribeInitObserver();

        initEvent();
        return rootView;
    }

    private void initEvent() {
        ImageView backBtn=(ImageView) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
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
    public boolean onBackPressed() {
        return false;
    }


    /**
     * Captures a row position when the row is bound; getView makes a new one on each bind, so a
     * recycled row's icon always refers to its current position.
     */
    private class ItemClickListener implements View.OnClickListener {

        int position = -1;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onItemTrashClick(position);
        }
    }

    /**
     * The deletion result is not checked; the list is rebuilt from disk either way, so the rows
     * show whatever actually remains. For a directory, File.delete succeeds only if it is empty.
     */
    private void onItemTrashClick(int position) {
        File file = (File) fileListView.getAdapter().getItem(position);
        LogUtil.d(TAG, "file :" + file.getName() + ", is exists ? " + file.exists() + ", canRead ?" + file.canRead());
        if (file.exists() && file.canRead()) {
            file.delete();
        }
        subscribeInitObserver();
    }

    /**
     * 获取APP应用目录下的文件
     *
     */
    private void subscribeInitObserver() {
        // mkdir creates only the last path segment. The parent must already exist, or the
        // directory stays missing and lists nothing, as does a folder that can't be read.
        File venomDir = new File(AppUtils.FILE_PATH);
        if (!venomDir.exists()) {
            venomDir.mkdir();
        }
        File[] files = venomDir.listFiles();
        ArrayList<File> fileArrayList=new ArrayList<File>();
        // listFiles returns null when the path is not a readable directory; an empty array is used
        // instead, so the list shows nothing rather than failing.
        for (File temp:files == null ? new File[0] : files){
            if(!temp.isHidden()){
                fileArrayList.add(temp);
            }
        }
        // Sized to the exact count of visible entries, so the adapter's getCount matches what was
        // kept.
        File[] rfiles=fileArrayList.toArray(new File[fileArrayList.size()]);

        Arrays.sort(rfiles, COMPARATOR);

        FileAdapter fileAdapter = new FileAdapter(rfiles);
        filePathStack.push(venomDir.getAbsolutePath());

        // Replacing the adapter redraws the whole list from the new snapshot rather than updating
        // rows in place.
        fileListView.setAdapter(fileAdapter);

    }

    /**
     * Wraps one fixed snapshot of the directory; the item id is simply the array position.
     */
    private class FileAdapter extends BaseAdapter {

        private File[] files = null;

        public FileAdapter(File[] files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewHolder viewHolder = null;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_fragment_filelist_item, null);
                viewHolder = new ViewHolder();
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Views are looked up again on every bind, so a recycled row always gets fresh
            // references and a fresh trash listener.
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.file_title);
            viewHolder.trashButton = (ImageView) convertView.findViewById(R.id.trash_button);
            viewHolder.trashButton.setOnClickListener(new ItemClickListener(position));
            viewHolder.fileName.setText(files[position].getName());
            convertView.setTag(viewHolder);
            return convertView;
        }

        private class ViewHolder {
            TextView fileName;
            ImageView trashButton;

        }
    }

    /**
     * Example: a directory "b" and a file "a" give -1, so "b" is listed first; two files "Z" and
     * "a" compare by String.compareTo, which is case-sensitive, so "Z" comes before "a".
     */
    private class FileComparator implements Comparator<File> {

        /**
         * Orders directories before files; within each group, orders by name.
         *
         * @param lhs the first object to be compared.
         * @param rhs the second object to be compared.
         * @return a negative integer, zero, or a positive integer as the
         * first argument is less than, equal to, or greater than the
         * second.
         */
        @Override
        public int compare(File lhs, File rhs) {

            if (lhs.isDirectory() && !rhs.isDirectory() ||
                    !lhs.isDirectory() && rhs.isDirectory()) {
                return lhs.isDirectory() ? -1 : 1;
            } else if (lhs.isDirectory() && rhs.isDirectory()) {
                return lhs.getName().compareTo(rhs.getName());
            } else {
                return lhs.getName().compareTo(rhs.getName());
            }
        }
    }

    /**
     * Receives the absolute path of a file the user confirmed in the dialog.
     */
    public interface FileClickListener {

        void fileClick(String filePath);

    }
}
