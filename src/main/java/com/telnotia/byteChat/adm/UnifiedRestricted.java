/*
 * Shows, in a single text view, the restriction reason that the general sync stored under
 * resReason.
 */
package com.telnotia.byteChat.adm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telnotia.byteChat.R;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;

public class UnifiedRestricted extends Fragment {
    TextView restrictedMsgReason,restrictedMsgReason2;
    /**
     * id and data are ignored and the arguments bundle stays empty.
     */
    public static UnifiedRestricted newInstance(String id, String data) {
        UnifiedRestricted fragment = new UnifiedRestricted();
        Bundle args = new Bundle();
       fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v= inflater.inflate(R.layout.fragment_unified_restricted, container, false);
        restrictedMsgReason=v.findViewById(R.id.restrictedMsgId);
        SettingDBShim settingDBShim=new SettingDBShim(getContext());
        // Read on every view creation, so the text shows the most recently stored reason.
        String reason=settingDBShim.getSetting("resReason");
        restrictedMsgReason.setText(reason);

        return v;
    }
}
