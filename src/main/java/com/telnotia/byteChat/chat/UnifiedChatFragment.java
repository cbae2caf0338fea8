package com.telnotia.byteChat.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telnotia.byteChat.R;
import com.telnotia.byteChat.chat.components.MultipleChatsScrollFragment;

/**
 * The chat page: holds the chat list, or the single chat that the list opens, in
 * UCFfragmentContainer.
 */
public class UnifiedChatFragment extends Fragment {
    public static String FragName = "UCF";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unified_chat, container, false);
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentById(R.id.UCFfragmentContainer) == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.UCFfragmentContainer, new MultipleChatsScrollFragment())
                    .commit();
        }
        return view;
    }
}
