/*
 * Inflates the page and, through its child fragment manager, puts the chat list in the container
 * the first time; back presses are passed on to whichever child fills that container.
 */
package com.telnotia.byteChat.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telnotia.byteChat.R;
import com.telnotia.byteChat.chat.components.MultipleChatsScrollFragment;
import com.telnotia.byteChat.interfaces.OnBackPressedListener;

/**
 * The chat page: holds the chat list, or the single chat that the list opens, in
 * UCFfragmentContainer.
 */
public class UnifiedChatFragment extends Fragment implements OnBackPressedListener {
    public static String FragName = "UCF";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unified_chat, container, false);
        FragmentManager fragmentManager = getChildFragmentManager();
        // After a configuration change the child manager restores the child that was showing, so
        // the list is added only when the container is empty.
        if (fragmentManager.findFragmentById(R.id.UCFfragmentContainer) == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.UCFfragmentContainer, new MultipleChatsScrollFragment())
                    .commit();
        }
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Inform the chat list or single chat shown about the back press event
        Fragment child = getChildFragmentManager().findFragmentById(R.id.UCFfragmentContainer);
        // The result is true only when a visible child that listens for back presses consumes it;
        // false leaves the press to the caller.
        return child != null && child.isVisible() && child instanceof OnBackPressedListener
                && ((OnBackPressedListener) child).onBackPressed();
    }
}
